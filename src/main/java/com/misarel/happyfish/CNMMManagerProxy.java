/*
 * Lazily created singleton that forwards ICNMMManager calls to a billing controller, which it
 * obtains by reflection only when the stored pay type selects it. The constructor first resolves
 * the pay type, from a resource flag or from a file in the app's files directory. If that type is
 * 0, it calls the controller's static getInstance. Each forwarding method returns silently while
 * no controller is held, and clean drops the controller. initSlow forwards the activity saved by
 * init, not its own argument.
 */
package com.misarel.happyfish;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.misarel.poseidon.FileUtils;

public class CNMMManagerProxy implements ICNMMManager {

	private static CNMMManagerProxy instance = null;
	
	private ICNMMManager inner = null;
	private Activity mActivity = null;
	private boolean attachBaseContextCalled = false;
	private int MMPayType = 0;
	
	/**
	 * If the reflective lookup throws, the exception is printed and inner stays null, so every
	 * forwarding call becomes a no-op.
	 */
	private CNMMManagerProxy(Context context)
	{
		initMMPayType( context );
		if( isCMMMOpen() ) {
			try {
				inner = (ICNMMManager)Class.forName("com.misarel.happyfish.payment.MobileBillingController").getMethod("getInstance").invoke(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Not synchronized, and the context is used only on the first call; later calls, including
	 * tryInitSlow's null, reuse the first instance.
	 */
	public static CNMMManagerProxy getInstance(Context context)
	{
		if( null == instance ) {
			instance = new CNMMManagerProxy( context );
		}
		return instance;
	}
	
	public void clean()
	{
		this.inner = null;
	}

	@Override
	public void init(Activity activity) {
		if( null == this.inner ) {
			return;
		}
		this.mActivity = activity;
		this.inner.init(activity);
	}
	
	@Override
	public void initSlow(Activity activity) {
		if( null == this.inner ) {
			return;
		}
		// The activity passed here is ignored, so init must run first or null is forwarded.
		this.inner.initSlow(this.mActivity);
	}

	@Override
	public void attachBaseContext(Application app) {
		// Only the first call gets past this guard, even when inner was null at that time.
		if( this.attachBaseContextCalled ) {
			return;
		}
		this.attachBaseContextCalled = true;
		Log.d( "CNMMManagerProxy", "CNMMManagerProxy attachBaseContext() 123 "+app.toString()+","+(this.inner==null?"null":this.inner.toString()) );
		if( null == this.inner ) {
			return;
		}
		this.inner.attachBaseContext(app);
	}
	
	public void initMMPayType( Context context )
	{
		if( null == context ) {
			Log.e( "CNMMManagerProxy", "initMMPayType(),Context is null!" );
			return;
		}
		
		Resources res = context.getResources();
		// A true resource flag forces type 0 and skips the file. Otherwise, a file holding "1"
		// sets type 1. A missing, unreadable or non-numeric file, or one holding -1, keeps the
		// current value, which starts at 0.
		if( res.getBoolean(R.bool.SDKCMMMEnabled) ) {
			this.MMPayType = 0;
			return;
		}
		
		String path = context.getFilesDir().getAbsolutePath() + "/MMPayType.dat";
		Log.d("CNMMManagerProxy", "initMMPayType(),path=" + path );
		
		int read_MMPayType = -1;
		if( FileUtils.fileExists(path)) {
			try {
				String read = FileUtils.readFileToString(path);
				Log.d( "CNMMManagerProxy", "initMMPayType(),read:" + (read == null ? "null" : read ) );
				if( null != read ) {
					read_MMPayType = Integer.valueOf(read);
				}
			} catch( Exception e ) {
				e.printStackTrace();
			}
		}
		if( -1 != read_MMPayType ) {
			this.MMPayType = read_MMPayType;
			Log.d("CNMMManagerProxy", "initMMPayType(),MMPayType change to " + this.MMPayType );
		}
	}
	
	public boolean isCMMMOpen() {
		Log.d("CNMMManagerProxy", "isCMMMOpen： " + this.MMPayType );
		if( this.MMPayType == 0 ) { // 中国移动MM支付
			return true;
		}
		return false;
	}

	public boolean isCMGameOpen() {
		Log.d("CNMMManagerProxy", "isCMGameOpen： " + this.MMPayType );
		// Any value other than 0 or 1 enables neither payment path.
		return this.MMPayType == 1;
	}	
	
	public static void tryInitSlow() {
		CNMMManagerProxy.getInstance(null).initSlow(null);
	}
}
