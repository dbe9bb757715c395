/*
 * Holds startup flags taken from a dynamic-update JSON response and keeps some of them in the "SP"
 * SharedPreferences. onGetDynamicUpdateResponse applies each key only when it is present, and
 * doSomethingAfterGetParam runs the follow-up that depends on those values. The flags are stored
 * in two ways. setNewDeviceFlagVivo1105 overwrites the stored value whenever it changes. The
 * isTTAdDelayInit and isHugeSdkNewDevice setters keep the first stored value, and their getters
 * reread preferences on every call, so once a value is stored, later responses do not change what
 * those getters return. All preference access goes through MainActivityHolder.ACTIVITY.
 */
package com.misarel.poseidon;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import com.misarel.android.MainActivityHolder;
import com.misarel.happyfish.config.StartupConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;

public class FirstRequestDataHolder {

   private static String TAG = "FirstRequestDataHolder";

   /**
    * Starts as true, so code that asks before any response arrives sees review mode. A
    * packageAuditing key sets both this and _isHonnorReview to the same value.
    */
   private static boolean _isInReview = true;
   private static boolean _isHonnorReview = false;
   private static boolean _hugeSdkNewDevice = false; // huge sdk 上报事件是否为新设备
   private static boolean _isTTAdDelayInit = true;

   /**
    * -1 means not loaded yet. Stored values are 0 when nothing was saved, 1 when the response said
    * true and 2 when it said false.
    */
   private static int newDeviceFlagVivo1105 = -1;

   /**
    * All keys are read inside one try, so a JSONException from a wrongly typed value skips every
    * key after it. isNewDeviceVivo1105 is applied only when StartupConfig.isSDKBBKEnabled() is
    * true.
    */
   public static void onGetDynamicUpdateResponse(JSONObject rep) {
      try {
         if (StartupConfig.isSDKBBKEnabled() && rep.has("isNewDeviceVivo1105")) {
            setNewDeviceFlagVivo1105(rep.getBoolean("isNewDeviceVivo1105") ? 1 : 2);
         }

         if (rep.has("packageAuditing")) {
            boolean isInReview = rep.getBoolean("packageAuditing");
            Log.d(TAG, "_isInReview change to " + isInReview);
            _isInReview = isInReview;
            _isHonnorReview = isInReview;
         }

         if (rep.has("isTTAdDelayInit")) {
            setIsTTAdDelayInit(rep.getBoolean("isTTAdDelayInit"));
         }

         if (rep.has("hugeSdkNewDevice")) {
            setIsHugeSdkNewDevice(rep.getBoolean("hugeSdkNewDevice"));
         }

         if(rep.has("isTTVgOnlyUseTTLogin")) {
            setTTVgOnlyUseTTLogin(rep.getBoolean("isTTVgOnlyUseTTLogin"));
         }
      } catch (JSONException e) {
         e.printStackTrace();
      }
   }

   /*
   * 解析完动态配置以后，执行依赖动态配置的后续操作
   * 比如穿山甲（巨量）广告归因
   * */
   public static void doSomethingAfterGetParam(){
      _delayInitTTAdTracking();
   }

