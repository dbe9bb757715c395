/*
 * Cocos2d-x accelerometer that sends every sensor reading to ShakeAPI instead of the base handler.
 * enable and disable pass through only when the static switch is on.
 */
package com.misarel.happyfish.shake;

import android.content.Context;
import android.hardware.SensorEvent;

import org.cocos2dx.lib.Cocos2dxAccelerometer;

public class ShakeAccelerometer extends Cocos2dxAccelerometer
{
    /**
     * This field is private and is never changed here, so enable and disable always reach the base
     * class.
     */
    private static boolean accelerometerEnabled = true;
    
    public ShakeAccelerometer(Context context)
    {
        super(context);
    }
    
    @Override
    public void enable()
    {
        if (accelerometerEnabled)
        {
            super.enable();
        }
    }
    
    @Override
    public void disable()
    {
        if (accelerometerEnabled)
        {
            super.disable();
        }
    }
    
    @Override
    public void onSensorChanged(SensorEvent event)
    {
        ShakeAPI.onSensorChanged(event);
    }
}
