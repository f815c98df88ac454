/*
 * Runs the launch path once and prints it. Setting ShadowLog.stream sends every log line, engine
 * calls included, to standard output. The expansion check then runs, and any dialog left showing
 * is printed with its title and message.
 */
package com.quaralia.doNotStarvePocket;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: the Android host (Robolectric) launches the game's activity, the player grants the
 * storage permission, and the engine makes its launch calls. Run it with
 * mvn -q test -Dtest=StartGame
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        DoNotStarveActivity game = Robolectric.buildActivity(DoNotStarveActivity.class)
                .create().start().resume().get();
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        game.askPermissions();
        // With no expansion file present, the check leaves the download prompt showing, and that
        // prompt is printed.
        game.getExpansionFile();
        ExpansionFileTest.awaitCheck();
        AlertDialog dialog = GameActivityTest.shownDialog();
        if (dialog != null) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + "\n  " + shadowOf(dialog).getMessage());
        }
    }
}
