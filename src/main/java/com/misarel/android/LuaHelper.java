/*
 * Static helpers for Lua callers: initLuaEnv creates a Lua state and opens its standard libraries,
 * the create methods return arrays of the given size filled with defaults (0, 0.0 or null), and
 * checkPermission tests one permission for the app's own package.
 */
package com.misarel.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.misarel.happyfish.jira.MainApplicationWrapper;

import org.keplerproject.luajava.LuaState;
import org.keplerproject.luajava.LuaStateFactory;

/**
 * Lua Helper
 */

public class LuaHelper {
    static final  String  TAG =  LuaHelper.class.getName();


    public static void initLuaEnv (){
        LuaState L = LuaStateFactory.newLuaState();
        L.openLibs();

        Log.d(TAG, "initLuaEnv successfully");
    }

    public static int [] createIntArray(int size){
        return new int[size];
    }

    public static double [] createDoubleArray(int size){
        return new double[size];
    }

    public static float [] createFloatArray(int size){
        return new float[size];
    }


    public static String [] createStringArray(int size){
        return new String[size];
    }

    /**
     * Uses the context held in MainApplicationWrapper and returns 1 when granted, 0 otherwise.
     */
    public static int checkPermission(String permission) {
        Context cx = MainApplicationWrapper.context;
        int permissionCheck = cx.getPackageManager().checkPermission( permission,
                cx.getPackageName() );
        if(permissionCheck== PackageManager.PERMISSION_GRANTED) {
            return 1;
        }else {
            return 0;
        }
    }

}
