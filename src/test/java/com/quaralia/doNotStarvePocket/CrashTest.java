/*
 * Tests the crash path. nativeCrashed writes the log to DSLog.txt under the app's external files
 * dir and starts CrashHandler in a new task. The crash screen's buttons either mail that log
 * through a chooser or close the screen. sendLogs writes and mails a log when called from a thread
 * other than the main one. Each test starts from a freshly set-up DoNotStarveActivity, and logDir
 * must match the path that both the activity and CrashHandler use.
 */
package com.quaralia.doNotStarvePocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashTest {
    private DoNotStarveActivity game;
    private File logDir;

    @Before
    public void launch() {
        game = Robolectric.buildActivity(DoNotStarveActivity.class).setup().get();
        logDir = new File(Environment.getExternalStorageDirectory(), "Android/data/com.quaralia.doNotStarvePocket/files");
    }

    /**
     * Reads the whole log in the platform default charset, and throws if the file was never
     * written.
     */
    private String savedLog() throws Exception {
        return new String(Files.readAllBytes(new File(logDir, "DSLog.txt").toPath()));
    }

    @Test
    public void crashSavesTheLogAndShowsTheCrashScreen() throws Exception {
        game.nativeCrashed("first line\nsecond line");
        assertEquals("first line\nsecond line", savedLog());
        Intent crash = shadowOf(game).getNextStartedActivity();
        assertEquals(CrashHandler.class.getName(), crash.getComponent().getClassName());
        assertTrue((crash.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // A second crash replaces the log's contents rather than appending to them.
        game.nativeCrashed("again");
        assertEquals("again", savedLog());
    }

    @Test
    public void crashScreenSendsTheLogOrCloses() {
        CrashHandler screen = Robolectric.buildActivity(CrashHandler.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button click reaches its listener through the main looper, so idling runs onClick
        // before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        // createChooser wraps the mail intent, so the intent checked here is the chooser's
        // EXTRA_INTENT.
        Intent email = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        // This is the value DoNotStarveActivity.crashLogAddress must hold.
        assertEquals("crashlogs@studio.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(Uri.fromFile(new File(logDir, "DSLog.txt")), email.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(screen.isFinishing());

        // Close is tested on a second screen, because the first is already finishing.
        CrashHandler closed = Robolectric.buildActivity(CrashHandler.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(closed.isFinishing());
    }

    @Test
    public void sendLogsMailsTheSavedLog() throws Exception {
        // The engine calls from its own thread while the main thread runs.
        Thread engine = new Thread(() -> game.sendLogs("some log"));
        engine.start();
        // sendLogs may wait on work posted to the main looper, so the test idles that looper
        // between 10 ms joins instead of blocking in a single join.
        while (engine.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            engine.join(10);
        }
        assertEquals("some log", savedLog());
        // The mail is started from the application context, so it is read from the application's
        // shadow and not the activity's.
        Intent email = shadowOf(game.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Custom logging version: v1.0 on "));
        assertEquals(Uri.fromFile(new File(logDir, "DSLog.txt")), email.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
