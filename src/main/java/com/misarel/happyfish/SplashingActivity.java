/*
 * Drives the launch screen through a chain of steps, each started by the previous step's callback:
 * an optional stage-environment check, a StartupConfig update and proxy setup, the splash UI and
 * scheme handling, the policy dialogs, a free-space check, runtime init, an asset move, an
 * optional resource check, and ResourceLocator startup. Slow work runs on its own threads or an
 * AsyncTask and hands control back to the UI thread before the next step. A dynamic-update request
 * starts early in the background. Its completion flag is shared with startResLoc, so whichever
 * side finishes last handles the result, and it is handled only once.
 */
package com.misarel.happyfish;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.misarel.android.Callbacks;
import com.misarel.android.MainActivityHolder;
import com.misarel.happyfish.Debug.DebugController;
import com.misarel.happyfish.Debug.FtpServerController;
import com.misarel.happyfish.config.StartupConfig;
import com.misarel.happyfish.faq.FaqSdkController;
import com.misarel.happyfish.jira.BuglyManager;
import com.misarel.happyfish.jira.MainApplicationWrapper;
import com.misarel.happyfish.obbUpdate.ObbUpdateHelper;
import com.misarel.happyfish.permission.AccountPrivacyMgr;
import com.misarel.happyfish.permission.PrivacyHelper;
import com.misarel.happyfish.permission.SplashPermissionManager;
import com.misarel.happyfish.scheme.SchemeMgr;
import com.misarel.poseidon.ApkAssetManager;
import com.misarel.poseidon.DCProcessor;
import com.misarel.poseidon.FileUtils;
import com.misarel.poseidon.MetaInfo;
import com.misarel.poseidon.PerformanceLogger;
import com.misarel.poseidon.ResourceLocator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

// 开屏界面 (Splashing Activity)
// 打开应用时显示出来的第一个界面
public class SplashingActivity extends ActivityViewBase {

    private static final String TAG = "SplashingActivity";
	private MainActivity mContext =  null;
	/**
	 * Set by checkHasFreeSize when 1024 bytes or fewer are free; it stops onPrivacyAgreed from
	 * going on and lets the back key finish the activity.
	 */
	private boolean mIsNoSpace = false;
	
	/**
	 * Created with no Looper argument, so it binds to the looper of the thread that constructs
	 * this view; used for the env-check kick-off and the 3-second logo hide.
	 */
	Handler mHandler = new Handler();

	/**
	 * Stays 0 unless a policy dialog is shown, in which case onPrivacyAgreed reports a dialog wait
	 * of 0.
	 */
	private long mPrivacyDialogShowTime = 0L;
	/**
	 * Set just before task.execute so doInBackground can log how long the task waited in the
	 * executor queue.
	 */
	private long mReslocTaskSubmitTime = 0L;
	// 动态更新相关（后台请求早于 resLoc 面板打开）
	private volatile boolean dynamicUpdateRequestFinished = false;
	/**
	 * Guards handleDynamicUpdateResult so the result is acted on once, even if both the request
	 * callback and startResLoc reach it.
	 */
	private boolean dynamicUpdateResultHandlingStarted = false;
	/**
	 * Set only when startResLoc gets past the OBB check; until then the request callback just
	 * records completion and leaves handling to startResLoc.
	 */
	private boolean resLocStarted = false;
	/**
	 * Handler and flag captured by startResLoc so that a request finishing later can call
	 * handleDynamicUpdateResult with the same values.
	 */
	private Handler dynamicUpdateHandler;
	private boolean dynamicUpdateIsSmallApkLv2;

	public SplashingActivity(MainActivity context) {
		super(context);
		mContext = context;
	}

