/*
 * Shows a dialog after a crash that the player cannot cancel. "Send" mails the saved log through
 * an app chooser and then finishes. "Close" only finishes.
 */
package com.quaralia.doNotStarvePocket;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;

/**
 * The crash screen: tells the player that the game crashed and offers to send the crash log
 * (DSLog.txt, written by DoNotStarveActivity.nativeCrashed) by e-mail.
 */
public class CrashHandler extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setCancelable(false) below stops Back and outside taps from dismissing the dialog, so
        // the activity always ends through one of the two buttons.
        new AlertDialog.Builder(this)
            .setTitle("Crash report")
            .setMessage("The game has crashed. Send the crash log to help fix it?")
            .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    // The message/rfc822 type narrows the chooser to e-mail apps.
                    emailIntent.setType("message/rfc822");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { DoNotStarveActivity.crashLogAddress });
                    // crashLogPath is taken relative to the external storage root and must match
                    // where the log is written. CrashTest expects
                    // Android/data/com.quaralia.doNotStarvePocket/files/DSLog.txt.
                    File log = new File(Environment.getExternalStorageDirectory().getAbsolutePath(),
                            DoNotStarveActivity.crashLogPath + "/DSLog.txt");
                    emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(log));
                    startActivity(Intent.createChooser(emailIntent, null));
                    // finish() runs right after startActivity, so the chooser stays on top and
                    // this screen is gone when the player returns.
                    finish();
                }
            })
            .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            })
            .setCancelable(false)
            .show();
    }
}
