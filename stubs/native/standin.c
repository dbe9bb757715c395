/*
 * Stand-in for the native code that the APK carries: the Cocos2d-x engine and the game
 * (libhappyfish.<md5>.so) and the HDiffPatch library (libhpatchz.so). Each `native` method of the
 * program's classes gets a function here that prints one line, with its class, name and arguments,
 * through the JVM's System.out, and returns zero, false, an empty string or null. HPatch.patch
 * answers a failure code: this stand-in patches nothing. LocalNotificationManager.getConfigString
 * answers what a test set as the system property "native.LocalNotificationManager.getConfigString".
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define LINE 2048

static void put(char *b, const char *s) {
    size_t n = strlen(b);
    snprintf(b + n, LINE - n, "%s%s", b[n - 1] == '(' ? "" : ", ", s);
}

static void begin(char *b, const char *name) {
    snprintf(b, LINE, "[native] %s(", name);
}

static void zb(char *b, jboolean v) { put(b, v ? "true" : "false"); }

static void ib(char *b, jint v) {
    char s[32];
    snprintf(s, sizeof s, "%d", (int) v);
    put(b, s);
}

static void lb(char *b, jlong v) {
    char s[32];
    snprintf(s, sizeof s, "%lld", (long long) v);
    put(b, s);
}

static void db(char *b, jdouble v) {
    char s[64];
    snprintf(s, sizeof s, "%g", (double) v);
    put(b, s);
}

/* An object argument as String.valueOf gives it. */
static void ob(JNIEnv *env, char *b, jobject o) {
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jmethodID valueOf = (*env)->GetStaticMethodID(env, string, "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;");
    jstring text = (jstring) (*env)->CallStaticObjectMethod(env, string, valueOf, o);
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    put(b, chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
}

/* Closes the line and prints it through System.out, so that it reaches the JVM's own output. */
static void end(JNIEnv *env, char *b) {
    size_t n = strlen(b);
    snprintf(b + n, LINE - n, ")");
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, outField);
    jclass stream = (*env)->GetObjectClass(env, out);
    jmethodID println = (*env)->GetMethodID(env, stream, "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, b));
}

/* The answer a test set for this method as the system property "native.<Class.method>", else "". */
static jstring answer(JNIEnv *env, const char *name) {
    char key[256];
    snprintf(key, sizeof key, "native.%s", name);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, key), (*env)->NewStringUTF(env, ""));
}

JNIEXPORT jint JNICALL Java_com_github_sisong_HPatch_patch(JNIEnv *env, jclass self, jstring a0, jstring a1, jstring a2, jlong a3) {
    char b[LINE];
    begin(b, "HPatch.patch");
    ob(env, b, a0);
    ob(env, b, a1);
    ob(env, b, a2);
    lb(b, a3);
    end(env, b);
    return 1; /* a failure code: nothing is patched */
}

JNIEXPORT void JNICALL Java_com_misarel_happyfish_AnnouncementDialog_openFriendsSelector(JNIEnv *env, jclass self, jstring a0, jstring a1, jstring a2, jobject a3) {
    char b[LINE];
    begin(b, "AnnouncementDialog.openFriendsSelector");
    ob(env, b, a0);
    ob(env, b, a1);
    ob(env, b, a2);
    ob(env, b, a3);
    end(env, b);
}

JNIEXPORT void JNICALL Java_com_misarel_happyfish_AnnouncementDialog_openWeixin(JNIEnv *env, jclass self) {
    char b[LINE];
    begin(b, "AnnouncementDialog.openWeixin");
    end(env, b);
}

JNIEXPORT void JNICALL Java_com_misarel_happyfish_AnnouncementDialog_share(JNIEnv *env, jclass self, jstring a0, jstring a1, jstring a2) {
    char b[LINE];
    begin(b, "AnnouncementDialog.share");
    ob(env, b, a0);
    ob(env, b, a1);
    ob(env, b, a2);
    end(env, b);
}

JNIEXPORT void JNICALL Java_com_misarel_happyfish_AnnouncementDialog_showNetErrorDialog(JNIEnv *env, jclass self) {
    char b[LINE];
    begin(b, "AnnouncementDialog.showNetErrorDialog");
    end(env, b);
}

JNIEXPORT void JNICALL Java_com_misarel_happyfish_AnnouncementDialog_willAnnouncementDialogLoadUrl(JNIEnv *env, jclass self, jobject a0) {
    char b[LINE];
    begin(b, "AnnouncementDialog.willAnnouncementDialogLoadUrl");
    ob(env, b, a0);
    end(env, b);
}

