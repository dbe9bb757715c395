package com.misarel.happyfish;

import android.content.Intent;

public class Mail{
    /**
     * Opens a chooser to send a fixed test message to the support address. message/rfc822 limits
     * the choices to email handlers.
     */
    public static void sendMail() {
        String[] recipients = {"support@mail.example"};
        Intent mEmailIntent;
        // ----------------------------------------------------------
        // Substitute the email address, subject and text you require
        // ----------------------------------------------------------
        mEmailIntent = new Intent(Intent.ACTION_SEND);
        mEmailIntent.setType("message/rfc822");
        mEmailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
        mEmailIntent.putExtra(Intent.EXTRA_SUBJECT, "email test");
        mEmailIntent.putExtra(Intent.EXTRA_TEXT, "send by test");
        // ----------------------------------------------------------
        // This will fail if the user doesn't have an email application.
        // ----------------------------------------------------------
        ApplicationActivity.mActivity.startActivity(Intent.createChooser(mEmailIntent, "Send Mail"));
    }
}
