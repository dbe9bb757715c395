/*
 * Stores the account privacy-policy state in the "account_privacy" preferences file and
 * per-permission denial flags in "account_privacy_permission", fetching the application context
 * from MainApplicationWrapper on every call. setPolicyInfo saves the server-provided URLs, text
 * and version, while setAgreePolicy records consent and parks agreeVersion at -1, which the next
 * setPolicyInfo replaces with the policyVersion current at that moment. isPolicyUpgrade compares
 * those two numbers, so a newer policyVersion arriving after that snapshot reports an upgrade.
 * When no context is available, each accessor returns false, true or an empty string instead of
 * touching storage.
 */
package com.misarel.happyfish.permission;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.misarel.happyfish.jira.MainApplicationWrapper;

public class AccountPrivacyMgr {

    private static final String TAG = AccountPrivacyMgr.class.getSimpleName();
    /**
     * Created lazily on the first getInstance call; the static methods never use it.
     */
    private static AccountPrivacyMgr instance;
    /**
     * Fallback for both stored versions, so with nothing saved isPolicyUpgrade compares 1 with 1
     * and returns false.
     */
    private static int defaultPolicyVersion = 1;

    public static AccountPrivacyMgr getInstance() {
        if (instance == null) {
            instance = new AccountPrivacyMgr();
            instance.init();
        }
        return instance;
    }

    private void init() {

    }

    /**
     * Shared by the instance and static methods; a null result makes each caller skip its read or
     * write and return its default.
     */
    static private Context getContext() {
        Context context = MainApplicationWrapper.context;
        if (context == null) {
            Log.d(TAG, "AccountPrivacyMsg getContext null");
        }
        return context;
    }

    public boolean isAgreePolicy() {
        Context context = getContext();
        if (context == null) return false;
        SharedPreferences shared = context.getSharedPreferences("account_privacy", Context.MODE_PRIVATE);
        // Stays false until setAgreePolicy has run, and debug_clearAgreePolicy sets it back to
        // false.
        boolean isAgree = shared.getBoolean("isAgreePolicy", false);
        return  isAgree;
    }

    //确定是否是更新内容了
    public boolean isPolicyUpgrade() {
        // Example: agreeing stores -1, setPolicyInfo(..., 3) turns it into 3, and a later
        // setPolicyInfo(..., 4) leaves it at 3, so 4 > 3 reports an upgrade; between agreeing and
        // the next setPolicyInfo the -1 keeps this false.
        Context context = getContext();
        if (context == null) return false;
        SharedPreferences shared = context.getSharedPreferences("account_privacy", Context.MODE_PRIVATE);
        int policyVersion = shared.getInt("policyVersion", defaultPolicyVersion);
        int agreeVersion = shared.getInt("agreeVersion", defaultPolicyVersion);
        if (agreeVersion == -1 ) {//agreeVersion 为 -1 时不算升级
            return false;
        }
        //policyVersion 要比agreeVersion大，才算
        return policyVersion > agreeVersion;
    }

    public void setAgreePolicy() {
        Context context = getContext();
        if (context == null) return;
        SharedPreferences sp = context.getSharedPreferences("account_privacy", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("isAgreePolicy", true);
        // The placeholder lets the next setPolicyInfo re-baseline the consented version after each
        // agreement, including an agreement given after an upgrade.
        editor.putInt("agreeVersion", -1);//设置同意的时候，将agreeVersion设置为-1
        editor.commit();
    }
    /**
     * Clears only the consent flag; agreeVersion keeps its value, so isPolicyUpgrade is
     * unaffected.
     */
    public static void debug_clearAgreePolicy() {
        //debug接口
        Context context = getContext();
        if (context == null) return;
        Log.d(TAG, "debug_clearAgreePolicy");
        SharedPreferences sp = context.getSharedPreferences("account_privacy", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("isAgreePolicy", false);
        editor.commit();
    }

    public String getPolicyContent() {
        Context context = getContext();
        if (context == null) return "";

        SharedPreferences shared = context.getSharedPreferences("account_privacy", Context.MODE_PRIVATE);
        String content =  shared.getString("policyContent", "");
        return content;
    }
    /**
     * Keyed by the permission name in a separate preferences file; after this call
     * isFirstDenyPermission returns false for that name.
     */
    public void denyPermission(String permission)  {
        Context context = getContext();
        if (context == null) return ;
        SharedPreferences sp = context.getSharedPreferences("account_privacy_permission", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(permission, false);
        editor.commit();
    }
    /**
     * True when the permission was never passed to denyPermission, and also when no context is
     * available.
     */
    public boolean isFirstDenyPermission(String permission) {
        Context context = getContext();
        if (context == null) return true;
        SharedPreferences shared = context.getSharedPreferences("account_privacy_permission", Context.MODE_PRIVATE);
        boolean ret = shared.getBoolean(permission, true);
        return ret;
    }

    public String getAgreementUrl() {
        Context context = getContext();
        if (context == null) return "";

        SharedPreferences shared = context.getSharedPreferences("account_privacy", Context.MODE_PRIVATE);
        String content =  shared.getString("agreementUrl", "");
        return content;
    }
    public String getPolicyUrl() {
        Context context = getContext();
        if (context == null) return "";

        SharedPreferences shared = context.getSharedPreferences("account_privacy", Context.MODE_PRIVATE);
        String content =  shared.getString("policyUrl", "");
        return content;
    }
    public String getChildUrl() {
        Context context = getContext();
        if (context == null) return "";

        SharedPreferences shared = context.getSharedPreferences("account_privacy", Context.MODE_PRIVATE);
        String content =  shared.getString("childUrl", "");
        return content;
    }
    public String getThirdUrl() {
        Context context = getContext();
        if (context == null) return "";

        SharedPreferences shared = context.getSharedPreferences("account_privacy", Context.MODE_PRIVATE);
        String content =  shared.getString("thirdUrl", "");
        return content;
    }

    /**
     * Overwrites all five strings and policyVersion in one synchronous commit, together with the
     * agreeVersion update below.
     */
    public static void setPolicyInfo(String agreementUrl, String policyUrl, String childUrl, String thirdUrl, String policyContent, int policyVersion) {
        Context context = getContext();
        if (context == null) return;
        Log.d(TAG, "setPolicyInfo policyContent:" + policyContent+",policyVersion:"+policyVersion);
        SharedPreferences shared = context.getSharedPreferences("account_privacy", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putString("agreementUrl", agreementUrl);
        editor.putString("policyUrl", policyUrl);
        editor.putString("childUrl", childUrl);
        editor.putString("thirdUrl", thirdUrl);
        editor.putString("policyContent", policyContent);
        editor.putInt("policyVersion", policyVersion);

        // Reads the committed value rather than the pending edit; only the -1 left by
        // setAgreePolicy is replaced by this policyVersion, otherwise the consented version stays
        // as it was.
        int agreeVersion = shared.getInt("agreeVersion", defaultPolicyVersion);
        if (agreeVersion == -1) {
            editor.putInt("agreeVersion", policyVersion);
        }
        editor.commit();
    }

}
