/*
 * Activity that shows the mail_send layout, plus a static helper that opens a chooser for sending
 * a prefilled support email.
 */
package com.misarel.happyfish;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MailSendActivity extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.mail_send);
	}

	/**
	 * Starts the chooser from ApplicationActivity.mActivity, not from this activity; the
	 * message/rfc822 type targets email apps.
	 */
	public static void sendMail() {
	    Intent i = new Intent(Intent.ACTION_SEND);
	    i.setType("message/rfc822");
	    i.putExtra(Intent.EXTRA_EMAIL  , new String[]{"support@mail.example"});
	    i.putExtra(Intent.EXTRA_SUBJECT, "subject here");
	    i.putExtra(Intent.EXTRA_TEXT   , "body here");
	    ApplicationActivity.mActivity.startActivity(Intent.createChooser(i, "Select email application."));
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
