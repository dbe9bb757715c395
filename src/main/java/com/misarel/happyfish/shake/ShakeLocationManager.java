/*
 * Polling location source: requestLocationUpdates starts a worker thread that calls getLocation
 * every minTime milliseconds. updateLocation caches a non-null fix and forwards it to the current
 * listener. getLocation is empty in this class, so fixes arrive only through calls to
 * updateLocation. The constructor runs getLocation once on its own thread.
 */
package com.misarel.happyfish.shake;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;

public class ShakeLocationManager
{
    protected static final String Prefix = "Shake ";
    
    protected static final String TAG = "ShakeLocationManager";
    
    protected Context m_context = null;
    
    protected boolean isLog = false;
    
    protected LocationListener m_locationListener = null;
    
    private Thread m_thread = null;
    
    private Location m_lastLocation = null;
    
    private boolean m_isRun = false;
    
    protected ShakeLocationManager()
    {
        Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
                ShakeLocationManager.this.getLocation();
            }
        });
        thread.start();
    }
    
    public void requestLocationUpdates(String provider, final int minTime, int minDistance, LocationListener locationListener)
    {
        // Clears the listener and marks any old worker as replaced before the new one is set up.
        removeUpdates(null); // 先取消之前的线程
        m_locationListener = locationListener;
        m_isRun = true;
        m_thread = new Thread(new Runnable()
        {
            public void run()
            {
                // Checking m_thread stops an old worker even though m_isRun is set back to true
                // for the new one, because m_thread no longer refers to the old worker.
                while (m_isRun && m_thread == Thread.currentThread())
                {
                    try
                    {
                        ShakeLocationManager.this.getLocation();
                        Thread.sleep(minTime);
                    }
                    catch (Exception e)
                    {
                        // Exceptions, including an interrupted sleep, are printed and the loop
                        // keeps polling.
                        e.printStackTrace();
                    }
                }
            }
        });
        m_thread.start();
    }
    
    public void removeUpdates(LocationListener locationListener)
    {
        m_locationListener = null;
        if (m_thread != null)
        {
            m_isRun = false;
            m_thread = null;
        }
    }
    
    public Location getLastKnownLocation()
    {
        return m_lastLocation;
    }
    
    protected void getLocation()
    {
        
    }
    
    protected void updateLocation(Location loc)
    {
        if (loc != null)
        {
            m_lastLocation = loc;
        }
        
        if (loc != null && m_locationListener != null)
        {
            m_locationListener.onLocationChanged(m_lastLocation);
        }
    }
}