	/**
	 * Sets the layout, then posts the environment check to mHandler, so the check runs after
	 * onCreate returns rather than inside it.
	 */
	@Override
	public void onCreate() {
		final long onCreateStartTime = System.currentTimeMillis();
		Log.d(TAG, "onCreate");
		mContext.setContentView(R.layout.splashing);
		long setContentViewTime = System.currentTimeMillis();
		DCProcessor.postAppLoadStepToDC(17);
		mHandler.post(new Runnable() {
            @Override
            public void run() {
                long envCheckStartTime = System.currentTimeMillis();
                startStageEnvCheck();
                long envCheckAfterStartTime = System.currentTimeMillis();
                PerformanceLogger.logPerf(
                    "SplashingActivity.envCheck total=" + (envCheckAfterStartTime - envCheckStartTime) +
                    "ms sinceOnCreate=" + (envCheckAfterStartTime - onCreateStartTime) +
                    "ms thread=" + Thread.currentThread().getName());
            }
        });
		PerformanceLogger.logPerf(
			"SplashingActivity.onCreate total=" + (setContentViewTime - onCreateStartTime) +
			"ms setContentView=" + (setContentViewTime - onCreateStartTime) +
			"ms thread=" + Thread.currentThread().getName());
	}
	/**
	 * Free bytes in the internal files directory are available blocks times block size; for
	 * example, 200 blocks of 4096 bytes give 819200. At 1024 bytes or less it sets mIsNoSpace and
	 * shows a long toast but does not stop the flow itself, because the caller checks the flag.
	 */
	private void checkHasFreeSize(){
		File dir = mContext.getFilesDir();
		StatFs stats = new StatFs(dir.getPath());
		long blockSize = stats.getBlockSizeLong();
		// 可用block数 * block大小
		long availableSize = stats.getAvailableBlocksLong() * blockSize;
		Log.d(TAG, "可用空间: " + availableSize + " 字节");
		if(availableSize <= 1024){
			mIsNoSpace = true;
			Toast.makeText(mContext,mContext.getString(R.string.app_no_enough_space), Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Always reports the key as consumed, so back does nothing during splash except finish the
	 * activity after the free-space check failed.
	 */
	@Override
	public boolean onBackPressed() {
		if(mIsNoSpace){
			mContext.finish();
		}
		return true;
	}

	/**
	 * Results go only to the SplashPermissionManager singleton; nothing else in this class reacts
	 * to them.
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode, String permissions[], int[] grantResults) {
		Log.d(TAG, "onRequestPermissionsResult start");
		SplashPermissionManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);

	}

	/**
	 * Hidden views use INVISIBLE rather than GONE, so they keep their layout space.
	 */
	public void showSplashView() {

		// 平台 logo
		final ImageView platformLogo = (ImageView) mContext.findViewById(R.id.platformLogoView);
		if(isHavePlatformLogo() && !StartupConfig.isSDKBaiDuEnabled())
			platformLogo.setVisibility(View.VISIBLE);
		else
			platformLogo.setVisibility(View.INVISIBLE);

		// cn
		TextView game_declaration = (TextView)mContext.findViewById(R.id.textGameDeclaration);
		TextView publish_declaration = (TextView)mContext.findViewById(R.id.textPublishDeclaration);
		if(ApplicationActivity.isUseCnLanguange()){
			game_declaration.setVisibility(View.VISIBLE);
			publish_declaration.setVisibility(View.VISIBLE);
		}else{
			game_declaration.setVisibility(View.INVISIBLE);
			publish_declaration.setVisibility(View.INVISIBLE);
		}


		// logo
		ImageView imageView = (ImageView) mContext.findViewById(R.id.imageView1);
		if (ApplicationActivity.isUseCnLanguange()) {
			imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.logo_cn));
		} else if (MetaInfo.getLanguage().contains("zh") && MetaInfo.getCountry().contains("CN")) {
			imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.logo_cn));
		} else if (MetaInfo.getLanguage().contains("zh") && MetaInfo.getCountry().contains("TW")) {
			imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.logo_tw));
		} else {
			imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.logo_en));
		}

		// 百度以外的平台 logo 3 秒后隐藏
		if(!StartupConfig.isSDKBaiDuEnabled()){
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(isHavePlatformLogo())
						platformLogo.setVisibility(View.INVISIBLE);
				}
			}, 3000);
		}

	}


	/**
	 * 判断是否有平台的logo
     */
	private boolean isHavePlatformLogo(){
		// True when any one of the listed StartupConfig SDK flags is on; the flags are re-read on
		// every call.
		boolean isHavePlatformLogo = false;
		if(StartupConfig.isKakaoEnabled()
				||StartupConfig.isSDK360Enabled()
				||StartupConfig.isSDKBaiDuEnabled()
				||StartupConfig.isSDKUCEnabled()
				||StartupConfig.isSDKWanDouJiaEnabled()
				||StartupConfig.isSDKEGameEnabled()
				||StartupConfig.isSDKBeetalkEnabled()
				||StartupConfig.isSDK91Enabled()
				||StartupConfig.isSDKAZEnabled())
			isHavePlatformLogo = true;
		else
			isHavePlatformLogo = false;
		return isHavePlatformLogo;
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	/**
	 * PrivacyHelper shows the queued dialogs and reports the outcome through callback.
	 */
	private void checkShowPolicyDialog(List<PrivacyHelper.PrivacyDialogType> dialogQueue,final Callbacks.CallbackBool callback) {
		PrivacyHelper.checkShowPolicyDialogs(mContext,dialogQueue, callback);
	}
	/**
	 * 检查预发布环境
	 */
	private void startStageEnvCheck(){
		// Detection runs only when the string form of the launch extras' key list contains
		// HE_Test_, so any key holding that substring triggers it. DebugController's result is
		// moved back to the UI thread before onStageEnvCheckEnd runs. With no such key, the chain
		// goes on as a success.
		Intent intent = MainApplicationWrapper.getStartIntent();
		if (intent != null && null !=intent.getExtras() && new ArrayList<>(intent.getExtras().keySet()).toString().contains("HE_Test_")){
			Log.d(TAG, "detectStageEnv");
			DebugController.detectStageEnv(new Callbacks.CallbackBool() {
				@Override
				public void onEnd(final boolean succ) {
					MainActivityHolder.ACTIVITY.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onStageEnvCheckEnd(succ);
						}
					});

				}
			});
		}else{
			onStageEnvCheckEnd(true);
		}
	}
	/**
	 * Every branch ends in startCheckPrivacy. Only a successful check with launch extras first
	 * applies them to StartupConfig, may start the FTP server, and waits for checkAndSetProxy's
	 * callback.
	 */
	private void onStageEnvCheckEnd(boolean succ){
		long onStageEnvCheckStart = System.currentTimeMillis();
		if (succ){
			Intent intent = MainApplicationWrapper.getStartIntent();
			if(intent != null && null!=intent.getExtras()){
				Bundle bundle = intent.getExtras();
				//update startupconfig
				StartupConfig.update(bundle);
				long updateConfigTime = System.currentTimeMillis();

				// Any game-feature launch string other than empty starts the FTP server before the
				// proxy step.
				boolean hasGameFeature = !"".equals(StartupConfig.getGameFeatureLaunchStr());

				if(hasGameFeature){
                    String ftpResult = FtpServerController.s_startFtp();
                    Log.d(TAG, ftpResult);
                }
				// 设置临时网络代理
				DebugController.checkAndSetProxy(mContext, bundle, new Callbacks.CallbackSimple() {
					@Override
					public void onEnd() {
						startCheckPrivacy();
					}
				});
				PerformanceLogger.logPerf(
					"onStageEnvCheckEnd withExtras=true startupConfigUpdate=" +
					(updateConfigTime - onStageEnvCheckStart) +
					"ms hasGameFeature=" + hasGameFeature +
					" thread=" + Thread.currentThread().getName());

			}else{
				PerformanceLogger.logPerf(
					"onStageEnvCheckEnd withExtras=false" +
					" checkSucc=" + succ +
					" thread=" + Thread.currentThread().getName());
				startCheckPrivacy();
			}
		}else{
			PerformanceLogger.logPerf(
				"onStageEnvCheckEnd withExtras=false" +
				" checkSucc=" + succ +
				" thread=" + Thread.currentThread().getName());
			startCheckPrivacy();
		}
	}
	/**
	 * 检查协议
	 */
	private void startCheckPrivacy(){
		// The splash is shown before any dialog so it stays visible behind the policy dialogs.
		long checkPrivacyStart = System.currentTimeMillis();
		// show splash UI（开屏画面和政策弹窗并行显示）
		showSplashView();
		long showSplashViewTime = System.currentTimeMillis();

		// scheme
		Intent intent = MainApplicationWrapper.getStartIntent();
		if (intent != null) {
			Uri uri = intent.getData();
			if (uri != null) {
				// A channel=sms query parameter sends one extra Scheme/Load DC event; the intent,
				// possibly null, is then passed to SchemeMgr and FaqSdkController either way.
				String channel = uri.getQueryParameter("channel");
				if (null != channel && channel.equals("sms")) {
					DCProcessor.sendDCForJava("Scheme", "Load", null);
				}
			}
		}
		SchemeMgr.getInstance().onIntentActivityCreate(mContext, intent);
		FaqSdkController.initScheme(intent);
		long schemeInitTime = System.currentTimeMillis();

        boolean isShowAccountPolicy = StartupConfig.isShowAccountPolicy();
        boolean isAgreePolicy = AccountPrivacyMgr.getInstance().isAgreePolicy();
        boolean isPolicyUpgrade = AccountPrivacyMgr.getInstance().isPolicyUpgrade();
        long privacyStateReadTime = System.currentTimeMillis();
        Log.d(TAG, "startCheckPrivacy isShowAccountPolicy:" + isShowAccountPolicy
                + ",isAgreePolicy:" + isAgreePolicy
                + ",isPolicyUpgrage:" + isPolicyUpgrade);
        // 需要显示协议，且未同意或协议有升级时弹窗
        boolean isShowPolicy = isShowAccountPolicy && (!isAgreePolicy || isPolicyUpgrade);
        DCProcessor.postAppLoadStepToDC(20);
        PerformanceLogger.logPerf(
			"startCheckPrivacy total=" + (privacyStateReadTime - checkPrivacyStart) +
			"ms showSplashView=" + (showSplashViewTime - checkPrivacyStart) +
			"ms schemeAndFaq=" + (schemeInitTime - showSplashViewTime) +
			"ms privacyStateRead=" + (privacyStateReadTime - schemeInitTime) +
			" needAgreePolicy=" + isShowPolicy +
			" thread=" + Thread.currentThread().getName());

		if(isShowPolicy) {
			List<PrivacyHelper.PrivacyDialogType> dialogQueue = new ArrayList<PrivacyHelper.PrivacyDialogType>();
			// Only one dialog is queued, and an upgrade takes precedence: a user who never agreed
			// but has an upgrade pending sees only the Upgrade dialog.
			if (isPolicyUpgrade) {
				dialogQueue.add(PrivacyHelper.PrivacyDialogType.Upgrade);
			} else if (!isAgreePolicy) {
				dialogQueue.add(PrivacyHelper.PrivacyDialogType.Normal);
			}

			mPrivacyDialogShowTime = System.currentTimeMillis();
			// Declining quits the app through MainApplicationWrapper; only acceptance continues
			// the chain.
			checkShowPolicyDialog(dialogQueue, new Callbacks.CallbackBool() {
				@Override
				public void onEnd(boolean succ) {
					if (succ) {
						onPrivacyAgreed();
					} else {
						MainApplicationWrapper.quit();
					}
				}
			});
		} else {
			onPrivacyAgreed();
		}
	}

