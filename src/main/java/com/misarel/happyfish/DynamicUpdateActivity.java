/*
 * Runs a startup update screen through ordered steps: optional OBB download, OBB unzip, dynamic
 * resource download, and then a hand-off through MainActivity.toApplicationActivity. setStep only
 * moves forward in StepType order and starts each step's work. Completions come back through
 * onStepResult, from the ObbUpdateHelper callbacks or from the ResourceLocator download callback;
 * a success advances one step and a failure only shows an error text. Progress callbacks post to
 * mHandler to update the bar, percent and size texts, while a 500 ms timer derives the speed from
 * the same shared byte counters. A skip button can jump straight to Finished.
 */
package com.misarel.happyfish;

import android.app.AlertDialog;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.misarel.happyfish.config.StartupConfig;
import com.misarel.happyfish.obbUpdate.ObbUpdateHelper;
import com.misarel.poseidon.DCProcessor;
import com.misarel.poseidon.MetaInfo;
import com.misarel.poseidon.ResourceDownloadDialog;
import com.misarel.poseidon.ResourceDownloader;
import com.misarel.poseidon.ResourceLocationConfig;
import com.misarel.poseidon.ResourceLocator;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class DynamicUpdateActivity extends ActivityViewBase implements ObbUpdateHelper.ObbUpdateCallback {

    private static final String TAG = DynamicUpdateActivity.class.getSimpleName();
    /**
     * Bytes per megabyte, held as a float so the size and speed texts get fractional megabytes.
     */
    private static final float MbSize = 1024 * 1024;
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null before creation and
     * after destruction.
     */
    private static DynamicUpdateActivity _instance;

    public static DynamicUpdateActivity getInstance() {
        return _instance;
    }

    /**
     * Declaration order matters: setStep compares ordinals and rejects any step that is not later
     * than the current one.
     */
    public static enum StepType {
        NotStart,
        DownloadObb,
        UnzipObb,
        DownloadDynamicUpdate,
        Finished,
    }

    /**
     * Created with the object, so posted runnables run on the looper of the thread that
     * constructed this view.
     */
    Handler mHandler = new Handler();


    ProgressBar mProgress = null;
    TextView textDes = null;
    TextView textPercent = null;
    TextView textSize = null;
    TextView textSpeed = null;
    private StepType mCurrentStep = StepType.NotStart;


    private MainActivity mContext;
    private Timer timer;

    public DynamicUpdateActivity(MainActivity context) {
        super(context);
        mContext = context;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        _instance = this;
        DCProcessor.postAppLoadStepToDC(55);
        // Uses the dynamic_update layout when the language string contains zh, otherwise
        // dynamic_update_ml.
        if (MetaInfo.getLanguage().contains("zh")) {
            this.mContext.setContentView(R.layout.dynamic_update);
        } else {
            this.mContext.setContentView(R.layout.dynamic_update_ml);
        }

        initView();

        // Fires every 500 ms after a first 500 ms delay on the timer thread, until onDestroy. It
        // posts to mHandler so processUpdate touches views on the handler's thread. Made before
        // startObbUpdate, whose steps may already end this view.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.post(new Runnable() {
                    public void run() {
                        processUpdate();
                    }
                });
            }
        }, 500, 500);
        startObbUpdate();

    }


    /**
     * mCurrentStep changes only here, and only to a strictly later step, so each step's work
     * starts at most once. A repeated or backward request is logged, reported as StepError and
     * ignored. For example, a download success that arrives after the skip button has already set
     * Finished is ignored.
     */
    private void setStep(StepType type) {
        if (mCurrentStep.ordinal() >= type.ordinal()) {
            Log.e(TAG, "step error, cur step:" + mCurrentStep + ",new step:" + type);
            Map<String, String> map = new HashMap<>();
            map.put("t0", mCurrentStep.toString());
            map.put("t1", type.toString());
            DCProcessor.sendDCForJava("Update", "StepError", map);
            return;
        }
        mCurrentStep = type;
        Map<String, String> map = new HashMap<>();
        map.put("t0", mCurrentStep.toString());
        DCProcessor.sendDCForJava("Update", "setStep", map);
        switch (mCurrentStep) {
            case DownloadObb:
                DCProcessor.postAppLoadStepToDC(60);
                // m_nStep is formatted before it is incremented, so with OBB enabled the titles
                // read 1/3, 2/3 and 3/3 for the three working steps.
                textDes.setText(String.format(mContext.getString(R.string.SoUpdate_Title1), m_nStep + "/" + m_nMaxStep));
                m_nStep++;
                m_llLastSecondDownloadSize = 0;
                ObbUpdateHelper.getInstance().startDownloadObb(this);
                break;
            case UnzipObb:
                DCProcessor.postAppLoadStepToDC(65);
                textDes.setText(String.format(mContext.getString(R.string.SoUpdate_Title2), m_nStep + "/" + m_nMaxStep));
                m_nStep++;
                ObbUpdateHelper.getInstance().startUnZip(this);
                break;
            case DownloadDynamicUpdate:
                DCProcessor.postAppLoadStepToDC(70);
                // Without OBB, m_nMaxStep is 1, and the title drops its first four characters
                // instead of filling in a step counter.
                if (m_nMaxStep == 1) {
                    textDes.setText(mContext.getString(R.string.SoUpdate_Title3).substring(4));
                } else {
                    textDes.setText(String.format(mContext.getString(R.string.SoUpdate_Title3), m_nStep + "/" + m_nMaxStep));
                }
                m_llLastSecondDownloadSize = 0;
                // Starts the download only if the resource request has already returned. Otherwise
                // nothing starts here, and checkTryToDynamicUpdate must be called again once that
                // request completes.
                checkTryToDynamicUpdate(2);
                break;
            case Finished:
                startNextProcedure();
                break;
        }
    }


    /**
     * Without OBB the total step count becomes 1, and the screen jumps straight to
     * DownloadDynamicUpdate, which setStep accepts because it comes after NotStart.
     */
    private void startObbUpdate() {
        if (MetaInfo.isObbEnable()) {
            setStep(StepType.DownloadObb);
        } else {
            m_nMaxStep = 1;
            setStep(StepType.DownloadDynamicUpdate);
        }
    }

    /**
     * debugFrom only tags the log lines. The call does nothing unless the current step is
     * DownloadDynamicUpdate and ResourceLocator has flagged its dynamic update request as done.
     */
    public void checkTryToDynamicUpdate(int debugFrom) {
        if (mCurrentStep != StepType.DownloadDynamicUpdate) {
            //在其他步骤 ，忽略
            Log.d(TAG, "checkTryToDynamicUpdate ,but step not in DownloadDynamicUpdate ,debugFrom" + debugFrom);
            return;
        }

        if (!ResourceLocator.getInstance().isHaveRequestDynamicUpdate) {
            Log.d(TAG, "checkTryToDynamicUpdate ,but request not finish ,debugFrom" + debugFrom);
            return;
        }

        startDynamicUpdateReal();


    }

    private void startDynamicUpdateReal() {
        Log.d(TAG, "startDynamicUpdateReal");

        // The skip timer is scheduled only when there is no so update and
        // StartupConfig.getIsSmallApkLv2 is false.
        if (!ResourceLocator.getInstance().isHaveSoUpdate && !StartupConfig.getIsSmallApkLv2()) {
            showSkipUpdateDelay();
        }
        final long startTime = System.nanoTime();

        // With no dynamic update to fetch, and outside small-apk level-2 mode, the step succeeds
        // at once, which moves the screen to Finished.
        if (ResourceLocator.getInstance().isNotHaveDynamicUpdate() && !StartupConfig.getIsSmallApkLv2()) {
            onStepResult(true, StepType.DownloadDynamicUpdate, "notHaveDynamicUpdate");
            return;
        }
        ResourceLocator.getInstance().checkAndDownloadResource(new ResourceDownloadDialog.ResourceDownloadResultCallback() {
            @Override
            public boolean onSuccessBeforeWriteLinkCfg(ResourceLocationConfig config, ResourceLocator.ConfigSettings settings) {
                // Runs before the link config is written; its result goes back to ResourceLocator,
                // and a failed so merge makes it false.
                return mergeSoPatch(config, settings);
            }

            @Override
            public void onSuccess() {
                ResourceLocator.getInstance().isBaseResFull = true;
                onStepResult(true, StepType.DownloadDynamicUpdate, "downloadSucc");

                long curTime = System.nanoTime();
                // Converts the nanoTime difference to seconds; for example, 2500000000 ns is
                // reported as 2.500.
                double seconds = (curTime - startTime) / 1000000000.0;

                Map<String, String> map = new HashMap<>();
                map.put("t0", "" + String.format("%.3f", seconds));
                map.put("t1", ResourceLocator.getInstance().getCurConfigLinkContent());
                DCProcessor.sendDCForJava("Update", "downloadSuccess", map);
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "checkAndDownloadResource onCancel");
                // A cancel counts as success, so startup goes on to Finished without the download.
                onStepResult(true, StepType.DownloadDynamicUpdate, "downloadCancel");
            }

            @Override
            public void onFail(String msg) {
                onStepResult(false, StepType.DownloadDynamicUpdate, "downloadFail:" + msg);
            }
        });
    }


    /**
     * Byte count seen at the previous speed tick. It is reset to 0 when a download step starts, so
     * the first tick measures from zero.
     */
    long m_llLastSecondDownloadSize = 0;
    long m_llDownloadCurSize = 0;
    long m_llDownloadTotalSize = 0;
    String m_strSpeed = "";

    /**
     * 设置进度，速度等信息
     *
     * @param curDownLength
     * @param sumLength
     */
    public void onProcessUpdate(final long curDownLength, final long sumLength) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                m_llDownloadCurSize = curDownLength;
                m_llDownloadTotalSize = sumLength;

                // Scales the done fraction to the bar's maximum, and the percent label reuses that
                // value. For example, 30 of 120 bytes with a maximum of 100 gives a progress of 25
                // and the label 25%.
                double curPercent = (double) curDownLength / sumLength;
                double curlength = mProgress.getMax() * curPercent;

                mProgress.setProgress((int) curlength);
                String percentText = ((int) curlength) + "%";
                textPercent.setText(percentText);

                // Size text appears only during download steps; in any other step both the size
                // and speed texts are blanked.
                if (StepType.DownloadObb == mCurrentStep || StepType.DownloadDynamicUpdate == mCurrentStep) {
                    String text = String.format("%.1fM/%.1fM", curDownLength / MbSize, sumLength / MbSize);
                    textSize.setText(text);
                } else {
                    textSize.setText("");
                    textSpeed.setText("");
                }
            }
        });
    }

    /**
     * Runs on the handler thread each timer tick and does nothing until some progress has been
     * reported. A negative difference is clamped to 0. This happens when unzip progress starts
     * below the last download count, because UnzipObb does not reset the previous value.
     */
    private void processUpdate() {
        if (m_llDownloadCurSize <= 0) {
            return;
        }
        long llDiffSize = m_llDownloadCurSize - m_llLastSecondDownloadSize;
        llDiffSize = 0 <= llDiffSize ? llDiffSize : 0;
        // The difference covers one 500 ms timer tick, so it is doubled. For example, 524288 bytes
        // between ticks shows "1.0M/s".
        m_strSpeed = String.format("%.1fM/s", llDiffSize * 2 / MbSize);
        m_llLastSecondDownloadSize = m_llDownloadCurSize;
        if (StepType.DownloadObb == mCurrentStep || StepType.DownloadDynamicUpdate == mCurrentStep) {
            textSpeed.setText(m_strSpeed);
        } else {
            textSpeed.setText("");
        }
    }

    /**
     * Reports every result. On success, the given type, not mCurrentStep, picks the next step, and
     * setStep ignores it if the screen has already moved past. A failure only writes the step and
     * message into textDes; nothing here retries it.
     */
    public void onStepResult(boolean isSucc, StepType type, String msg) {
        Map<String, String> map = new HashMap<>();
        map.put("t0", type.toString());
        map.put("t1", "" + isSucc);
        map.put("t2", "msg_" + msg);
        DCProcessor.sendDCForJava("Update", "onStepResult", map);
        if (isSucc) {
            switch (type) {
                case DownloadObb:
                    setStep(StepType.UnzipObb);
                    break;
                case UnzipObb:
                    setStep(StepType.DownloadDynamicUpdate);
                    break;
                case DownloadDynamicUpdate:
                    setStep(StepType.Finished);
                    break;
            }
        } else {
            textDes.setText("error ,step:" + type + ",msg:" + msg);
            Log.e(TAG, "onStepResult fail type:" + type + ",msg:" + msg);
        }
    }


    /**
     * Forces the progress display to 100%. When the response so MD5 is the string none, it returns
     * true without merging. Otherwise it cancels the skip timer and hides the button before
     * merging, and any exception from the merge returns false.
     */
    private boolean mergeSoPatch(ResourceLocationConfig config, ResourceLocator.ConfigSettings settings) {
        onProcessUpdate(100, 100);
        if (ResourceLocator.getInstance().response_soMd5.equals("none")) {
            return true;
        }
        if (skipTimer != null) {
            skipTimer.cancel();
            btnSkip.setVisibility(View.INVISIBLE);
        }
        DCProcessor.postAppLoadStepToDC(75);
        try {
            ResourceLocator.getInstance().mergeSo(ResourceLocator.getInstance().response_soMd5, config, settings);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    private void startNextProcedure() {
        Log.d(TAG, "startNextProcedure");
        mContext.toApplicationActivity();
    }

    Button btnSkip = null;
    Timer skipTimer = null;

    private void initView() {
        mProgress = (ProgressBar) mContext.findViewById(R.id.progressBar1);
        textDes = (TextView) mContext.findViewById(R.id.txtDes);
        textPercent = (TextView) mContext.findViewById(R.id.txtPercent);
        textSize = (TextView) mContext.findViewById(R.id.txtSize);
        textSpeed = (TextView) mContext.findViewById(R.id.txtSpeed);
        btnSkip = (Button) mContext.findViewById(R.id.btnSkip);
        // Skip stops ResourceDownloader and jumps to Finished. Because setStep refuses repeats, a
        // later download callback cannot start the next procedure a second time.
        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "btn Skip click");
                DCProcessor.sendDCForJava("Update", "skipButtonClick", null);
                btnSkip.setVisibility(View.INVISIBLE);
                ResourceDownloader.exit();
                setStep(StepType.Finished);
            }
        });
    }

    /**
     * Shows the skip button 10 seconds later through mHandler, so the view change happens on the
     * handler thread; mergeSoPatch cancels this timer when a so merge begins.
     */
    private void showSkipUpdateDelay() {
        skipTimer = new Timer();
        skipTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.post(new Runnable() {
                    public void run() {
                        btnSkip.setVisibility(View.VISIBLE);
                    }
                });
            }
        }, 10 * 1000);
    }

    //dynamicupdate
    int m_nMaxStep = 3;
    /**
     * m_nMaxStep is the total shown in the titles: 3 with OBB, reset to 1 without. m_nStep is the
     * 1-based number of the next step title.
     */
    int m_nStep = 1;

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        // Stops the speed timer, so no further processUpdate runs are posted after the view ends.
        timer.cancel();
        _instance = null;
    }

    /**
     * Always consumes the back press and shows a dialog that cannot be dismissed by touch or back.
     * OK ends the process with System.exit(0), and Cancel only closes the dialog.
     */
    @Override
    public boolean onBackPressed() {
        Log.d(TAG, "onBackPressed");
        AlertDialog alertDialog = new AlertDialog.Builder(mContext, R.style.HEAlertDialogTransparentWindow).create();
        alertDialog.show();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        Window window = alertDialog.getWindow();
        if (window != null) {
            window.setContentView(R.layout.ap_common_dialog);
            window.setGravity(Gravity.CENTER);
            TextView lblContent = (TextView) window.findViewById(R.id.lblContent);
            Button btnCancel = (Button) window.findViewById(R.id.btnCancel);
            Button btnOk = (Button) window.findViewById(R.id.btnOk);
            String message = mContext.getString(R.string.quit_confirm_txt);

            lblContent.setText(message);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertDialog.cancel();
                }
            });
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    System.exit(0);
                }
            });
        }
        return true;
    }

    /**
     * Each ObbUpdateHelper callback maps to a shared handler: progress goes to onProcessUpdate,
     * and results go to onStepResult tagged with the matching step.
     */
    @Override
    public void onObbDownloadProgress(long curDownLength, long sumLength) {
        onProcessUpdate(curDownLength, sumLength);
    }

    @Override
    public void onObbDownloadResult(boolean isSucc, String msg) {
        onStepResult(isSucc, StepType.DownloadObb, msg);
    }

    @Override
    public void onObbUnzipProgress(long curProgress, long sumLength) {
        onProcessUpdate(curProgress, sumLength);
    }

    @Override
    public void onObbUnzipResult(boolean isSucc, String msg) {
        onStepResult(isSucc, StepType.UnzipObb, msg);
    }
}