JNIEXPORT jint JNICALL Java_com_misarel_happyfish_ApplicationActivity_getUserDataLevel(JNIEnv *env, jclass self) {
    char b[LINE];
    begin(b, "ApplicationActivity.getUserDataLevel");
    end(env, b);
    return 0;
}

JNIEXPORT void JNICALL Java_com_misarel_happyfish_ApplicationActivity_nativeCheckCert(JNIEnv *env, jclass self, jstring a0) {
    char b[LINE];
    begin(b, "ApplicationActivity.nativeCheckCert");
    ob(env, b, a0);
    end(env, b);
}

JNIEXPORT void JNICALL Java_com_misarel_happyfish_ApplicationActivity_onGLThreadSchedule(JNIEnv *env, jclass self, jobject a0) {
    char b[LINE];
    begin(b, "ApplicationActivity.onGLThreadSchedule");
    ob(env, b, a0);
    end(env, b);
}

JNIEXPORT void JNICALL Java_com_misarel_happyfish_ApplicationActivity_quitGame(JNIEnv *env, jclass self) {
    char b[LINE];
    begin(b, "ApplicationActivity.quitGame");
    end(env, b);
}

JNIEXPORT void JNICALL Java_com_misarel_happyfish_ApplicationActivity_refreshUserDataLevel(JNIEnv *env, jclass self) {
    char b[LINE];
    begin(b, "ApplicationActivity.refreshUserDataLevel");
    end(env, b);
}

JNIEXPORT void JNICALL Java_com_misarel_happyfish_Debug_DebugController_nativeDebugCall(JNIEnv *env, jobject self, jstring a0, jstring a1) {
    char b[LINE];
    begin(b, "DebugController.nativeDebugCall");
    ob(env, b, a0);
    ob(env, b, a1);
    end(env, b);
}

JNIEXPORT void JNICALL Java_com_misarel_happyfish_FaqDialog_onContactUs(JNIEnv *env, jclass self) {
    char b[LINE];
    begin(b, "FaqDialog.onContactUs");
    end(env, b);
}

JNIEXPORT void JNICALL Java_com_misarel_happyfish_IPayManagerProxy_nativeRegistFastPayOrderid(JNIEnv *env, jobject self, jstring a0) {
    char b[LINE];
    begin(b, "IPayManagerProxy.nativeRegistFastPayOrderid");
    ob(env, b, a0);
    end(env, b);
}

JNIEXPORT void JNICALL Java_com_misarel_happyfish_IPayManagerProxy_nativityOnPay(JNIEnv *env, jobject self, jstring a0, jstring a1, jint a2, jstring a3) {
    char b[LINE];
    begin(b, "IPayManagerProxy.nativityOnPay");
    ob(env, b, a0);
    ob(env, b, a1);
    ib(b, a2);
    ob(env, b, a3);
    end(env, b);
}

JNIEXPORT void JNICALL Java_com_misarel_happyfish_OfferwallManager_nativeCallOfferWallRes(JNIEnv *env, jclass self, jboolean a0) {
    char b[LINE];
    begin(b, "OfferwallManager.nativeCallOfferWallRes");
    zb(b, a0);
    end(env, b);
}

JNIEXPORT void JNICALL Java_com_misarel_happyfish_Zhima_ZhimaCertificationController_nativeZhimaCallback(JNIEnv *env, jobject self, jstring a0, jstring a1) {
    char b[LINE];
    begin(b, "ZhimaCertificationController.nativeZhimaCallback");
    ob(env, b, a0);
    ob(env, b, a1);
    end(env, b);
}

JNIEXPORT void JNICALL Java_com_misarel_happyfish_certify_ICertifyManagerProxy_nativeOnCertifyResult(JNIEnv *env, jobject self, jstring a0, jint a1, jstring a2, jstring a3) {
    char b[LINE];
    begin(b, "ICertifyManagerProxy.nativeOnCertifyResult");
    ob(env, b, a0);
    ib(b, a1);
    ob(env, b, a2);
    ob(env, b, a3);
    end(env, b);
}

JNIEXPORT void JNICALL Java_com_misarel_happyfish_certify_ICertifyManagerProxy_nativeOnGetCertifyInfo(JNIEnv *env, jobject self, jstring a0) {
    char b[LINE];
    begin(b, "ICertifyManagerProxy.nativeOnGetCertifyInfo");
    ob(env, b, a0);
    end(env, b);
}

JNIEXPORT void JNICALL Java_com_misarel_happyfish_certify_VivoCertifyController_nativeCertifySuccess(JNIEnv *env, jobject self) {
    char b[LINE];
    begin(b, "VivoCertifyController.nativeCertifySuccess");
    end(env, b);
}

