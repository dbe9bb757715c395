// Stand-in for the Baidu Location SDK's LocationClient (com.baidu.location): instead of Baidu's
// service it takes the host's android.location fixes (network, and GPS when openGps is set), as
// they come (no conversion to the requested coordinate type), and hands them to the listeners.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private static boolean agreePrivacy = false;

    private final LocationManager locationManager;
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started = false;
    private BDLocation lastLocation = null;

    private final LocationListener platformListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onFix(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public static void setAgreePrivacy(boolean agree) {
        agreePrivacy = agree;
    }

    public LocationClient(Context context) throws Exception {
        if (!agreePrivacy) {
            throw new IllegalStateException("privacy not agreed: call setAgreePrivacy(true) first");
        }
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void start() {
        if (started || locationManager == null) {
            return;
        }
        started = true;
        // A scanSpan under 1000 still gives updates every second here, while Baidu's client treats
        // such a span as a request for a single location.
        long interval = Math.max(option.scanSpan, 1000);
        for (String provider : providers()) {
            try {
                if (locationManager.getProvider(provider) != null) {
                    locationManager.requestLocationUpdates(provider, interval, 0, platformListener, Looper.getMainLooper());
                }
            } catch (SecurityException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    public void stop() {
        if (!started) {
            return;
        }
        started = false;
        try {
            locationManager.removeUpdates(platformListener);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /** 0 when the request is taken, 1 when the client is not started. */
    public int requestLocation() {
        // This stub hands the newest cached platform location to the listeners at once, on the
        // caller's thread, instead of asking Baidu's service for a new one. It returns 0 even when
        // no location is cached.
        if (!started) {
            return 1;
        }
        Location best = null;
        for (String provider : providers()) {
            try {
                Location loc = locationManager.getLastKnownLocation(provider);
                if (loc != null && (best == null || loc.getTime() > best.getTime())) {
                    best = loc;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        if (best != null) {
            onFix(best);
        }
        return 0;
    }

    public BDLocation getLastKnownLocation() {
        return lastLocation;
    }

    private List<String> providers() {
        List<String> list = new ArrayList<>();
        if (option.openGps) {
            list.add(LocationManager.GPS_PROVIDER);
        }
        list.add(LocationManager.NETWORK_PROVIDER);
        return list;
    }

    private void onFix(Location location) {
        int type = LocationManager.GPS_PROVIDER.equals(location.getProvider())
                ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
        lastLocation = new BDLocation(type, location.getLatitude(), location.getLongitude());
        for (BDLocationListener listener : new ArrayList<>(listeners)) {
            listener.onReceiveLocation(lastLocation);
        }
    }
}
