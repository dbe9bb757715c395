/*
 * Walks an activity through an ordered list of privacy-policy consent dialogs and reports whether
 * the user agreed to all of them. checkShowPolicyDialogs stores the caller's callback and a list
 * position in static fields. checkShowPolicyDialogsStep then shows one dialog at a time and
 * advances only from inside that dialog's button callback, so the dialogs appear strictly one
 * after another. Each dialog's body is built from a format string and four document titles, with
 * clickable spans that open the matching URL. Agreement is recorded through AccountPrivacyMgr
 * after each accepted dialog.
 */
package com.misarel.happyfish.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.misarel.android.Callbacks;
import com.misarel.android.MainActivityHolder;
import com.misarel.happyfish.R;
import com.misarel.happyfish.config.StartupConfig;
import com.misarel.happyfish.jira.BuglyManager;

import java.util.List;

public class PrivacyHelper {
    private static final String TAG = PrivacyHelper.class.getSimpleName();

    /**
     * Position in the list of the dialog now on screen. Because it is static it is shared by every
     * run, so only one run can be tracked at a time.
     */
    private static int mCheckIndex;
    /**
     * Callback of the run in progress. It is non-null while a run waits on the user, and it is set
     * back to null just before the run's result is delivered.
     */
    private static Callbacks.CallbackBool mCheckCb;

    public static void checkShowPolicyDialogs(final Activity activity, final List<PrivacyDialogType> needShowTypes, Callbacks.CallbackBool checkCb) {
        // An empty list finishes at once with true and does not touch the run state, so a run
        // already in progress keeps going.
        if (needShowTypes.size() == 0) {
            if (checkCb != null) {
                checkCb.onEnd(true);
            }
            return;
        }
        // Starting a new run while one is pending ends the old one with false before its callback
        // is replaced.
        if (mCheckCb != null) {
            Log.e(TAG, "checkShowPolicyDialogs is running!!");
            mCheckCb.onEnd(false);
        }
        mCheckCb = checkCb;
        mCheckIndex = 0;
        checkShowPolicyDialogsStep(activity, needShowTypes);
    }

    private static void checkShowPolicyDialogsStep(final Activity activity, final List<PrivacyDialogType> needShowTypes) {
        // Reads the entry at the shared index. The next step is scheduled only from the dialog
        // callback below, so the index changes after the user answers, never while a dialog is
        // being built.
        final PrivacyDialogType dialogType = needShowTypes.get(mCheckIndex);
        showPolicyDialog(activity, dialogType, new Callbacks.CallbackBool(){
            @Override
            public void onEnd(boolean notCancel) {
                if(notCancel) {
                    onPrivacyTypeAgree(dialogType);
                    // For a list of three types, agreeing at index 0 and 1 shows the next dialog,
                    // and agreeing at index 2 ends the run with true.
                    if(mCheckIndex == needShowTypes.size() - 1) {
                        // The callback is copied and the field cleared before the call, so the
                        // callback can start a new run without being reported as interrupted.
                        Callbacks.CallbackBool cb = mCheckCb;
                        mCheckCb = null;
                        cb.onEnd(true);
                    }else {
                        mCheckIndex++;
                        PrivacyHelper.checkShowPolicyDialogsStep(activity, needShowTypes);
                    }
                }else {
                    // Refusing any dialog ends the whole run with false, and later types in the
                    // list are not shown.
                    Callbacks.CallbackBool cb = mCheckCb;
                    mCheckCb = null;
                    cb.onEnd(false);
                }
            }
        });
    }

    /**
     * Normal and Upgrade both store the same single agreement flag; any other value only logs.
     */
    public static void onPrivacyTypeAgree(PrivacyDialogType dialogType) {
        switch (dialogType) {
            case Normal:
            case Upgrade:
                AccountPrivacyMgr.getInstance().setAgreePolicy();
                break;
            default:
                Log.e(TAG, "onPrivacyTypeAgree unknown PrivacyDialogType:" + dialogType);
                break;
        }
    }

