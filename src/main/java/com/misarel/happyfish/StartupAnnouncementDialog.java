/*
 * Shows an announcement dialog with a title and a block of text lines. Callers fill the static
 * title and line list, then showStartupAnnouncementDialog builds a dialog from them on the UI
 * thread of ApplicationActivity.mActivity. onCreate inflates the layout and wires the close
 * button, while show() sizes the window and writes the text, so the views are refilled on every
 * show rather than when the dialog is built.
 */
package com.misarel.happyfish;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StartupAnnouncementDialog extends Dialog {
	
	Context mContext;
	
	private String mTitle;
	/**
	 * Held by reference; the static factory passes the shared sDescriptionList, so later edits to
	 * that list appear on the next show().
	 */
	private List<String> mDescriptions;
	
	public StartupAnnouncementDialog(Context context, String title, List<String> descriptions) {
		super(context, R.style.dialogWindowAnim);
		mContext = context;
		mTitle = title;
		mDescriptions = descriptions;
		setCanceledOnTouchOutside(false);
		
		Window window = getWindow();
		window.setBackgroundDrawableResource(android.R.color.transparent);
		window.setWindowAnimations(R.style.dialogWindowAnim);
		setCanceledOnTouchOutside(true);
	}
	
	public void setTitle(String title) {
		this.mTitle = title;
	}
	
	public void setDescription(List<String> descriptions) {
		this.mDescriptions = descriptions;
	}
	
	/**
	 * Fraction of the display trimmed from each side; show() subtracts it twice, leaving 80% of
	 * the width and height.
	 */
	public float getPadding() {
		return 0.10f;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		FrameLayout layout = (FrameLayout) LayoutInflater.from(mContext).inflate(R.layout.startup_announcement, null);
		setContentView(layout);
		
		ImageButton btnClose = (ImageButton) findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
	
	@Override
	public void show() {
		// super.show() runs onCreate on the first show, which sets the content view that the
		// findViewById calls below depend on.
		super.show();		
		float padding = getPadding();
		Display d = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// E.g. a 1080 x 1920 display gives 1080 * 0.8 = 864 by 1920 * 0.8 = 1536.
		int width = (int) (d.getWidth() * (1 -  padding*2));
		int height = (int) (d.getHeight() * (1 - padding*2));
		getWindow().setLayout(width, height);
		
		TextView titleView = (TextView) findViewById(R.id.textViewTitle);
		titleView.setText(mTitle);
		
		String descriptionStr = "";
		TextView descriptionView = (TextView) findViewById(R.id.textViewDescription);
		// Each entry is followed by a newline, e.g. ["a", "b"] gives "a\nb\n"; an empty list
		// leaves the text empty, and a null list throws NullPointerException here.
		Iterator<String> itr = mDescriptions.iterator();
		while(itr.hasNext()) {
			descriptionStr += itr.next() + "\n"; 
		}
		
		descriptionView.setText(descriptionStr);
	}
	
	static String sTitle;
	static List<String> sDescriptionList = new ArrayList<String>();
	/**
	 * Creates a fresh dialog on every call, reading sTitle and sDescriptionList when the posted
	 * Runnable runs rather than when this method is called.
	 */
	static public void showStartupAnnouncementDialog() {
		ApplicationActivity.mActivity.runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				StartupAnnouncementDialog announcementDialog = new StartupAnnouncementDialog(ApplicationActivity.mActivity, sTitle, sDescriptionList);
				announcementDialog.show();
			}
		});
	}
	
	static public void setAnnouncementTitle(String title) {
		StartupAnnouncementDialog.sTitle = title;
	}
	
	static public void clearAnnoucementDescriptions() {
		StartupAnnouncementDialog.sDescriptionList.clear();
	}
	
	static public void addAnnoucementDescription(String description) {
		StartupAnnouncementDialog.sDescriptionList.add(description);
	}
}
