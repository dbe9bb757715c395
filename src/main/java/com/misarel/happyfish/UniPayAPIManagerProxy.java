/*
 * Forwards payment init and pay calls to an implementation loaded by reflection only when the
 * startup config enables it; if it is disabled or loading fails, inner stays null and both calls
 * do nothing.
 */
package com.misarel.happyfish;

import android.content.Context;

import com.misarel.happyfish.config.StartupConfig;

class UniPayAPIManagerProxy implements IUniPayAPIManager{
	
	private IUniPayAPIManager inner;
	
	private UniPayAPIManagerProxy() {
		if( StartupConfig.isSDKUnipayPayEnabled() )
			try {
				inner = (IUniPayAPIManager)Class.forName("com.misarel.happyfish.payment.UniPayAPIManager").newInstance();
			} catch (Exception e) {
				e.printStackTrace();
			} 
	}
	
	private static UniPayAPIManagerProxy instance;
    /**
     * Builds the single instance on the first call.
     */
    public static UniPayAPIManagerProxy getInstance(){
        if(instance == null){
        	instance = new UniPayAPIManagerProxy();
        }    
        return instance;
    }

	@Override
	public void init(Context ctx) {
		if( inner != null )
			inner.init(ctx);
	}
	@Override
	public void pay(String productId) {
		if( inner != null )
			inner.pay(productId);
	}
}