JNIEXPORT void JNICALL Java_com_misarel_happyfish_clipimage_HeadClipImageController_nativeShowWaiting(JNIEnv *env, jobject self) {
    char b[LINE];
    begin(b, "HeadClipImageController.nativeShowWaiting");
    end(env, b);
}

JNIEXPORT void JNICALL Java_com_misarel_happyfish_clipimage_HeadClipImageController_nativeUploadPhoto(JNIEnv *env, jobject self, jint a0, jstring a1, jstring a2) {
    char b[LINE];
    begin(b, "HeadClipImageController.nativeUploadPhoto");
    ib(b, a0);
    ob(env, b, a1);
    ob(env, b, a2);
    end(env, b);
}

JNIEXPORT void JNICALL Java_com_misarel_happyfish_clipimage_HeadClipImageController_onGetClipEndImage(JNIEnv *env, jobject self, jstring a0) {
    char b[LINE];
    begin(b, "HeadClipImageController.onGetClipEndImage");
    ob(env, b, a0);
    end(env, b);
}

JNIEXPORT void JNICALL Java_com_misarel_happyfish_faq_FaqDialog_onContactUsClicked(JNIEnv *env, jclass self) {
    char b[LINE];
    begin(b, "FaqDialog.onContactUsClicked");
    end(env, b);
}

JNIEXPORT void JNICALL Java_com_misarel_happyfish_iabutils_IabJNIHelper_onGoolgeIABv3Supported(JNIEnv *env, jclass self, jboolean a0) {
    char b[LINE];
    begin(b, "IabJNIHelper.onGoolgeIABv3Supported");
    zb(b, a0);
    end(env, b);
}

JNIEXPORT void JNICALL Java_com_misarel_happyfish_iabutils_IabJNIHelper_onIABv3ConsumeError(JNIEnv *env, jclass self, jstring a0, jstring a1) {
    char b[LINE];
    begin(b, "IabJNIHelper.onIABv3ConsumeError");
    ob(env, b, a0);
    ob(env, b, a1);
    end(env, b);
}

JNIEXPORT void JNICALL Java_com_misarel_happyfish_iabutils_IabJNIHelper_onIABv3ConsumeFinish(JNIEnv *env, jclass self, jstring a0, jstring a1, jstring a2, jstring a3, jstring a4, jstring a5) {
    char b[LINE];
    begin(b, "IabJNIHelper.onIABv3ConsumeFinish");
    ob(env, b, a0);
    ob(env, b, a1);
    ob(env, b, a2);
    ob(env, b, a3);
    ob(env, b, a4);
    ob(env, b, a5);
    end(env, b);
}

JNIEXPORT void JNICALL Java_com_misarel_happyfish_iabutils_IabJNIHelper_onIABv3PurchaseError(JNIEnv *env, jclass self, jstring a0, jstring a1) {
    char b[LINE];
    begin(b, "IabJNIHelper.onIABv3PurchaseError");
    ob(env, b, a0);
    ob(env, b, a1);
    end(env, b);
}

JNIEXPORT void JNICALL Java_com_misarel_happyfish_iabutils_IabJNIHelper_onIABv3PurchaseFinish(JNIEnv *env, jclass self, jstring a0, jstring a1, jstring a2, jstring a3, jstring a4, jstring a5) {
    char b[LINE];
    begin(b, "IabJNIHelper.onIABv3PurchaseFinish");
    ob(env, b, a0);
    ob(env, b, a1);
    ob(env, b, a2);
    ob(env, b, a3);
    ob(env, b, a4);
    ob(env, b, a5);
    end(env, b);
}

