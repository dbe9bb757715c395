package com.misarel.security.shellguard;

import a.a.a.a_2;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;

public class ShellApplication extends Application {
    private Object wrapperInstance = null;
    private ApplicationInfo applicationInfo = null;
    private Class wrapperClass = null;

    /**
     * The class name comes from the manifest meta-data key "HE_APP_WRAPPER". That class needs a
     * public constructor taking an Application and a public attachBaseContext(Context).
     */
    private void createWrapper() throws ClassNotFoundException, IllegalAccessException,
            InstantiationException, NoSuchMethodException, InvocationTargetException {
        //create wrapper application
        wrapperClass = Class.forName((String) applicationInfo.metaData.get("HE_APP_WRAPPER"));
        wrapperInstance = wrapperClass.getConstructor(Application.class).newInstance(this);
        wrapperClass.getMethod("attachBaseContext", Context.class).invoke(wrapperInstance, this);
    }

    @Override
    protected void attachBaseContext(final Context base) {
        super.attachBaseContext(base);
        try {
            applicationInfo = getPackageManager().getApplicationInfo(
                    getPackageName(), PackageManager.GET_META_DATA);
            // Runs after the meta-data is loaded and before the wrapper is created. An exception
            // here skips wrapper creation and is only logged.
            a_2.a(this);
            createWrapper();
        } catch (Exception e) {
            Log.e("ShellApplication", "Unable to call attachBaseContext", e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // If the wrapper was never created, wrapperClass is null, and the resulting exception is
        // only logged.
        try {
            //call the wrapper application's onCreate method
            wrapperClass.getMethod("onCreate").invoke(wrapperInstance);
        } catch (Exception e) {
            Log.e("ShellApplication", "Unable to call wrapper onCreate", e);
        }
    }
}
