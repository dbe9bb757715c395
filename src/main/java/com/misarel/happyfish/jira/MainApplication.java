/*
 * Application subclass that passes each lifecycle callback to a MainApplicationWrapper after the
 * framework's own handler runs. The framework calls attachBaseContext before onCreate, so the
 * wrapper created there is already set when onCreate and later callbacks use it.
 */
package com.misarel.happyfish.jira;

import android.app.Application;
import android.content.Context;

public class MainApplication extends Application {
    private MainApplicationWrapper wrapper;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        wrapper = new MainApplicationWrapper(this);
        wrapper.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        wrapper.onCreate();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        wrapper.onLowMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        wrapper.onTerminate();
    }
}
