/*
 * Builds, shows, updates and dismisses cancelable ProgressDialogs. If building or showing fails,
 * every show variant returns null instead of throwing. setText and dismiss accept that null, so a
 * caller can pass the result straight through.
 */
package com.misarel.happyfish.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ProgressUtil {
	public static ProgressDialog show(Context context, String title, String message){
		ProgressDialog pd = null;
		try{
			pd = new ProgressDialog(context);
			pd.setTitle(title);
			pd.setMessage(message);
			pd.setCancelable(true);
			pd.show();
		}catch(Exception e){
			// Any failure is printed and becomes a null return, and the partly built dialog is
			// dropped.
			e.printStackTrace();
			pd = null;
		}
		return pd;
	}
	
	/**
	 * title and message are string resource ids. The message is resolved through context.getText,
	 * so styled text is kept.
	 */
	public static ProgressDialog show(Context context, int title, int message){
		ProgressDialog pd = null;
		try{
			pd = new ProgressDialog(context);
			pd.setTitle(title);
			pd.setMessage(context.getText(message));
			pd.setCancelable(true);
			pd.show();
		}catch(Exception e){
			e.printStackTrace();
			pd = null;
		}
		return pd;
	}
	
	public static void setText(ProgressDialog pd,String title, String message)
	{
		if(pd != null){
			if(title != null){
				pd.setTitle(title);
			}
			if(message != null){
				pd.setMessage(message);
			}
		}
	}
	
	public static void dismiss(ProgressDialog pd)
	{	
		// Only a dialog that is showing and still has a window is dismissed, which skips a repeat
		// dismiss. Any exception that is still thrown is printed and swallowed.
		if(pd!=null && pd.isShowing() && pd.getWindow() != null)
		{
			try {
				pd.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static ProgressDialog show(Context context, int title, int message,
			final DialogInterface.OnCancelListener cancelListener) {
		ProgressDialog pd = null;
		try {
			pd = new ProgressDialog(context);
			pd.setTitle(title);
			pd.setMessage(context.getText(message));
			pd.setCancelable(true);
			pd.setOnCancelListener(cancelListener);
			pd.show();
		} catch (Exception e) {
			e.printStackTrace();
			pd = null;
		}
		return pd;
	}

	public static void setText(ProgressDialog pd, String title,
			String message, final DialogInterface.OnCancelListener cancelListener) {
		if (pd != null) {
			// A null listener leaves the current one in place rather than clearing it. A null
			// title or message likewise leaves that text unchanged.
			if(cancelListener != null){
				pd.setOnCancelListener(cancelListener);
			}
			if (title != null) {
				pd.setTitle(title);
			}
			if (message != null) {
				pd.setMessage(message);
			}
		}
	}
}