   /**
    * Skips the write when the cached value already matches. commit writes synchronously, so the
    * value is saved before the cache is updated. Unlike the other setters, this one does not catch
    * a failure to reach preferences.
    */
   private static void setNewDeviceFlagVivo1105(int flag) {
      if (newDeviceFlagVivo1105 == flag) {
         return;
      }

      Activity activity = MainActivityHolder.ACTIVITY;
      SharedPreferences prefs = activity.getSharedPreferences("SP", Activity.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putInt("newDeviceFlagVivo1105", flag);
      editor.commit();

      newDeviceFlagVivo1105 = flag;
      Log.d(TAG, "set newDeviceFlagVivo1105 to: " + flag);
   }

   /**
    * Loads from preferences only while the cache is -1. After that it returns the cached value,
    * which setNewDeviceFlagVivo1105 keeps current.
    */
   public static int getNewDeviceFlagVivo1105() {
      if (newDeviceFlagVivo1105 == -1) { // 尚未初始化
         Activity activity = MainActivityHolder.ACTIVITY;
         SharedPreferences prefs = activity.getSharedPreferences("SP", Activity.MODE_PRIVATE);
         newDeviceFlagVivo1105 = prefs.getInt("newDeviceFlagVivo1105", 0);
         Log.d(TAG, "init newDeviceFlagVivo1105 : " + newDeviceFlagVivo1105);
      }
      return newDeviceFlagVivo1105;
   }

   public static boolean isInReview() {
      return _isInReview;
   }

   public static boolean isHonnorReview() {
      return _isHonnorReview;
   }

   /**
    * The early return is inside the try, so when a value is already stored the static field is not
    * updated either. If preference access throws, only the field takes the new value.
    */
   private static void setIsTTAdDelayInit(boolean delay){
      try{
         Activity activity = MainActivityHolder.ACTIVITY;
         SharedPreferences prefs = activity.getSharedPreferences("SP", Activity.MODE_PRIVATE);
         if(prefs.contains("isTTAdDelayInit")){
            return;
         }
         SharedPreferences.Editor editor = prefs.edit();
         editor.putBoolean("isTTAdDelayInit", delay);
         editor.commit();
      }catch(Exception e){
         e.printStackTrace();
      }

      _isTTAdDelayInit = delay;
   }

   /**
    * Rereads preferences on every call and defaults to true when nothing is stored. If the read
    * fails, it returns the last value of the field.
    */
   public static boolean isTTAdDelayInit(){
      try{
         Activity activity = MainActivityHolder.ACTIVITY;
         SharedPreferences prefs = activity.getSharedPreferences("SP", Activity.MODE_PRIVATE);
         _isTTAdDelayInit = prefs.getBoolean("isTTAdDelayInit", true);
      }catch(Exception e){
         e.printStackTrace();
      }

      Log.d(TAG, "isTTAdDelayInit: " + _isTTAdDelayInit);
      return _isTTAdDelayInit;
   }

   private static void setIsHugeSdkNewDevice(boolean isNewDevice){
      try{
         Activity activity = MainActivityHolder.ACTIVITY;
         SharedPreferences prefs = activity.getSharedPreferences("SP", Activity.MODE_PRIVATE);
         if(prefs.contains("isHugeSdkNewDevice")){
            return;
         }
         SharedPreferences.Editor editor = prefs.edit();
         editor.putBoolean("isHugeSdkNewDevice", isNewDevice);
         editor.commit();
      }catch(Exception e){
         e.printStackTrace();
      }

      _hugeSdkNewDevice = isNewDevice;
   }

   /**
    * Same pattern as isTTAdDelayInit, but the default is false when nothing is stored.
    */
   public static boolean isHugeSdkNewDevice(){
      try{
         Activity activity = MainActivityHolder.ACTIVITY;
         SharedPreferences prefs = activity.getSharedPreferences("SP", Activity.MODE_PRIVATE);
         _hugeSdkNewDevice = prefs.getBoolean("isHugeSdkNewDevice", false);
      }catch(Exception e){
         e.printStackTrace();
      }

      Log.d(TAG, "isHugeSdkNewDevice: " + _hugeSdkNewDevice);
      return _hugeSdkNewDevice;
   }

   /**
    * Runs only for SDK CN builds on the two channels named here, and each channel maps to its own
    * pluginId for delayInit. The controller is reached by reflection, so there is no compile-time
    * reference to its class. If the class or its methods are absent at runtime, the exception is
    * printed and nothing else happens.
    */
   private static void _delayInitTTAdTracking(){
      /*
      * CN包的穿山甲广告渠道：延迟初始化穿山甲广告归因跟踪
      * */
      if(StartupConfig.isSDKCNEnabled()){
         String channel = StartupConfig.getPlatformChannel();
         String pluginId = null;
         if(channel.equals("cntiktokad")){
            pluginId = "373298";
         }else if(channel.equals("cntiktokad_vg")) {
            pluginId = "517108";
         }

         if(pluginId != null){
            try {
               Class<?> clazz = Class.forName("com.misarel.happyfish.TikTokTrackingController");
               Method m_getInstance = clazz.getMethod("getInstance");
               Object controller = m_getInstance.invoke(null);
               Method m_delayInit = clazz.getMethod("delayInit", Activity.class, String.class);
               m_delayInit.invoke(controller, MainActivityHolder.ACTIVITY, pluginId);
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      }
   }

   public static boolean isTTVgOnlyUseTTLogin() {
      return false;
   }

   private static void setTTVgOnlyUseTTLogin(boolean isOnlyUseTTLogin) {
   }
}
