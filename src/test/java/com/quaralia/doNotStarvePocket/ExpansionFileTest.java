/*
 * Tests expansion-file handling. getExpansionFile checks the main.50 OBB's length and CRC-32 on a
 * worker thread. It then either calls OnExpansionFileReadyNative or offers a download, which runs
 * through CustomDownloaderService and reports back to a progress bar through the activity's
 * downloader client stub. makeExpansionFile fakes the OBB with a chosen length and checksum, and
 * awaitCheck lets the worker's result reach the UI thread. pressDownload registers the service for
 * binding before pressing Download. Engine calls are read back from the lines the shadowed native
 * methods log.
 */
package com.quaralia.doNotStarvePocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.zip.CRC32;

@RunWith(RobolectricTestRunner.class)
public class ExpansionFileTest {
    /**
     * This is the length the activity expects. 213143957 / 1048576 ≈ 203.3, which gives the 203MB
     * shown in the download prompt.
     */
    private static final long SIZE = 213143957;
    private DoNotStarveActivity game;
    private File expansionFile;
    private ServiceController<CustomDownloaderService> service;

    @Before
    public void launch() {
        game = Robolectric.buildActivity(DoNotStarveActivity.class).setup().get();
        expansionFile = new File(Environment.getExternalStorageDirectory(),
                "Android/obb/com.quaralia.doNotStarvePocket/main.50.com.quaralia.doNotStarvePocket.obb");
    }

