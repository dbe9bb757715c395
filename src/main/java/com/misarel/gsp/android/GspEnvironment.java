/*
 * Singleton that sets up the service layer and its optional modules. init validates its inputs,
 * stores the context, sets the server node and initializes the metadata hive and the data
 * collection agent. It then loads the modules listed as meta-data on the GspModuleLoader service
 * and gives the config manager a callback that initializes each module as its configuration
 * arrives and reports the result. init must run before getServerAddress, getAndroidApp and
 * setGameUserId, which use the app id, application info and module map it sets.
 */
package com.misarel.gsp.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.util.Log;

import com.misarel.gsp.android.base.GspErrorCode;
import com.misarel.gsp.android.config.GspConfigManager;
import com.misarel.gsp.android.dc.GspDcAgent;
import com.misarel.gsp.android.dc.model.DcParams;
import com.misarel.gsp.android.exception.GspException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class GspEnvironment {
    private static final String LOG_TAG = GspEnvironment.class.getName();
    private static GspEnvironment instance = new GspEnvironment();
    private ApplicationInfo androidApp = null;
    /**
     * Set by hand; separate from isDebugMode, which reads the debuggable bit of the installed app.
     */
    public static boolean DEBUG = false;
    private Context androidContext = null;
    private Map<GspModuleId, GspModule> moduleHive;
    /**
     * Static and replaced by each init; getServerAddress picks the host from it, QA until then.
     */
    public static ServerNode configServerNode = ServerNode.QA;

    public static boolean isDebug() {
        return DEBUG;
    }

    public static void setDebug(boolean DEBUG) {
        GspEnvironment.DEBUG = DEBUG;
    }

    private GspEnvironment() {
    }

    // 模块装载
    private Map<GspModuleId, GspModule> loadModules() {
        Map<String, String> moduleConfig;
        try {
            moduleConfig = getModuleConfig();
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "GspModuleLoader not be config at AndroidManifest.xml");
            return new HashMap<>();
        }

        Map<GspModuleId, GspModule> modules = new HashMap<>();
        // Each meta-data key must be an exact GspModuleId constant name and its value a class
        // name. For example, key "AD" with a module class name maps AD to that class's singleton.
        // A bad key, a missing class or a failing getInstance is logged, and that module is
        // skipped while the others still load.
        for (String gspModuleId : moduleConfig.keySet()) {
            String className = moduleConfig.get(gspModuleId);
            try {
                GspModuleId id = GspModuleId.valueOf(gspModuleId);
                GspModule module = loadModuleInstance(className);
                modules.put(id, module);
                Log.i(LOG_TAG, gspModuleId + " module load success!");
            } catch (Exception e) {
                Log.e(LOG_TAG, e.toString());
            }
        }

        return modules;
    }

    // 查询模块配置
    private Map<String, String> getModuleConfig() throws PackageManager.NameNotFoundException {
        Map<String, String> moduleConfig = new HashMap<>();

        // Looks up the GspModuleLoader service in the app's own manifest; if it is not declared,
        // the NameNotFoundException makes loadModules return an empty map.
        ComponentName componentName = new ComponentName(androidContext, GspModuleLoader.class);

        ServiceInfo info = androidContext.getPackageManager().getServiceInfo(
                componentName, PackageManager.GET_META_DATA);
        Bundle metaData = info.metaData;
        if (metaData == null) { // declared without meta-data: no module to load
            return moduleConfig;
        }

        for (String key : metaData.keySet()) {
            Object o = metaData.get(key);
            // Null values become "" and other types are stored by toString; an empty class name
            // later fails to load and is skipped.
            if (o == null) {
                o = "";
            }
            moduleConfig.put(key, o.toString());
            Log.i("GSP_LOADER", "find module config: " + key);
        }
        return moduleConfig;
    }

    private GspModule loadModuleInstance(String className) throws GspException, ClassNotFoundException, IllegalAccessException, InstantiationException {
        Class topClass = Class.forName(className);
        if (topClass == null) {
            throw new GspException("clazz NOT FOUND: " + className);
        }

        try {
            // The class needs a public no-argument getInstance, invoked statically with a null
            // receiver. An exception thrown inside it is rewrapped as GspException, and a result
            // that is not a GspModule fails the cast.
            Method declaredMethod = topClass.getMethod("getInstance");
            Object instance = declaredMethod.invoke(null);
            return (GspModule) instance;
        } catch (InvocationTargetException e) {
            throw new GspException("clazz NOT FOUND: " + className);
        } catch (NoSuchMethodException e) {
            throw new GspException("clazz NOT HAVE getInstance Method: " + className);
        }
    }

    public void setGameUserId(String userId) throws GspException {
        if (userId == null || "".equals(userId)) {
            throw new GspException("the input param gameUserId is null");
        }
        Log.i(LOG_TAG, "game userId set to: " + userId);
        // The id goes to the metadata hive before the modules, and a GspException from one module
        // is logged without stopping the rest.
        getGspMetaHive().setGameUserId(userId);

        for (GspModuleId gspModuleId : moduleHive.keySet()) {
            GspModule gspModule = moduleHive.get(gspModuleId);
            try {
                gspModule.setGameUserId(userId);
            } catch (GspException e) {
                Log.e(LOG_TAG, e.getMessage());
            }
        }
    }

    public GspMetaHive getGspMetaHive() {
        return GspMetaHive.getInstance();
    }

    public static GspEnvironment getInstance() {
        return instance;
    }

    public <T> void init(final Context context, String appId, String appSecret, ServerNode serverNode, DcParams dcParams, final CallbackModuleInit callback) throws GspException {

        Log.d(LOG_TAG, ">>>>> Begin init Gsp Service >>>>>");
        if (context == null) {
            throw new GspException("the context is null");
        }
        GspMetaInfo.init(context);
        // The node is assigned before the app id and secret checks, so it stays changed even when
        // one of them throws.
        configServerNode = serverNode;

        if (appId == null || "".equals(appId)) {
            throw new GspException("the gsp app id is null");
        }
        if (appSecret == null || "".equals(appSecret)) {
            throw new GspException("the gsp app secret is null");
        }

        androidContext = context;
        androidApp = context.getApplicationInfo();

        // The getServerAddress call just below needs the app id stored here, or it throws.
        GspMetaHive.getInstance().init(context, appId, appSecret);
        Log.d(LOG_TAG, ">>>>> init appid is:" + GspMetaHive.getInstance().getGspAppId());
        // Only "***" is logged when a secret is present, never the secret itself.
        Log.d(LOG_TAG, ">>>>> init secret is:" + (GspMetaHive.getInstance().getGspAppSecret() != null ? "***" : null));
        Log.d(LOG_TAG, ">>>>> init server address is:" + getServerAddress());

        // dcParams must be non-null; its unique key, platform and server node start data
        // collection before modules load.
        GspDcAgent.getInstance().dcStart(context, dcParams.getUniqueKey(),dcParams.getPlatform(),dcParams.getDcServerNode());

        // moduleHive must be filled before the config manager starts, because its callbacks look
        // modules up here.
        moduleHive = loadModules();

        GspConfigManager.getInstance().init(context, new CallbackGetConfigInfo() {
            @Override
            public void onSuccessModuleConfig(GspModuleId moduleId) {
                GspModule gspModule = moduleHive.get(moduleId);
                // A configured module absent from the manifest is reported as MODULE_ERROR. If a
                // loaded module's init throws, the error is logged and no completion is reported
                // for it.
                if (gspModule == null) {
                    callback.onMoudleComplete(moduleId, GspErrorCode.MODULE_ERROR, "module " + moduleId + " not load at this app" +
                            ", please check module settings");
                } else {
                    try {
                        gspModule.init(context);
                        callback.onMoudleComplete(moduleId, GspErrorCode.SUCCESS, "");
                    } catch (Exception e) {
                        Log.e(LOG_TAG, e.toString());
                    }
                }
            }

            @Override
            public void onFailureModuleConfig(GspModuleId moduleId, GspErrorCode gspErrorCode, String errorMessage) {
                callback.onMoudleComplete(moduleId, gspErrorCode, errorMessage);
            }
        });


    }

    public String getServerAddress() throws GspException {
        String gspAppId = GspMetaHive.getInstance().getGspAppId();
        if (gspAppId == null || gspAppId.equals("")) {
            throw new GspException("the gsp appid is null, please first use GspEnvironment.init() to initialize .");
        }
        // US and CN map to their own hosts; QA falls to the default branch.
        switch (configServerNode) {
            case US:
                return "http://m.misarel.com";
            case CN:
                return "https://m.misarel.cn";
            default:
                return "http://qa.m.misarel.net";
        }
    }

    /**
     * 检查apk的调试模式
     * return true 调试模式，false发布模式
     */
    public static boolean isDebugMode() {
        try {
            ApplicationInfo applicationInfo = instance.getAndroidApp();
            // Tests the FLAG_DEBUGGABLE bit of the stored application info; before init,
            // getAndroidApp throws and the result is false.
            return (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (GspException e) {
            return false;
        }
    }


    public Context getAndroidContext() {
        return androidContext;
    }

    public ApplicationInfo getAndroidApp() throws GspException {
        // Reads the singleton's field, so the result is the application info set by init.
        ApplicationInfo applicationInfo = instance.androidApp;
        if (applicationInfo == null) {
            throw new GspException("androidApp is null,please use GspEnvironment.initGSP() to initialize .");
        }
        return applicationInfo;
    }

    public enum ServerNode {
        QA,
        US,
        CN
    }

    /**
     * Each stored value equals the constant's name, the same text that loadModules matches against
     * meta-data keys through valueOf.
     */
    public enum GspModuleId {
        AD("AD"),
        DC("DC"),
        PAYMENT("PAYMENT"),
        NOTIFICATION("NOTIFICATION"),
        CUSTOMERSUPPORT("CUSTOMERSUPPORT");

        private final String value;

        GspModuleId(String c) {
            value = c;
        }

        public String getValue() {
            return value;
        }

    }
}