    private static void showPolicyDialog(final Activity activity, PrivacyDialogType dialogType, final Callbacks.CallbackBool clickCb){
        switch (dialogType) {
            case Normal:
            case Upgrade:
                // Both supported types share one layout and differ only in the title string chosen
                // by the boolean.
                showPolicyDialog(activity, (dialogType==PrivacyDialogType.Upgrade), clickCb);
                break;
            default:
                Log.e(TAG, "showPolicyDialog unknown PrivacyDialogType:" + dialogType);
                break;
        }
    }

    private static void showPolicyDialog(final Activity activity, boolean isUpgrade, final Callbacks.CallbackBool clickCb){
        // The dialog is shown before its window content is replaced. Outside touches and the back
        // key cannot dismiss it, so only the two buttons below end it.
        final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.show();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        Window window = alertDialog.getWindow();
        if(window == null) {
            return;
        }

        window.setContentView(R.layout.account_privacy_policy);
        window.setGravity(Gravity.CENTER);
        TextView lblTitle = window.findViewById(R.id.lblPolicyTitle);
        if(isUpgrade) {
            lblTitle.setText(activity.getString(R.string.privacy_policy_newtitle));
        }else {
            lblTitle.setText(activity.getString(R.string.privacy_policy_title));
        }

        TextView lblContent = window.findViewById(R.id.lblPolicyContent);
        TextView btnCancel = window.findViewById(R.id.btnPolicyRefuse);
        TextView btnConfirm = window.findViewById(R.id.btnPolicyAgree);

        // StartupConfig supplies the default link for each of the four documents.
        String policyAgreementUrl = StartupConfig.getAccountAgreementUrl();
        String policyPrivacyUrl = StartupConfig.getAccountPolicyUrl();
        String policyChildrenUrl = StartupConfig.getAccountChildUrl();
        String policyThirdUrl = StartupConfig.getAccountThirdUrl();

        String policyContent = activity.getString(R.string.privacy_policy_content);
        String policyContentConfig = AccountPrivacyMgr.getInstance().getPolicyContent();
        String confPolicyAgreementUrl = AccountPrivacyMgr.getInstance().getAgreementUrl();
        String confPolicyPrivacyUrl = AccountPrivacyMgr.getInstance().getPolicyUrl();
        String confPolicyChildrenUrl = AccountPrivacyMgr.getInstance().getChildUrl();
        String confPolicyThirdUrl = AccountPrivacyMgr.getInstance().getThirdUrl();

        // Together with the startsWith checks below, this block means a link from
        // AccountPrivacyMgr is used only when it is non-empty and begins with http; otherwise the
        // StartupConfig default remains.
        if(TextUtils.isEmpty(confPolicyAgreementUrl)) {
            confPolicyAgreementUrl = policyAgreementUrl;
        }
        if(TextUtils.isEmpty(confPolicyPrivacyUrl)) {
            confPolicyPrivacyUrl = policyPrivacyUrl;
        }
        if(TextUtils.isEmpty(confPolicyChildrenUrl)) {
            confPolicyChildrenUrl = policyChildrenUrl;
        }

        if(TextUtils.isEmpty(confPolicyThirdUrl)) {
            confPolicyThirdUrl = policyThirdUrl;
        }

        if(!TextUtils.isEmpty(policyContentConfig)) {
            policyContent = policyContentConfig;
        }

        // The text needs at least one %s for the links to appear. If it has none, the text is
        // reported through BuglyManager and two placeholders are appended, so the link block still
        // ends up in the text twice.
        if(!policyContent.contains("%s")) {
            BuglyManager.reportCustomError("error policyContent:" + policyContent);
            policyContent += "%s ,%s";
        }

        if(confPolicyAgreementUrl.startsWith("http"))
            policyAgreementUrl = confPolicyAgreementUrl;
        if(confPolicyPrivacyUrl.startsWith("http"))
            policyPrivacyUrl = confPolicyPrivacyUrl;
        if(confPolicyChildrenUrl.startsWith("http"))
            policyChildrenUrl = confPolicyChildrenUrl;
        if(confPolicyThirdUrl.startsWith("http"))
            policyThirdUrl = confPolicyThirdUrl;

        String takeUrlStart = "\u300A";
        String takeUrlEnd = "\u300B";
        String title1 = "\u7528\u6237\u534F\u8BAE";
        String title2 = "\u9690\u79C1\u653F\u7B56";
        String title3 = "\u513F\u7AE5\u9690\u79C1\u4FDD\u62A4\u6307\u5F15\u53CA\u76D1\u62A4\u4EBA\u987B\u77E5";
        String title4 = "\u7B2C\u4E09\u65B9\u4FE1\u606F\u5171\u4EAB\u6E05\u5355";

        // The four titles, each wrapped in takeUrlStart and takeUrlEnd and joined by separator
        // characters, form one block that fills each %s. The block is passed twice because the
        // text may hold two placeholders; String.format ignores the extra argument when there is
        // only one.
        String urlText = takeUrlStart + title1 + takeUrlEnd +"\u3001" + takeUrlStart + title2 + takeUrlEnd +"\u3001"+takeUrlStart + title3 + takeUrlEnd +"\u548C"+takeUrlStart + title4 + takeUrlEnd;
        String result = String.format(policyContent, urlText, urlText);

        final SpannableStringBuilder builder = new SpannableStringBuilder();

        builder.append(result);

        Log.d(TAG, "showPolicyDialog " + builder);

        // indexOf finds each wrapped title in the first copy of the block and lastIndexOf finds it
        // in the second. With only one copy, both return the same position and the same range gets
        // two spans.
        int index1 = result.indexOf(takeUrlStart + title1 + takeUrlEnd);
        int index2 = result.indexOf(takeUrlStart + title2 + takeUrlEnd);
        int index3 = result.indexOf(takeUrlStart + title3 + takeUrlEnd);
        int index4 = result.indexOf(takeUrlStart + title4 + takeUrlEnd);

        int index5 = result.lastIndexOf(takeUrlStart + title1 + takeUrlEnd);
        int index6 = result.lastIndexOf(takeUrlStart + title2 + takeUrlEnd);
        int index7 = result.lastIndexOf(takeUrlStart + title3 + takeUrlEnd);
        int index8 = result.lastIndexOf(takeUrlStart + title4 + takeUrlEnd);

        // Span length is the title length plus the two wrapper characters. For example, title1 is
        // four characters long, so it yields a six-character span starting at its opening wrapper.
        setSpanUrl(builder, index1, title1.length() + 2, policyAgreementUrl);
        setSpanUrl(builder, index2, title2.length() + 2, policyPrivacyUrl);
        setSpanUrl(builder, index3, title3.length() + 2, policyChildrenUrl);
        setSpanUrl(builder, index4, title4.length() + 2, policyThirdUrl);

        setSpanUrl(builder, index5, title1.length() + 2, policyAgreementUrl);
        setSpanUrl(builder, index6, title2.length() + 2, policyPrivacyUrl);
        setSpanUrl(builder, index7, title3.length() + 2, policyChildrenUrl);
        setSpanUrl(builder, index8, title4.length() + 2, policyThirdUrl);

        //需要这行代码链接才能点击
        lblContent.setMovementMethod(LinkMovementMethod.getInstance());
        // BufferType.SPANNABLE keeps the clickable spans attached to the displayed text.
        lblContent.setText(builder, TextView.BufferType.SPANNABLE);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "showPolicyDialog click refuse");
                // Both buttons close the dialog before reporting, so the next dialog in a run
                // opens only after this one is gone.
                alertDialog.cancel();
                clickCb.onEnd(false);
            }
        });
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "showPolicyDialog click agree");
                alertDialog.cancel();
                clickCb.onEnd(true);
            }
        });
    }

    /**
     * Covers the range from spanIndex to spanIndex + spanLen with a clickable span. The span opens
     * url with ACTION_VIEW, started from the activity held in MainActivityHolder rather than the
     * dialog's activity.
     */
    private static void setSpanUrl(SpannableStringBuilder builder, int spanIndex, int spanLen, final String url) {
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Log.d(TAG, "showPolicyDialog click policy" + url);
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                MainActivityHolder.ACTIVITY.startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                //去掉下划线
                ds.setUnderlineText(false);
            }
        };
        builder.setSpan(clickableSpan, spanIndex, spanIndex + spanLen, 0);
    }

    /**
     * Kinds of consent dialog; Upgrade selects the alternative title.
     */
    public enum PrivacyDialogType{
        Normal,
        Upgrade,
    }
}