/**
	 * 已同意隐私协议后的流程
	 */
	private void onPrivacyAgreed(){
		// The wait counts from the dialog being shown to this point. Low space ends the chain here
		// for good, and the user can only leave with back.
		long onPrivacyAgreedStart = System.currentTimeMillis();
		long privacyWaitCost = mPrivacyDialogShowTime > 0 ?
			(onPrivacyAgreedStart - mPrivacyDialogShowTime) : 0;
		checkHasFreeSize();
		long freeSizeCheckTime = System.currentTimeMillis();
		if(mIsNoSpace){
			return;
		}
		// Runs only after consent and after the space check, before permission handling and
		// runtime init.
		BuglyManager.initBugly(MainApplicationWrapper.context);
		long buglyInitTime = System.currentTimeMillis();
		PerformanceLogger.logPerf(
			"onPrivacyAgreed privacyDialogWait=" + privacyWaitCost +
			"ms checkHasFreeSize=" + (freeSizeCheckTime - onPrivacyAgreedStart) +
			"ms initBugly=" + (buglyInitTime - freeSizeCheckTime) +
			" thread=" + Thread.currentThread().getName());

		// permission check
		startCheckPermission();
	}


	/**
	 * 检查权限，并开始游戏初始化与加载
 	*/
	private void startCheckPermission(){

		// Every branch leads to onCheckPermissionEnd, so no permission is requested at this step.
		DCProcessor.postAppLoadStepToDC(25);
		if (StartupConfig.isShowUserAgreement()){
			onCheckPermissionEnd();
		}else if(StartupConfig.isMLHuaweiPayEnabled()){
			onCheckPermissionEnd();
		}else if(StartupConfig.isSDKOppoEnabled()){
			onCheckPermissionEnd();
		}else {
			onCheckPermissionEnd();
		}
	}

	/**
	 * 检查权限之后的流程
	 */
	private void onCheckPermissionEnd(){
		// The external-storage choice is written only when no flag exists yet, from whether
		// storage permission is held. MetaInfo is then reset before the post-consent init and the
		// splash-time runtime creation.
		long onCheckPermissionStart = System.currentTimeMillis();
		Log.d(TAG, "onCheckPermissionEnd");
		DCProcessor.postAppLoadStepToDC(35);

		if(!MetaInfo.hasExternalStorageFlag(mContext)){
			MetaInfo.setUseExternalStorage(mContext
					,SplashPermissionManager.getInstance().hasStoragePermission());
		}
		MetaInfo.resetMetaInfo(MainApplicationWrapper.context);
		long resetMetaFinished = System.currentTimeMillis();
		MainApplicationWrapper.initAfterAgreePolicy();
		long afterAgreeFinished = System.currentTimeMillis();
		DCProcessor.postAppLoadStepToDC(40);
		AppActivityManager.getInstance().onCreateWhenSplashing(mContext);
		long initialRuntimeFinished = System.currentTimeMillis();
		PerformanceLogger.logPerf(
			"onCheckPermissionEnd total=" + (initialRuntimeFinished - onCheckPermissionStart) +
			"ms resetMetaInfo=" + (resetMetaFinished - onCheckPermissionStart) +
			"ms initAfterAgreePolicy=" + (afterAgreeFinished - resetMetaFinished) +
			"ms onCreateWhenSplashing=" + (initialRuntimeFinished - afterAgreeFinished) +
			" thread=" + Thread.currentThread().getName());

		// Resource startup waits until any asset move has finished.
		checkTransRes110000(new Callbacks.CallbackSimple() {
			@Override
			public void onEnd() {
				startResLocStartup();
			}
		});
	}


	/**
	 * 把外部存储中的assets内容转移到内部存储中
	 */
	private void checkTransRes110000(final Callbacks.CallbackSimple onEndCb){
		// Moves <external files dir>/assets to <files dir>/assets on a separate thread, then calls
		// onEndCb on the UI thread. It skips synchronously, calling onEndCb on the caller's
		// thread, when both paths are equal or the source is missing.
		final String srcDir = MetaInfo.getExternalFilesDir()+"/assets";
		final String dstDir = MetaInfo.getFilesDir()+"/assets";
		final long transStartTime = System.currentTimeMillis();

		Log.d(TAG,"checkTransRes110000 srcDir:" + srcDir);
		Log.d(TAG,"checkTransRes110000 dstDir:" + dstDir);

		if(srcDir.equals(dstDir)){
			PerformanceLogger.logPerf("checkTransRes110000 skip=sameDir");
			onEndCb.onEnd();
			return;
		}
		if(!FileUtils.fileExists(srcDir)){
			PerformanceLogger.logPerf("checkTransRes110000 skip=srcNotExist cost=" +
				(System.currentTimeMillis() - transStartTime) + "ms");
			onEndCb.onEnd();
			return;
		}
		Log.d(TAG,"checkTransRes110000 start");
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// A failed move is only printed; onEndCb still runs, so startup goes on with
				// whatever was moved.
				try {
					FileUtils.moveDir(srcDir,dstDir);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Log.d(TAG,"checkTransRes110000 end");
				long transEndTime = System.currentTimeMillis();
				PerformanceLogger.logPerf(
					"checkTransRes110000 moveDir=" + (transEndTime - transStartTime) +
					"ms thread=" + Thread.currentThread().getName());
				mContext.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onEndCb.onEnd();
					}
				});
			}
		});
		// Non-daemon, so a running move does not by itself let the JVM exit.
		thread.setDaemon(false);
		thread.start();
	}


	/**
	 * 异步启动ResourceLocator
	 */
	private void startResLocStartup(){
		// Chains three steps: ReslocStartupTask prepares ResourceLocator off the UI thread and
		// calls startup on it, then checkAllResCorrect runs, then startResLoc.
		DCProcessor.postAppLoadStepToDC(45);

		//用于 resLoc 打开后继续调用的
		final Callbacks.CallbackSimple cb = new Callbacks.CallbackSimple() {
			@Override
			public void onEnd() {
				startResLoc();
			}
		};
		//用于检查预打包资源是否正确
		AsyncTask<Void, Void, ResourceLocator> task = new ReslocStartupTask(new Callbacks.CallbackSimple() {
			@Override
			public void onEnd() {
				checkAllResCorrect(cb);
			}
		});
		mReslocTaskSubmitTime = System.currentTimeMillis();
		task.execute();
	}

	/**
	 * 检查预打包资源是否OK
	 */
	private void checkAllResCorrect(final Callbacks.CallbackSimple onEndCb){
		// The full check runs only when either mark file exists. Both files are deleted before
		// checking, so each mark triggers at most one check.
		final String errorMarkPath = MetaInfo.getFilesDir() + "/error_assets_mark_file";
		final String checkMarkPath = MetaInfo.getFilesDir() + "/check_assets_mark_file";

		boolean needCheck = false;

		//存在错误标记文件时需要检查
		if(FileUtils.fileExists(errorMarkPath)){
			FileUtils.delete(errorMarkPath);
			needCheck = true;
		}
		//存在检查标记文件时需要检查
		if(FileUtils.fileExists(checkMarkPath)){
			FileUtils.delete(checkMarkPath);
			needCheck = true;
		}

		if(!needCheck){
			Log.d(TAG,"checkAllResCorrect no need");
			onEndCb.onEnd();
			return;
		}
		// While the check runs, the tip text takes the place of the two declaration texts;
		// afterwards it shows the message ResourceLocator returns.
		final TextView tipTextView = (TextView)mContext.findViewById(R.id.textView_res_check);
		tipTextView.setVisibility(View.VISIBLE);
		final View gameDeclaration = mContext.findViewById(R.id.textGameDeclaration);
		gameDeclaration.setVisibility(View.INVISIBLE);
		final View publishDeclaration = mContext.findViewById(R.id.textPublishDeclaration);
		publishDeclaration.setVisibility(View.INVISIBLE);

		Log.d(TAG,"checkAllResCorrect start");
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The check runs off the UI thread; the text update and callback go back to the UI
				// thread, since views may only be touched there.
				final String tipMsg = ResourceLocator.getInstance().checkAllResCorrect();
				Log.d(TAG,"checkAllResCorrect end");
				mContext.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						tipTextView.setText(tipMsg);
						onEndCb.onEnd();
					}
				});
			}
		});
		thread.setDaemon(false);
		thread.start();
	}


	/**
	 * doInBackground gets ResourceLocator and starts its dynamic-update request while
	 * ApkAssetManager initialises on a second thread. onPostExecute then calls startup on the UI
	 * thread and runs finishCb.
	 */
	class ReslocStartupTask extends AsyncTask<Void, Void, ResourceLocator> {

		private Callbacks.CallbackSimple finishCb = null;
		public ReslocStartupTask(Callbacks.CallbackSimple finishCb) {
			this.finishCb = finishCb;
		}

		@Override
		protected ResourceLocator doInBackground(Void... params) {
			Log.d(TAG, "ReslocStartupTask doInBackground");
			PerformanceLogger.logPerf(
				"ReslocStartupTask queueWait=" +
				(System.currentTimeMillis() - mReslocTaskSubmitTime) +
				"ms thread=" + Thread.currentThread().getName());
			// 并行初始化 ApkAssetManager，与资源定位初始化同时进行
			final CountDownLatch apkAssetDone = new CountDownLatch(1);
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						ApkAssetManager.getInstance().init(MainActivityHolder.ACTIVITY);
					} finally {
						apkAssetDone.countDown();
					}
				}
			}, "ApkAssetInit").start();

			// A ResourceLocator error is held rather than thrown at once, so the task still waits
			// for ApkAssetManager init before rethrowing it.
			RuntimeException resLocError = null;
			ResourceLocator result = null;
			try {
				result = ResourceLocator.getInstance();
				// The callback sets the finished flag and handles the result itself only if
				// startResLoc has already run; otherwise startResLoc picks up the flag.
				result.checkDynamicUpdate(new Callbacks.CallbackSimple() {
					@Override
					public void onEnd() {
						dynamicUpdateRequestFinished = true;
						Log.d(TAG, "early dynamic update request finished");
						if (resLocStarted) {
							handleDynamicUpdateResult(dynamicUpdateHandler, dynamicUpdateIsSmallApkLv2);
						}
					}
				});
			} catch (RuntimeException e) {
				resLocError = e;
			}

			// 等待 apk_asset 初始化完成
			try {
				// An interrupt restores the thread's interrupt status and fails the task with a
				// RuntimeException.
				apkAssetDone.await();
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
				throw new RuntimeException(ie);
			}

			if (resLocError != null) {
				throw resLocError;
			}
			return result;
		}
		@Override
		protected void onPostExecute(final ResourceLocator result) {
			result.startup();
			super.onPostExecute(result);
			if(null != finishCb){
				finishCb.onEnd();
			}
		}

	}
	/**
	 * An OBB that is enabled but not full goes straight to DynamicUpdateActivity and leaves
	 * resLocStarted false. Otherwise it records the handler and flag, then handles the update
	 * result now if the request has already finished. If not, it waits 2000 ms and then goes to
	 * DynamicUpdateActivity.
	 */
	private void startResLoc() {
		Log.d(TAG, "startResLoc");
		DCProcessor.postAppLoadStepToDC(50);

		// handleDynamicUpdateResult clears this handler's pending callbacks, so the 2000 ms
		// timeout cannot fire after the result has been handled.
		final Handler handler = new Handler();
		final boolean isSmallApkLv2 = StartupConfig.getIsSmallApkLv2();

		if(MetaInfo.isObbEnable() && !ObbUpdateHelper.getInstance().checkObbIsFull()) {
			Log.d(TAG, "obb not full ,toDynamicUpdateActivity");
			this.toDynamicUpdateActivity();
			return;
		}

		resLocStarted = true;
		dynamicUpdateHandler = handler;
		dynamicUpdateIsSmallApkLv2 = isSmallApkLv2;

		if(dynamicUpdateRequestFinished) {
			handleDynamicUpdateResult(handler, isSmallApkLv2);
		} else {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// 再次检查，可能 resLoc 阻塞期间后台请求已完成
					if (dynamicUpdateRequestFinished) {
						handleDynamicUpdateResult(handler, isSmallApkLv2);
					} else {
						Log.d(TAG, "url over 2s ,toDynamicUpdateActivity");
						toDynamicUpdateActivity();
					}
				}
			}, 2000);
		}
	}

	/**
	 * Only the first call does anything. It cancels the timeout. If a DynamicUpdateActivity
	 * instance already exists, it calls checkTryToDynamicUpdate on it. Otherwise, when
	 * isSmallApkLv2 is set, it always goes to DynamicUpdateActivity. In all other cases it goes to
	 * the application view only when ResourceLocator reports no dynamic update.
	 */
	private void handleDynamicUpdateResult(Handler handler, final boolean isSmallApkLv2) {
		if (dynamicUpdateResultHandlingStarted) {
			return;
		}
		dynamicUpdateResultHandlingStarted = true;
		handler.removeCallbacksAndMessages(null);
		Log.d(TAG, "handleDynamicUpdateResult");
		DynamicUpdateActivity activity = DynamicUpdateActivity.getInstance();
		if (activity != null) {
			activity.checkTryToDynamicUpdate(1);
		} else {
			if(isSmallApkLv2) {
				toDynamicUpdateActivity();
				return;
			}
			if (ResourceLocator.getInstance().isNotHaveDynamicUpdate()) {
				mContext.toApplicationActivity();
			} else {
				toDynamicUpdateActivity();
			}
		}
	}

	/**
	 * Switches the main activity's content to DynamicUpdateActivity via SwitchToView.
	 */
	private void toDynamicUpdateActivity() {
		Log.d(TAG, "toDynamicUpdateActivity");
		this.mContext.SwitchToView(DynamicUpdateActivity.class);
	}
}