    /** A sparse file of the given length whose last four bytes give it the CRC-32 cad8122e, or not. */
    private void makeExpansionFile(long size, boolean rightCrc) throws Exception {
        expansionFile.getParentFile().mkdirs();
        try (RandomAccessFile file = new RandomAccessFile(expansionFile, "rw")) {
            // setLength fills the new length with zeros without writing them, so a wrong-CRC file
            // is simply all zeros.
            file.setLength(size);
            if (!rightCrc) {
                return;
            }
            // Takes the CRC of the first size - 4 zero bytes, fed 64 KiB at a time, with Math.min
            // shortening the last chunk.
            CRC32 crc = new CRC32();
            byte[] zeros = new byte[1 << 16];
            for (long left = size - 4; left > 0; left -= zeros.length) {
                crc.update(zeros, 0, (int) Math.min(left, zeros.length));
            }
            int[] table = new int[256];
            int[] byTopByte = new int[256];
            // Builds the reflected CRC-32 table (polynomial 0xEDB88320) and its inverse by top
            // byte. Every table entry has a distinct top byte, so byTopByte can tell which index
            // produced a register.
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
                }
                table[n] = c;
                byTopByte[c >>> 24] = n;
            }
            // Runs the CRC backwards four steps from the register the wanted checksum needs
            // (inverted, because CRC-32 inverts its output). At each step it recovers the index
            // the forward step must have used.
            int reg = ~0xcad8122e;
            for (int k = 0; k < 4; k++) {
                int index = byTopByte[reg >>> 24];
                reg = ((reg ^ table[index]) << 8) | index;
            }
            // XORing with the register left by the zeros turns those indexes into the four bytes
            // to append.
            reg ^= ~(int) crc.getValue();
            file.seek(size - 4);
            // The bytes are written low byte first, the order in which CRC-32 consumes the
            // register.
            file.write(new byte[] {(byte) reg, (byte) (reg >>> 8), (byte) (reg >>> 16), (byte) (reg >>> 24)});
        }
    }

    /**
     * Gives the message of the dialog now showing, or null when none is showing.
     */
    private String shownMessage() {
        AlertDialog dialog = GameActivityTest.shownDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /** The checksum runs on its own thread: this waits until it hands its result to the UI thread. */
    static void awaitCheck() throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Polls for up to 60 s in 10 ms steps until something is posted to the main looper, then
        // runs it. If nothing arrives, it idles anyway and the caller's asserts fail.
        for (int waited = 0; main.isIdle() && waited < 60000; waited += 10) {
            Thread.sleep(10);
        }
        main.idle();
    }

    /** The player presses "Download"; the host has the download service built, ready to bind. */
    private ProgressDialog pressDownload() throws Exception {
        // The service is created by hand and registered, so the activity's bindService receives
        // this service's binder.
        service = Robolectric.buildService(CustomDownloaderService.class).create();
        shadowOf(game.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(game, CustomDownloaderService.class), service.get().onBind(new Intent()));
        game.getExpansionFile();
        awaitCheck();
        assertEquals("Game data missing. Data (203MB) needs to be downloaded to play the game.", shownMessage());
        GameActivityTest.shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The progress dialog is a private field read by reflection, so renaming the field in the
        // activity breaks this helper.
        return ReflectionHelpers.getField(game, "barProgressDialog");
    }

    private void sendToClient(int what, Bundle data) throws Exception {
        // Delivers messages through the activity's own client stub, as the download service would,
        // and idles the main looper so they are handled before returning.
        IStub stub = ReflectionHelpers.getField(game, "mDownloaderClientStub");
        Message msg = Message.obtain(null, what);
        msg.setData(data);
        stub.getMessenger().send(msg);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void sendState(int state) throws Exception {
        Bundle data = new Bundle();
        data.putInt(DownloaderClientMarshaller.PARAM_NEW_STATE, state);
        sendToClient(DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, data);
    }

    @Test
    public void missingFileIsDownloadedButTheLicenceIsRefused() throws Exception {
        ProgressDialog bar = pressDownload();
        assertTrue(bar.isShowing());
        Intent started = shadowOf(game.getApplication()).getNextStartedService();
        assertEquals(CustomDownloaderService.class.getName(), started.getComponent().getClassName());

        // Running the start command drives the downloader, which under the test host ends in an
        // error. The bar must close, the error dialog must show, and the engine must not be told.
        service.withIntent(started).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(bar.isShowing());
        assertEquals("Error downloading the files", shownMessage());
        assertFalse(GameActivityTest.engineCalls().contains("OnExpansionFileReadyNative"));
    }

    @Test
    public void validFileIsReadyWithoutDownload() throws Exception {
        // While no file exists, the path getter gives an empty string.
        assertEquals("", game.getExpansionFileDirAndName());
        makeExpansionFile(SIZE, true);
        game.getExpansionFile();
        // This is checked before awaiting: if the CRC ran on the UI thread, the engine call would
        // already be logged.
        assertFalse("the checksum held up the UI thread", GameActivityTest.engineCalls().contains("OnExpansionFileReadyNative"));
        awaitCheck();
        assertTrue(GameActivityTest.engineCalls().contains("OnExpansionFileReadyNative"));
        assertNull(GameActivityTest.shownDialog());
        assertEquals(expansionFile.getPath(), game.getExpansionFileDirAndName());
        // The directory getter ends with a slash, unlike the file path.
        assertEquals(expansionFile.getParent() + "/", game.getExpansionFilesDir());
    }

    @Test
    public void fileOfTheRightLengthWithAnotherCrcIsDownloadedAgain() throws Exception {
        makeExpansionFile(SIZE, false);
        // A file of the right length counts as present for the path getter whatever its CRC, yet
        // getExpansionFile still offers the download.
        assertEquals(expansionFile.getPath(), game.getExpansionFileDirAndName());
        pressDownload();
        assertFalse(GameActivityTest.engineCalls().contains("OnExpansionFileReadyNative"));

        makeExpansionFile(SIZE - 1, false);
        // One byte short, and the path getter gives an empty string again.
        assertEquals("", game.getExpansionFileDirAndName());
    }

    @Test
    public void progressDrivesTheBarAndACompletedDownloadIsChecked() throws Exception {
        ProgressDialog bar = pressDownload();
        // The DOWNLOADING state makes the bar determinate before any progress is sent.
        sendState(IDownloaderClient.STATE_DOWNLOADING);
        assertFalse(bar.isIndeterminate());
        Bundle progress = new Bundle();
        progress.putLong(DownloaderClientMarshaller.PARAM_OVERALL_TOTAL, SIZE);
        // The bar works in 256-byte units. 1000 << 8 bytes done gives progress 1000, and the max
        // is SIZE >> 8 = 832593.
        progress.putLong(DownloaderClientMarshaller.PARAM_OVERALL_PROGRESS, 1000 << 8);
        sendToClient(DownloaderClientMarshaller.MSG_ONDOWNLOADPROGRESS, progress);
        assertEquals(SIZE >> 8, bar.getMax());
        assertEquals(1000, bar.getProgress());

        makeExpansionFile(SIZE, true);
        // Completion runs the same CRC check as at launch, on the worker, which is why awaitCheck
        // follows.
        sendState(IDownloaderClient.STATE_COMPLETED);
        awaitCheck();
        assertFalse(bar.isShowing());
        assertTrue(GameActivityTest.engineCalls().contains("OnExpansionFileReadyNative"));
    }

    @Test
    public void completedDownloadOfABadFileIsAnError() throws Exception {
        ProgressDialog bar = pressDownload();
        // The bad file is made only after pressDownload, whose prompt needs no valid file to be
        // present.
        makeExpansionFile(SIZE, false);
        sendState(IDownloaderClient.STATE_COMPLETED);
        awaitCheck();
        assertFalse(bar.isShowing());
        assertEquals("Error downloading the files", shownMessage());
        assertFalse(GameActivityTest.engineCalls().contains("OnExpansionFileReadyNative"));
    }
}
