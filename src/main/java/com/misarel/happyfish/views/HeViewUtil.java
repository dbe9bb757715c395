/*
 * Wraps AlertDialog for three modal prompts built on MainActivityHolder.ACTIVITY: a one-button
 * confirm, a yes/no query and a three-button choice. Each dialog turns off back-key and
 * outside-touch cancelling, so it closes only through a button. Each button closes the dialog
 * before passing the choice to the optional callback, and a null callback is allowed, in which
 * case the choice is dropped. The dialogs are created and shown on the calling thread, with no hop
 * to the UI thread.
 */
package com.misarel.happyfish.views;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.misarel.android.Callbacks;
import com.misarel.android.MainActivityHolder;
import com.misarel.happyfish.MainActivity;
import com.misarel.happyfish.R;

public class HeViewUtil {

    private static final String TAG = "HeViewUtil";


    /**
     * 确定对话框
     *
     * @param title
     * @param msg
     * @param onClose
     */
    public static void showConfirmDialog(String title, String msg, final Callbacks.CallbackSimple onClose) {
        MainActivity activity = MainActivityHolder.ACTIVITY;
        AlertDialog alertDialog = new AlertDialog.Builder(activity)
                .setTitle(title).setMessage(msg)
                .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Closes the dialog before the callback runs. onEnd takes no argument,
                        // since there is only one choice.
                        dialogInterface.cancel();
                        if (onClose != null) {
                            onClose.onEnd();
                        }
                    }
                }).create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * 是否对话框
     *
     * @param title
     * @param msg
     * @param onClose
     */
    public static void showQueryDialog(final String title, final String msg, final Callbacks.CallbackBool onClose) {
        MainActivity activity = MainActivityHolder.ACTIVITY;
        AlertDialog alertDialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(msg)
                .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                        if (onClose != null) {
                            // true reports the yes button.
                            onClose.onEnd(true);
                        }
                    }
                })
                .setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                        if (onClose != null) {
                            // false reports the no button. Because the back key and an outside
                            // touch cannot produce an answer, the callback only ever sees these
                            // two values.
                            onClose.onEnd(false);
                        }
                    }
                }).create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * @param title
     * @param msg
     * @param btnTexts 按钮显示的文字，必须是3个
     * @param onClose  回调
     */
    public static void showQuery2Dialog(String title, String msg, String[] btnTexts, final Callbacks.CallbackInt onClose) {
        // Enforces exactly three labels, one per button slot. A null array fails here with
        // NullPointerException before any dialog is built.
        if (btnTexts.length != 3) {
            throw new RuntimeException("btnTexts.length must be 3 ,btnTexts:" + btnTexts);
        }
        MainActivity activity = MainActivityHolder.ACTIVITY;
        // Label index and reported value match: btnTexts[0] is the positive button and reports 0,
        // btnTexts[1] is the negative button and reports 1, and btnTexts[2] is the neutral button
        // and reports 2. For {"Retry","Quit","Later"}, tapping Later calls onEnd(2).
        AlertDialog alertDialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(msg)
                .setPositiveButton(btnTexts[0],
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                if (onClose != null) {
                                    onClose.onEnd(0);
                                }
                            }
                        })
                .setNegativeButton(btnTexts[1], new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        if (onClose != null) {
                            onClose.onEnd(1);
                        }
                    }
                })
                .setNeutralButton(btnTexts[2],new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        if (onClose != null) {
                            onClose.onEnd(2);
                        }
                    }
                }).create();
        // As in the other two helpers, only a button press ends this dialog.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.show();

    }


}
