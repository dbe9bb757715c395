/*
 * Shows a vertical column of two buttons, and each one starts an activity from an intent built by
 * Api. The back key is handled by asking the hosting context, treated as an ActivityViewContainer,
 * to close this panel.
 */
package com.misarel.happyfish.views;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.atlassian.jconnect.droid.Api;

public class ContactUsActivityView extends ActivityView {
	private LinearLayout layout;
	/**
	 * Kept only for onKeyDown, where it is cast to ActivityViewContainer; a context that does not
	 * implement it makes back throw ClassCastException.
	 */
	private Context context;

	@Override
	public String getName() {
		return "ContactUs";
	}

	private void addButton(String text, View.OnClickListener listener) {
		Button button = new Button(layout.getContext());
		button.setText(text);
		button.setOnClickListener(listener);
		// Buttons stack in call order, so Send Feedback sits above Inbox.
		layout.addView(button);
	}

	@Override
	void init(final Context context) {
		this.context = context;
		layout = new LinearLayout(context);
		layout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		layout.setOrientation(LinearLayout.VERTICAL);
		addButton("Send Feedback", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				context.startActivity(Api.createFeedbackIntent(context));
			}

		});
		addButton("Inbox", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				context.startActivity(Api.viewFeedbackInboxIntent(context));
			}

		});
	}

	@Override
	View getView() {
		return layout;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.i("PoseidonUtils", "ContactUsActivityView onKeyDown");
			((ActivityViewContainer) context).onClose(this);
			// Returning true stops the container from passing the back key on to its default
			// handling.
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