JNIEXPORT jstring JNICALL Java_com_misarel_happyfish_jira_BuglyManager_getLuaExeStackValues(JNIEnv *env, jclass self) {
    char b[LINE];
    begin(b, "BuglyManager.getLuaExeStackValues");
    end(env, b);
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_com_misarel_happyfish_jira_BuglyManager_getLuaResVersStr(JNIEnv *env, jclass self, jint a0) {
    char b[LINE];
    begin(b, "BuglyManager.getLuaResVersStr");
    ib(b, a0);
    end(env, b);
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_com_misarel_happyfish_jira_BuglyManager_getLuaStackTrace(JNIEnv *env, jclass self) {
    char b[LINE];
    begin(b, "BuglyManager.getLuaStackTrace");
    end(env, b);
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNICALL Java_com_misarel_happyfish_notification_LocalNotificationManager_checkSetPush(JNIEnv *env, jclass self) {
    char b[LINE];
    begin(b, "LocalNotificationManager.checkSetPush");
    end(env, b);
}

JNIEXPORT jstring JNICALL Java_com_misarel_happyfish_notification_LocalNotificationManager_getConfigString(JNIEnv *env, jclass self) {
    char b[LINE];
    begin(b, "LocalNotificationManager.getConfigString");
    end(env, b);
    return answer(env, "LocalNotificationManager.getConfigString");
}

JNIEXPORT void JNICALL Java_com_misarel_happyfish_notification_LocalNotificationManager_onChangePermission(JNIEnv *env, jclass self, jint a0) {
    char b[LINE];
    begin(b, "LocalNotificationManager.onChangePermission");
    ib(b, a0);
    end(env, b);
}

JNIEXPORT void JNICALL Java_com_misarel_happyfish_payment_VivoPayController_nativity0nNotifyPayFinish(JNIEnv *env, jobject self, jstring a0, jstring a1, jstring a2, jstring a3) {
    char b[LINE];
    begin(b, "VivoPayController.nativity0nNotifyPayFinish");
    ob(env, b, a0);
    ob(env, b, a1);
    ob(env, b, a2);
    ob(env, b, a3);
    end(env, b);
}

JNIEXPORT void JNICALL Java_com_misarel_happyfish_payment_VivoPayController_nativityDoubleCheckPaySuccess(JNIEnv *env, jobject self, jstring a0, jstring a1) {
    char b[LINE];
    begin(b, "VivoPayController.nativityDoubleCheckPaySuccess");
    ob(env, b, a0);
    ob(env, b, a1);
    end(env, b);
}

JNIEXPORT void JNICALL Java_com_misarel_happyfish_permission_HePermissionManager_afterCheckPermission(JNIEnv *env, jclass self, jboolean a0) {
    char b[LINE];
    begin(b, "HePermissionManager.afterCheckPermission");
    zb(b, a0);
    end(env, b);
}

JNIEXPORT void JNICALL Java_com_misarel_happyfish_permission_HePermissionManager_afterCheckPermissionShowSystemDlg(JNIEnv *env, jclass self, jboolean a0) {
    char b[LINE];
    begin(b, "HePermissionManager.afterCheckPermissionShowSystemDlg");
    zb(b, a0);
    end(env, b);
}

JNIEXPORT void JNICALL Java_com_misarel_happyfish_sdk_SDKJniController_nativeOnLogin(JNIEnv *env, jclass self, jboolean a0) {
    char b[LINE];
    begin(b, "SDKJniController.nativeOnLogin");
    zb(b, a0);
    end(env, b);
}

JNIEXPORT void JNICALL Java_com_misarel_happyfish_sdk_SDKJniController_nativeOnLogout(JNIEnv *env, jclass self, jboolean a0) {
    char b[LINE];
    begin(b, "SDKJniController.nativeOnLogout");
    zb(b, a0);
    end(env, b);
}

JNIEXPORT void JNICALL Java_com_misarel_happyfish_sdk_SDKJniController_nativeOnPay(JNIEnv *env, jclass self, jboolean a0) {
    char b[LINE];
    begin(b, "SDKJniController.nativeOnPay");
    zb(b, a0);
    end(env, b);
}

JNIEXPORT void JNICALL Java_com_misarel_happyfish_sdk_SDKJniController_nativeSetInfo(JNIEnv *env, jclass self, jstring a0, jstring a1) {
    char b[LINE];
    begin(b, "SDKJniController.nativeSetInfo");
    ob(env, b, a0);
    ob(env, b, a1);
    end(env, b);
}

JNIEXPORT void JNICALL Java_com_misarel_happyfish_sdkweixin_SDKWeiXinController_onShare(JNIEnv *env, jobject self, jint a0) {
    char b[LINE];
    begin(b, "SDKWeiXinController.onShare");
    ib(b, a0);
    end(env, b);
}

JNIEXPORT void JNICALL Java_com_misarel_happyfish_shake_ShakeAPI_locationInfo(JNIEnv *env, jclass self, jdouble a0, jdouble a1) {
    char b[LINE];
    begin(b, "ShakeAPI.locationInfo");
    db(b, a0);
    db(b, a1);
    end(env, b);
}

JNIEXPORT void JNICALL Java_com_misarel_happyfish_userConvertToCN_HttpHelper_nativeSetProxy(JNIEnv *env, jclass self, jstring a0, jint a1) {
    char b[LINE];
    begin(b, "HttpHelper.nativeSetProxy");
    ob(env, b, a0);
    ib(b, a1);
    end(env, b);
}

JNIEXPORT void JNICALL Java_com_misarel_happyfish_userConvertToCN_UserConvertToCNHelper_nativeOnDownloadEnd(JNIEnv *env, jclass self, jboolean a0, jstring a1) {
    char b[LINE];
    begin(b, "UserConvertToCNHelper.nativeOnDownloadEnd");
    zb(b, a0);
    ob(env, b, a1);
    end(env, b);
}

JNIEXPORT void JNICALL Java_com_misarel_happyfish_utils_LogCenterUtils_postErrorLog(JNIEnv *env, jclass self, jstring a0) {
    char b[LINE];
    begin(b, "LogCenterUtils.postErrorLog");
    ob(env, b, a0);
    end(env, b);
}

JNIEXPORT void JNICALL Java_com_misarel_happyfish_views_AgreementDialogHelper_nativeOnUserAgreementOk(JNIEnv *env, jclass self) {
    char b[LINE];
    begin(b, "AgreementDialogHelper.nativeOnUserAgreementOk");
    end(env, b);
}

JNIEXPORT void JNICALL Java_com_misarel_poseidon_DCProcessor_init(JNIEnv *env, jclass self, jstring a0, jstring a1, jstring a2, jstring a3) {
    char b[LINE];
    begin(b, "DCProcessor.init");
    ob(env, b, a0);
    ob(env, b, a1);
    ob(env, b, a2);
    ob(env, b, a3);
    end(env, b);
}

JNIEXPORT void JNICALL Java_com_misarel_poseidon_DCProcessor_postMatrixInfoToDC(JNIEnv *env, jclass self, jint a0, jstring a1, jstring a2, jobject a3, jobject a4) {
    char b[LINE];
    begin(b, "DCProcessor.postMatrixInfoToDC");
    ib(b, a0);
    ob(env, b, a1);
    ob(env, b, a2);
    ob(env, b, a3);
    ob(env, b, a4);
    end(env, b);
}

JNIEXPORT void JNICALL Java_com_misarel_poseidon_DCProcessor_process(JNIEnv *env, jclass self, jint a0) {
    char b[LINE];
    begin(b, "DCProcessor.process");
    ib(b, a0);
    end(env, b);
}

JNIEXPORT void JNICALL Java_com_misarel_poseidon_DCProcessor_tryToPostDAUInfoToDC(JNIEnv *env, jclass self) {
    char b[LINE];
    begin(b, "DCProcessor.tryToPostDAUInfoToDC");
    end(env, b);
}

JNIEXPORT void JNICALL Java_com_misarel_poseidon_HttpUtils_nativeSetProxy(JNIEnv *env, jclass self, jstring a0, jint a1) {
    char b[LINE];
    begin(b, "HttpUtils.nativeSetProxy");
    ob(env, b, a0);
    ib(b, a1);
    end(env, b);
}

JNIEXPORT void JNICALL Java_com_misarel_poseidon_NotchInfo_nativeSetNotchRect(JNIEnv *env, jclass self, jint a0, jint a1, jint a2, jint a3) {
    char b[LINE];
    begin(b, "NotchInfo.nativeSetNotchRect");
    ib(b, a0);
    ib(b, a1);
    ib(b, a2);
    ib(b, a3);
    end(env, b);
}

JNIEXPORT void JNICALL Java_com_misarel_poseidon_ResourceLocator_nativeDownloadCallback(JNIEnv *env, jobject self, jlong a0, jlong a1, jboolean a2) {
    char b[LINE];
    begin(b, "ResourceLocator.nativeDownloadCallback");
    lb(b, a0);
    lb(b, a1);
    zb(b, a2);
    end(env, b);
}

JNIEXPORT void JNICALL Java_com_misarel_poseidon_ResourceLocator_nativeTestDownloadModule(JNIEnv *env, jobject self, jstring a0) {
    char b[LINE];
    begin(b, "ResourceLocator.nativeTestDownloadModule");
    ob(env, b, a0);
    end(env, b);
}

JNIEXPORT void JNICALL Java_com_misarel_poseidon_ResourceLocator_reloadNativeConfig(JNIEnv *env, jobject self, jstring a0, jobject a1) {
    char b[LINE];
    begin(b, "ResourceLocator.reloadNativeConfig");
    ob(env, b, a0);
    ob(env, b, a1);
    end(env, b);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_Cocos2dxHelper_nativeSetObbPath(JNIEnv *env, jclass self, jstring a0) {
    char b[LINE];
    begin(b, "Cocos2dxHelper.nativeSetObbPath");
    ob(env, b, a0);
    end(env, b);
}
