/*
 * Runs a native game inside a NativeActivity and gives it Java-side services as public methods
 * that nothing in this class calls itself: expansion-file checks and download, storage permission,
 * language and preference storage, crash logs, video playback into a GL texture, and device
 * metrics. getExpansionFile checksums the expansion file off the UI thread. It then either calls
 * OnExpansionFileReadyNative at once or offers a download, after which the downloader stub drives
 * onDownloadStateChanged and onDownloadProgress on a progress dialog until a re-validated file
 * reaches the same native call. askPermissions and onRequestPermissionsResult end in
 * OnPermissionsGrantedNative or in a dialog. One VideoRender is held in m_VideoRenderer, which
 * onPause and onResume suspend and restore, and several dialogs end the process through
 * System.exit(0).
 */
package com.quaralia.doNotStarvePocket;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NativeActivity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Messenger;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.InputDevice;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.android.vending.expansion.zipfile.ZipResourceFile.ZipEntryRO;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * Implements IDownloaderClient so that the downloader stub created in manageExpansionFileDownload
 * can forward the service's callbacks here: onServiceConnected first, then onDownloadStateChanged
 * and onDownloadProgress while a download runs.
 */
public class DoNotStarveActivity extends NativeActivity implements IDownloaderClient
{
    /**
     * Static and filled in by onCreate, so getExpansionFilesDir and the settings intent in
     * onRequestPermissionsResult see null if they run before the first onCreate.
     */
    public static String PACKAGE_NAME;
    public static final String PREFS_NAME = "DSPrefsFile";
    public static final String LANGUAGE_SHARED_PREF_ID = "lang";
    /**
     * Relative path that is appended to the external storage root; SaveCustomLog and sendLogs
     * write DSLog.txt and DSLog_system.txt under it, and sendLogs rebuilds the same paths for the
     * mail attachment.
     */
    static final String crashLogPath = "/Android/data/com.quaralia.doNotStarvePocket/files";
    static final String crashLogAddress = "crashlogs@studio.example";
    // index of the expansion file currently in use
    private static final int curr_xAPKS = 2;
    //custom external storage
    final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    /**
     * Screen diagonal in inches at or above which checkIsTablet reports a tablet; the comparison
     * is inclusive.
     */
    final float TABLET_SIZE = 7.0f;
    public boolean isTablet = false;
    Handler updateBarHandler;
    /**
     * Created only by launchBarDialog; onDownloadStateChanged, onDownloadProgress and
     * downloadCompleted dereference it, and onStart uses its presence to decide whether to
     * reconnect the stub.
     */
    ProgressDialog barProgressDialog;
    private int mState;
    /**
     * Proxy to the downloader service, built in onServiceConnected from the messenger the service
     * hands back.
     */
    private IDownloaderService mRemoteService;
    /**
     * Null until manageExpansionFileDownload runs, which is why onStart and onStop check it before
     * connecting or disconnecting.
     */
    private IStub mDownloaderClientStub;
    final String TAG = "CrashHandling";


    /**
     * Implemented in the native library; Java calls it on the UI thread once the expansion file
     * has passed its size and CRC check, either at startup or after a completed download.
     */
    public native void OnExpansionFileReadyNative();  //defined in Native code
    /**
     * Called when write access to external storage is held: at once from askPermissions, or from
     * onRequestPermissionsResult after the user grants it.
     */
    public native void OnPermissionsGrantedNative();
    /**
     * Called just before the app settings screen is opened from the permission-denied dialog.
     */
    public native void OnGoneToSettingsNative();

    @Override
    public void onDestroy() {
        Log.d("Blit", "onDestroy pre: " + isFinishing());
        super.onDestroy();
        Log.d("Blit", "onDestroy post: " + isFinishing());
    }

    @Override
    public void onRestart() {
        Log.d("Blit", "onRestart pre");
        super.onRestart();
        Log.d("Blit", "onRestart post");
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both libraries are loaded before super.onCreate, which is where NativeActivity loads and
        // starts the game's own native code, so they are already in the process by then.
        System.loadLibrary("fmodex");
        System.loadLibrary("fmodevent");
        super.onCreate(savedInstanceState);
        Log.d("DoNotStarveActivity", "onCreate()");
        // Keeps the display awake for as long as this window is visible, without needing a wake
        // lock.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        PACKAGE_NAME = getApplicationContext().getPackageName();
        // The tablet check runs once here; isTablet is not recomputed later, even if the display
        // changes.
        checkIsTablet();
        Log.d("DoNotStarveActivity", "__isTablet: " + isTablet);
    }

    @SuppressLint("InlinedApi")
	@Override
    protected void onResume() {
        // Resumes video before super.onResume; resume restores the paused state that suspend
        // recorded in onPause.
        if (m_VideoRenderer != null) {
            m_VideoRenderer.resume();
        }

        super.onResume();

        View decorView = getWindow().getDecorView();
        int SDK_INT = Build.VERSION.SDK_INT;
        // Three API bands: 11–13 hide the status bar, 14–18 use low profile plus fullscreen, and
        // 19 and up use sticky immersive mode with a listener that reapplies it. Below 11 nothing
        // is changed.
        if (SDK_INT >= Build.VERSION_CODES.HONEYCOMB && SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            decorView.setSystemUiVisibility(View.STATUS_BAR_HIDDEN);
        } else if (SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && SDK_INT < Build.VERSION_CODES.KITKAT) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else if (SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setImmersiveSticky(decorView);
            UiChangeListener(decorView);
        }
    }

	@SuppressLint("InlinedApi")
	@Override
    protected void onPause() {
        Log.d("Blit", "omPause");
        super.onPause();

        // suspend runs after super.onPause and records whether the game had already paused the
        // video, so that onResume does not restart a video that was paused on purpose.
        if (m_VideoRenderer != null) {
            m_VideoRenderer.suspend();
        }
    }

    /**
     * The system clears the fullscreen flag when the bars are brought back, for example by a
     * swipe; once the SYSTEM_UI_FLAG_FULLSCREEN bit is missing from the new visibility, the full
     * immersive flag set is applied again.
     */
    public void UiChangeListener(final View decorView) {
        decorView.setOnSystemUiVisibilityChangeListener
                (new View.OnSystemUiVisibilityChangeListener() {
                     @Override
                     public void onSystemUiVisibilityChange(int visibility) {
                         if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                             setImmersiveSticky(decorView);
                         }
                     }
                 });
    }

	@SuppressLint("InlinedApi")
	void setImmersiveSticky(View decorView) {
        // The LAYOUT flags keep the content laid out at full size whether or not the bars show, so
        // the native surface is not resized; with IMMERSIVE_STICKY a swipe shows the bars only
        // briefly and they hide again.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN); // hide status bar
    }

    public String getExpansionFilesDir()
    {
        // Builds the standard obb folder path: external storage root, then /Android/obb/, then the
        // package name, with a trailing slash. The folder is not checked or created here.
        String expansionDir = Environment.getExternalStorageDirectory() + "/Android/obb/" + PACKAGE_NAME + "/";
        Log.d("DoNotStarve Debug", "__getExpansionFilesDir: -" + expansionDir + "-");
        return expansionDir;
    }

    public String getExpansionFileDirAndName()
    {

        // Does the same lookup as validateXAPKFile but skips the checksum: it returns the full
        // path when a file of the expected size exists, and an empty string otherwise.
        XAPKFile xf = xAPKS[curr_xAPKS];
        String fileName = Helpers.getExpansionAPKFileName(this, xf.mIsMain, xf.mFileVersion);
        Log.d("DoNotStarve Debug", "__getExpansionAPKFileName: " + fileName);

        // A file whose size differs from mFileSize counts as missing; the final false argument
        // leaves such a file on disk instead of deleting it.
        boolean fileExists = Helpers.doesFileExist(this, fileName, xf.mFileSize, false);

        if(fileExists)
        {
            fileName = Helpers.generateSaveFileName(this, fileName);
            Log.d("DoNotStarve Debug", "__generateSaveFileName: " + fileName);
        }
        else
        {
            fileName = "";
        }

        return fileName;
    }

    /**
     * Diagonal in inches from pixel counts and physical dpi; for example, 1920x1200 at 320 dpi
     * gives 6.0 and 3.75 inches, so sqrt(36 + 14.06) ≈ 7.08, and the device counts as a tablet.
     */
    private boolean checkIsTablet()
    {
        isTablet = false;

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // The int pixel count divided by the float dpi is a float division, so fractions of an
        // inch are kept.
        double x = Math.pow(metrics.widthPixels/metrics.xdpi,2);
        double y = Math.pow(metrics.heightPixels/metrics.ydpi,2);
        double diagonalInches = Math.sqrt(x+y);
        Log.d("DoNotStarveActivity", "diagonalInches: " + diagonalInches);

        isTablet = TABLET_SIZE <= diagonalInches;
        return isTablet;
    }

    /**
     * Returns immediately; the result arrives later, either as OnExpansionFileReadyNative or as
     * the download dialog.
     */
    public void  getExpansionFile() {
        // The checksum reads the whole file, so it runs on its own thread. The rest is posted to
        // the UI thread because it creates dialogs and the downloader stub.
        new Thread(new Runnable() {
            public void run() {
                //validate file exists
                final boolean completedXAPK = validateXAPKFile();
                runOnUiThread(new Runnable() {
                    public void run() {
                        manageExpansionFileDownload(completedXAPK);
                        return;

                    }
                });
            }
        }).start();
    }

    /**
     * Must run on the UI thread because it builds dialogs. A new downloader stub is created on
     * every call, and the only connect calls are the one after launchBarDialog and the one in
     * onStart.
     */
    private void manageExpansionFileDownload(boolean completedXAPK)
    {
        //this is the downloader client stub
        mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, CustomDownloaderService.class);

        // The dialog cannot be dismissed with Back or by tapping outside, so the user has to
        // choose Download or Cancel, and Cancel ends the process.
        if(!completedXAPK)
        {
            //xapk not ready, download
            AlertDialog downloadXAPKDialog = new AlertDialog.Builder(this)
                .setTitle("DoNotStarve: Pocket edition")
                .setMessage("Game data missing. Data (" + xAPKS[curr_xAPKS].getSizeInMB() + "MB) needs to be downloaded to play the game.")
                .setPositiveButton("Download", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try
                        {
                            // The relaunch intent copies the current launch intent's action and
                            // categories, so tapping the download notification reopens this
                            // activity the way the launcher started it.
                            Intent launchIntent = DoNotStarveActivity.this.getIntent();
                            Intent intentToLaunchThisActivityFromNotification =
                                    new Intent(DoNotStarveActivity.this, DoNotStarveActivity.this.getClass());
                            intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());

                            if (launchIntent.getCategories() != null) {
                                for (String category : launchIntent.getCategories()) {
                                    intentToLaunchThisActivityFromNotification.addCategory(category);
                                }
                            }

                            // Build PendingIntent used to open this activity from
                            // Notification
                            PendingIntent pendingIntent = PendingIntent.getActivity(
                                    DoNotStarveActivity.this, 0,
                                    intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);
                            // Request to start the download
                            int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(
                                    DoNotStarveActivity.this, pendingIntent, CustomDownloaderService.class);

                            // The progress dialog is created before the stub connects because the
                            // state and progress callbacks write to barProgressDialog straight
                            // away.
                            if (startResult == DownloaderClientMarshaller.DOWNLOAD_REQUIRED)
                            {
                                // The DownloaderService has started downloading the files,
                                // show progress
                                launchBarDialog();
                                if (null != mDownloaderClientStub) {
                                    mDownloaderClientStub.connect(DoNotStarveActivity.this);
                                }
                            }
                            else if (startResult == DownloaderClientMarshaller.LVL_CHECK_REQUIRED)
                            {
                                // The DownloaderService is not ready to download the files, LVL check required
                                Log.d("DoNotStarve Debug", "License verification is required in order to acquire the expansion file URLs.");
                            }
                        } catch (PackageManager.NameNotFoundException e)
                        {
                            // Raised by the downloader's package lookup; the process ends because
                            // no download can start without it.
                            Log.e("DoNotStarve Debug", "Cannot find package!", e);
                            System.exit(0); //App will close
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //if not downloading, close app.
                        System.exit(0);
                    }
                })
                .setCancelable(false)
                .show();

        }else
        {
            // The checksum already matched, so no downloader connection is needed and native code
            // is told straight away.
            Log.d("DoNotStarve Debug", "__expansion file was ok!");
            // we now know  the file is ready
            Log.d("DoNotStarve Debug", "__OnExpansionFileReadyNative java!");
            OnExpansionFileReadyNative();
        }
    }

    private void launchBarDialog()
    {
        // Starts as an indeterminate bar with max 0; onDownloadStateChanged turns indeterminate
        // off on STATE_DOWNLOADING, and onDownloadProgress fills in the real max and progress.
        updateBarHandler = new Handler(); // Create the Handler object
        barProgressDialog = new ProgressDialog(this);
        barProgressDialog.setTitle("Downloading Files...");
        barProgressDialog.setMessage("Download in progress...");
        barProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        barProgressDialog.setProgress(0);
        barProgressDialog.setMax(0);
        barProgressDialog.setIndeterminate(true);
        barProgressDialog.setCancelable(false);
        barProgressDialog.show();
    }

    @Override
    protected void onStart() {
        Log.d("Blit", "XAPKFile - onStart");
        super.onStart();
        // The stub connects once the Download button has made the progress dialog that its
        // callbacks update. After that, each start reconnects it to the service.
        if (null != mDownloaderClientStub && null != barProgressDialog) {
            mDownloaderClientStub.connect(DoNotStarveActivity.this);
        }
    }

    @Override
    protected void onStop() {
        Log.d("Blit", "XAPKFile - onStop");
        // Disconnects on every stop whenever a stub exists; onStart reconnects only once the
        // progress dialog exists too.
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.disconnect(this);
        }
        super.onStop();
    }

    @Override
    public void onServiceConnected(Messenger m) {
        // Wraps the service messenger in a proxy, then gives the service the stub's own messenger
        // so that state and progress messages are sent back to this activity.
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        Log.d("Blit", "XAPKFile - onDownloadStateChanged " + newState);
        // Starts from "spinner, no error", and each case adjusts that: downloading goes
        // determinate; paused, failed and cellular-permission states go determinate with an error;
        // completed goes determinate and validates on a thread; idle, connecting and fetching keep
        // the spinner; any unknown state shows the spinner and an error.
        boolean setIndeterminate = true;
        boolean showError = false;

        //react to state
        Log.d("DoNotStarve Debug", "__onDownloadStateChanged: " + newState);
        switch (newState)
        {
            case IDownloaderClient.STATE_IDLE:
                break;
            case IDownloaderClient.STATE_CONNECTING:
            case IDownloaderClient.STATE_FETCHING_URL:
                break;
            case IDownloaderClient.STATE_DOWNLOADING:
                setIndeterminate = false;
                break;
            case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
            case IDownloaderClient.STATE_PAUSED_ROAMING:
            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
                setIndeterminate = false;
                showError = true;
                break;
            case IDownloaderClient.STATE_FAILED_CANCELED:
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
            case IDownloaderClient.STATE_FAILED:
                setIndeterminate = false;
                showError = true;
                break;
            // Needing cellular permission is handled like an error: this class offers no way to
            // allow mobile data, so the error dialog closes the app.
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
                setIndeterminate = false;
                Log.d("DoNotStarve Debug", "__STATE internet");
                showError = true;
                break;
            // A completed download is checked against the CRC again, on its own thread. A mismatch
            // is reported as a failed download rather than starting the game.
            case IDownloaderClient.STATE_COMPLETED:
                setIndeterminate = false;
                new Thread(new Runnable() {
                    public void run() {
                        final boolean completedXAPK = validateXAPKFile();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if(completedXAPK)
                                {
                                    //download finished ok;
                                    downloadCompleted();

                                }
                                else
                                {
                                    // Re-entering with STATE_FAILED takes the showError path,
                                    // which dismisses the progress dialog and shows the exit
                                    // dialog instead of starting the game.
                                    onDownloadStateChanged(IDownloaderClient.STATE_FAILED);
                                }
                            }
                        });
                    }
                }).start();
                break;
            default:
                setIndeterminate = true;
                showError = true;

        }

        // Runs for every state, including COMPLETED before its validation thread finishes. It
        // relies on barProgressDialog existing, which holds because the stub is connected only
        // after launchBarDialog.
        barProgressDialog.setIndeterminate(setIndeterminate);

        if(showError)
        {
            // The progress dialog is dismissed first, and the error dialog cannot be cancelled, so
            // its Ok button, which ends the process, is the only way out.
            barProgressDialog.dismiss();
            Log.d("DoNotStarve Debug", "__show error, then close app");
            AlertDialog errorXAPKDialog = new AlertDialog.Builder(this)
                .setTitle("DoNotStarve: Pocket Edition")
                .setMessage("Error downloading the files")
                .setNegativeButton("Ok", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        //if not downloading, close app.
                        System.exit(0);
                    }
                })
                .setCancelable(false)
                .show();

        }
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        // Progress comes in bytes as longs; shifting right by 8 divides by 256 so the values fit
        // the dialog's int range, and the ratio is kept, for example 213143957 >> 8 = 832593.
        barProgressDialog.setMax((int) (progress.mOverallTotal >> 8));
        barProgressDialog.setProgress((int) (progress.mOverallProgress >> 8));
    }

    /**
     * Both callers run this on a worker thread. It returns true only when the file exists at the
     * expected size and its CRC32, written in hex, equals mExpectedChecksum; a read error also
     * yields false.
     */
    boolean validateXAPKFile()
    {
        Log.d("Blit", "XAPKFile - validateXAPKFile");
        boolean fileExists = false;
        XAPKFile xf = xAPKS[curr_xAPKS];
        String fileName = Helpers.getExpansionAPKFileName(this, xf.mIsMain, xf.mFileVersion);
        Log.d("DoNotStarve Debug", "__getExpansionAPKFileName: " + fileName);
        // The size check comes first, so a file of the wrong size is never read in full for the
        // checksum.
        fileExists = Helpers.doesFileExist(this, fileName, xf.mFileSize, false);
        if(fileExists)
        {
            fileName = Helpers.generateSaveFileName(this, fileName);
            Log.d("DoNotStarve Debug", "__generateSaveFileName: " + fileName);
            
            try {
                InputStream fis = new BufferedInputStream(new FileInputStream(fileName));
                CRC32 crc = new CRC32();
                // Reads in 64 KiB chunks and feeds only the cnt bytes actually read into the CRC,
                // until read returns -1 at end of file.
                byte[] b = new byte[65536];
                while (true) {
                	int cnt = fis.read(b);
                	if (cnt == -1)
                		break;
                	crc.update(b, 0, cnt);
                }
                fis.close();
                // Long.toHexString writes lowercase digits with no prefix, and the result is
                // compared exactly with the expected string, so the expected values must be
                // written the same way.
                String checksumValue = Long.toHexString(crc.getValue());
                Log.d("DoNotStarve Debug", "checksum: " + checksumValue);
                
                return checksumValue.equals(xf.mExpectedChecksum);
            } catch (IOException e) {
            }
        }
        
        return false;
    }

    /**
     * Runs on the UI thread after validateXAPKFile has passed, so the dialog is dismissed before
     * native code takes over the screen.
     */
    void downloadCompleted()
    {
        Log.d("Blit", "XAPKFile - downloadCompleted");
        barProgressDialog.dismiss();
        //now we actually have the file; notify native code
        Log.d("DoNotStarve Debug", "__OnExpansionFileReadyNative java!");
        OnExpansionFileReadyNative();
        Log.d("DoNotStarve Debug", "__completed ok!");
    }

    /**
     * A device counts only if its source mask contains every bit of both SOURCE_GAMEPAD and
     * SOURCE_JOYSTICK; the scan stops at the first match and returns false when no device has
     * both.
     */
    boolean isGameControllerConnected()
    {
        boolean connected = false;
        int[] deviceIds = InputDevice.getDeviceIds();
        for (int deviceId : deviceIds)
        {
            InputDevice dev = InputDevice.getDevice(deviceId);
            int sources = dev.getSources();

            // Verify that the device has both gamepad buttons and control sticks.
            if (((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) &&
                    ((sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK))

            {
                // This device is a game controller.
                connected = true;
                break;
            }
        }
        return connected;
    }

    // Only physical alphabetic keyboards count
    boolean isKeyboardConnected() {
        boolean connected = false;
        int[] deviceIds = InputDevice.getDeviceIds();
        for (int deviceId : deviceIds) {
            InputDevice dev = InputDevice.getDevice(deviceId);
            int sources = dev.getSources();

            // Requires a keyboard source of alphabetic type, which excludes numeric keypads, and
            // excludes virtual devices such as the on-screen keyboard's input device.
            if (((sources & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD) &&
                    dev.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC &&
                    !dev.isVirtual()) {
                connected = true;
                break;
            }
        }
        return connected;
    }

    void askPermissions() {
        Log.d("Blit", "XAPKFile - oskPermissions");
        // From API 23 storage write access is a runtime permission; below that it was granted at
        // install. Both granted paths post the native callback with runOnUiThread, so
        // OnPermissionsGrantedNative always arrives on the UI thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (
                    (
                            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED
                    )
                    )

            {
                // The answer comes back asynchronously in onRequestPermissionsResult under request
                // code 1.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);

            }else
            {
                // --> Android 6.0 > permission already granted --> GO ON <--
                runOnUiThread(new Runnable() {
                    public void run() {
                        OnPermissionsGrantedNative();
                        return;

                    }
                });

            }
        }
        else //below android 6.0 permissions are granted at install time
        {
            // --> Android OLD <--
            runOnUiThread(new Runnable() {
                public void run() {
                    OnPermissionsGrantedNative();
                    return;

                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        Log.d("Blit", "XAPKFile - onEquestPermissionsResult");
        // Only request code 1 is handled; any other code is ignored.
        switch (requestCode)
        {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
            {
                // An empty grantResults, which is what an interrupted request returns, is treated
                // like a denial and shows the settings dialog.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    OnPermissionsGrantedNative();
                }
                else
                {
                    AlertDialog sdCardWritePermissionDialog = new AlertDialog.Builder(this)
                        .setTitle("DoNotStarve: Pocket edition")
                        .setMessage(
                            "This game requires external storage read/write permissions. Please, go to settings and enable storage permissions.")
                            .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // launch the app settings page for this package

                                    Intent settingsIntent = new Intent();
                                    // Opens this app's own details page in system settings, where
                                    // the user can turn on the storage permission.
                                    settingsIntent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    settingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    settingsIntent.setData(Uri.parse("package:" + PACKAGE_NAME));
                                    // The start goes through the application context, which needs
                                    // FLAG_ACTIVITY_NEW_TASK; NO_HISTORY and EXCLUDE_FROM_RECENTS
                                    // keep the settings screen out of the back stack and the
                                    // recents list.
                                    settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    settingsIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                    settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                                    // tell native that the activity is called
                                    OnGoneToSettingsNative();

                                    Context context = getApplicationContext();
                                    context.startActivity(settingsIntent);

                                }
                            })
                            .setNegativeButton("Exit game", new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    //close app.
                                    System.exit(0);
                                }
                            })
                            .setCancelable(false)
                            .show();
                }
            }
        }
    }

    /**
     * Emulates Back by launching the home screen instead of finishing, so this activity and its
     * native state stay alive in the background.
     */
    void DoDefaultAndroidBack()
    {
        Log.d("Blit", "XAPKFile - DoDefaultAndroidBack");
        runOnUiThread(new Runnable() {
            public void run() {
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                DoNotStarveActivity.this.startActivity(startMain);
                return;
            }
        });
    }

    /**
     * A stored language always wins. loadStringSharedPreferences returns "no_language" when
     * nothing is stored, and only then is the phone locale mapped and saved, so later locale
     * changes are ignored. For example, "pt" becomes "portuguese" and an unlisted "nl" becomes
     * "english".
     */
    public String getDontStarveLanguage()
    {
        String language = loadStringSharedPreferences(LANGUAGE_SHARED_PREF_ID);
        if (language.equals("no_language"))
        {
            // Map the phone locale to a game language, falling back to english
            language = this.getLanguage();
            if (language.equals("fr"))
                language = "french";
            else if (language.equals("de"))
                language = "german";
            
            else if (language.equals("it"))
                language = "italian";
            else if (language.equals("es"))
                language = "spanish";
            else if (language.equals("pl"))
                language = "polish";
            else if (language.equals("pt"))
                language = "portuguese";

            else if (language.equals("ja"))
                language = "japanese";
            else if (language.equals("ko"))
                language = "korean";
            else if (language.equals("zh"))
            {
                // Only the exact locale string "zh_CN" maps to simplified Chinese; "zh_TW",
                // "zh_HK" or a bare "zh" all map to traditional Chinese.
                if (Locale.getDefault().toString().equals("zh_CN"))
                    language = "simplified_chinese";
                else
                    language = "traditional_chinese";
            }
            else
                language = "english";

            this.saveStringSharedPreferences(LANGUAGE_SHARED_PREF_ID, language);
        }
        return language;
    }

    /**
     * Stores whatever string it is given, without checking it against the names
     * getDontStarveLanguage produces.
     */
    public void setDontStarveLanguage(String language)
    {
        this.saveStringSharedPreferences(LANGUAGE_SHARED_PREF_ID, language);
    }

    /**
     * Posted to the UI thread, so it can be called from any thread; the dialog cannot be cancelled
     * and its Ok button ends the process.
     */
    public void showLanguageChangeDialog(final String title, final String description)
    {
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog LanguageChangeDialog = new AlertDialog.Builder(DoNotStarveActivity.this)
                    .setTitle(title)
                    .setMessage(
                        description)
                    .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {  System.exit(0);}
                    })
                    .setCancelable(false)
                    .show();
                return;
            }
        });

    }

    public void saveStringSharedPreferences(String id, String save_string)
    {
        Log.d("Blit", "XAPKFile - saveStringSharedPreferences");
        // Uses the named file DSPrefsFile, which is separate from the activity-private preferences
        // that getSessionID, incrementSessionID and getUserID use.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(id, save_string);

        // Commit the edits!
        editor.commit();
    }

    /**
     * Any missing key returns "no_language", whatever id is asked for.
     */
    public String loadStringSharedPreferences(String id)
    {
        Log.d("Blit", "XAPKFile - loadStringSharedPreferences");
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String save_string = settings.getString(id, "no_language");

        return save_string;
    }

    /**
     * The crash text is written to DSLog.txt before CrashHandler starts, so that activity can find
     * it; NEW_TASK lets it run as a task of its own.
     */
    void nativeCrashed(String log) {
        Log.d("Blit", "XAPKFile - nativeCrashed: " + log);
        SaveCustomLog(log);
        Intent myIntent = new Intent(this, CrashHandler.class);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(myIntent);
    }

    /**
     * Saves the custom log, dumps logcat to a file in the background and blocks the calling thread
     * for up to about five seconds while it waits. It then opens a mail intent with one
     * attachment: the system log if that was saved, otherwise the custom log.
     */
    void sendLogs(String log) {
        Log.d("Blit", "XAPKFile - sendLogs");
        Log.v(TAG, "sendLogs");
        SaveCustomLog(log);

        boolean systemLogSaved = false;
        AsyncTask<Void,Void,Void> saveTask = new AsyncTask<Void,Void,Void>() {
            Process process;
            String systemLog = "";

            protected Void doInBackground(Void... params) {
                try {
                    // With -d, logcat dumps the current buffer and exits, so readAllOf sees end of
                    // stream; threadtime adds a timestamp and thread ids to each line.
                    process = Runtime.getRuntime().exec(new String[] {"logcat", "-d", "-v", "threadtime"});
                    systemLog = readAllOf(process.getInputStream());

                    File sdCard = Environment.getExternalStorageDirectory();
                    File dir = new File(sdCard.getAbsolutePath() + crashLogPath);
                    Log.v(TAG, "sendLog2: " + dir.getAbsolutePath());
                    dir.mkdirs();
                    File file = new File(dir, "DSLog_system.txt");
                    try {
                        FileOutputStream f = new FileOutputStream(file);
                        PrintWriter pw = new PrintWriter(f);
                        pw.print(systemLog);
                        pw.flush();
                        pw.close();
                        f.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        Log.i(TAG,
                                "******* File not found. Did you add a WRITE_EXTERNAL_STORAGE permission to the   manifest?");
                    } catch (IOException e) {
                        e.printStackTrace();

                    }
                }
            catch (final IOException e) {
                e.printStackTrace ();
                // No system log: the task ends cancelled, so the custom log is attached instead.
                cancel(false);
                runOnUiThread(new Runnable() { public void run() {
                Toast.makeText(DoNotStarveActivity.this, e.toString (), Toast.LENGTH_LONG).show ();
                }});
            }

            return null;
            }
            
            protected void onPostExecute(Void result) {}
            // Covers the timeout in sendLogs: when the task is cancelled, a logcat process that is
            // still running is destroyed.
            protected void onCancelled() { if (process != null) process.destroy(); }
        };
        AsyncTask<Void, Void, Void> atask = saveTask.execute();

        // wait up to a few seconds for the system log to be saved
        boolean canceled = false;
        final long start = System.currentTimeMillis();
        // Polls every 150 ms. sec is whole seconds, so 4999 ms gives 4 and the loop keeps waiting,
        // while 5000 ms gives 5 and the task is cancelled. A task that finished but was cancelled
        // counts as not saved.
        while (!canceled && !systemLogSaved) {
            if (atask.getStatus() == AsyncTask.Status.FINISHED) {
                systemLogSaved = !atask.isCancelled();
                canceled = true;
            } else {
                final long sec = (System.currentTimeMillis() - start) / 1000;
                if (sec > 4) {
                    systemLogSaved = false;
                    canceled = true;
                    // Passing true interrupts the worker thread, and onCancelled then destroys the
                    // logcat process.
                    atask.cancel(true);
                }

                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                }
            }
        }

        Log.v(TAG, "sendLogs sending mail");
        Context context = getApplicationContext();
        // Create the message
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        String modVer = "";
        try {
            // Reads a system property that names a modified firmware; if it is empty or reading it
            // fails, the subject shows "original".
            Process p = Runtime.getRuntime().exec(new String[] { "getprop", "ro.modversion" });
            modVer = readAllOf(p.getInputStream());
            modVer = modVer.trim();
        } catch (Exception e) {
        }

        if (modVer.length() == 0)
            modVer = "original";

        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { crashLogAddress, "" });
        // The placeholders take the app version name, device model, firmware value, SDK level,
        // release string and build fingerprint, in that order.
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, MessageFormat.format(
                "Custom logging version: v{0} on {1} / {2} / {3} - {4} / {5}", getVersion(context), Build.MODEL, modVer,
                Build.VERSION.SDK_INT, Build.VERSION.RELEASE, Build.FINGERPRINT));
        // The rfc822 type limits the intent to apps that handle mail messages.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");

        // add logs to attachment list
        if (systemLogSaved) {
            String filename = crashLogPath + "/DSLog_system.txt";
            File filelocation = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), filename);

            Uri path = Uri.fromFile(filelocation);
            Log.v(TAG, "trySendEmail filelocation: " + filelocation);
            emailIntent.putExtra(Intent.EXTRA_STREAM, path);
        } else {
            String filename = crashLogPath + "/DSLog.txt";
            File filelocation = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), filename);

            Uri path = Uri.fromFile(filelocation);
            Log.v(TAG, "trySendEmail filelocation: " + filelocation);
            emailIntent.putExtra(Intent.EXTRA_STREAM, path);
        }

        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Tries a direct start first and falls back to a chooser if no activity matches; if that
        // fails too, the error is shown as a toast.
        try {
            context.startActivity(emailIntent);
        } catch (ActivityNotFoundException ex) {
            try {
                context.startActivity(Intent.createChooser(emailIntent, null));
            } catch (Exception ee) {
                ee.printStackTrace();
                Toast.makeText(context, ee.toString(), Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Returns the installed versionName, or "Unknown Version" if the lookup throws.
     */
    String getVersion(Context c) {
        String s = "Unknown Version";
        try {
            s = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (Exception ex) {
        }
        return s;
    }

    /**
     * Overwrites DSLog.txt on every call, because the stream does not append; mkdirs does nothing
     * when the folder exists, and write errors are only printed to the log.
     */
    void SaveCustomLog(String data) {
        Log.v(TAG, "SaveCustomLog starting");
        
        File sdCard = Environment.getExternalStorageDirectory();
        File dir = new File(sdCard.getAbsolutePath() + crashLogPath);
        dir.mkdirs();
        File file = new File(dir, "DSLog.txt");
        try {
            FileOutputStream f = new FileOutputStream(file);
            PrintWriter pw = new PrintWriter(f);
            pw.print(data);
            pw.flush();
            pw.close();
            f.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.i(TAG, "******* File not found. Did you add a WRITE_EXTERNAL_STORAGE permission to the   manifest?");
        } catch (IOException e) {
            e.printStackTrace();

        }
    }

    /**
     * Each line gets a '\n', so "a\r\nb" comes out as "a\nb\n"; the stream is not closed here.
     */
    static String readAllOf(InputStream in) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in), 8096);
        StringBuilder out = new StringBuilder();
        String newLine = null;
        while ((newLine = bufferedReader.readLine()) != null) {
            out.append(newLine).append('\n');
        }
        
        return out.toString();
    }

    private static final float SMOOTHING_FACTOR = 0.005f;
    
    /**
     * GL texture name given by movie_SetTexture; it stays 0 until that is called and is read by
     * movie_Play.
     */
    private int m_TextureID = 0;
    /**
     * Plays a video through MediaPlayer into a SurfaceTexture bound to a GL texture.
     * onFrameAvailable sets a flag, and update latches the newest frame when asked; paused and
     * lastPaused track the player's state across the activity's pause and resume.
     */
    private static class VideoRender implements SurfaceTexture.OnFrameAvailableListener {
        private MediaPlayer mMediaPlayer = null;
        private SurfaceTexture mSurface = null;
        private boolean mUpdateSurface = false;
        private float[] mSTMatrix = new float[16];
        
        /**
         * When a new frame has been flagged, it is latched into the texture and the 16-float
         * transform matrix is returned; the same array is reused and overwritten on each call.
         * With no frame, or after an exception, which clears the flag, it returns null.
         * updateTexImage needs the texture's GL context to be current on the calling thread.
         */
        public float[] update() {
            if (true == mUpdateSurface) {
                try {
                    mSurface.updateTexImage();
                    mSurface.getTransformMatrix(mSTMatrix);
                    
                    return mSTMatrix;
                } catch( Exception ex ) {
                    Log.w("Blit", "Videorender - update - Exception");
                    StringWriter writer = new StringWriter();
                    PrintWriter printWriter = new PrintWriter( writer );
                    ex.printStackTrace( printWriter );
                    printWriter.flush();
                    String stackTrace = writer.toString();
                    
                    Log.e("DoNotStarve Debug", ex.getMessage());
                    Log.e("DoNotStarve Debug", stackTrace);
                    
                    mUpdateSurface = false;
                }
            } 
            
            return null;
        }
        
        /**
         * A linear scan that returns the first entry whose name matches exactly, or null when none
         * matches.
         */
        private static ZipEntryRO zipFindFile(ZipResourceFile zip, String fileNameInZip) {
            ZipEntryRO[] entries = zip.getAllEntries();
            
            for(ZipEntryRO entry : entries) {
                if (entry.mFileName.equals(fileNameInZip)) {
                    return entry;
                }
            }
            
            return null;
        }
        
        /**
         * Sets up the surface chain first, then finds the entry inside the expansion zip and
         * points the player at its byte range. It starts playback only if every step succeeds.
         */
        public void play(int textureID, String expansionFile, String file) {
            Log.d("DoNotStarve Debug", "Movie Play: " + expansionFile + "?" + file);
            mSurface = new SurfaceTexture(textureID);
            mSurface.setOnFrameAvailableListener(this);

            mMediaPlayer = new MediaPlayer();

            Surface surface = new Surface(mSurface);
            mMediaPlayer.setSurface(surface);
            surface.release();

            try {
                ZipResourceFile apkExpansionFile = new ZipResourceFile(expansionFile);
                ZipEntryRO entry = zipFindFile(apkExpansionFile, file);

                // On a missing entry or an IOException it returns before start, so a player exists
                // but is not playing, and paused stays false.
                if (entry == null) {
                    Log.e("DoNotStarve Debug", "Unable to entry");
                    return;
                }

                // play the stored entry directly from its offset inside the zip
                FileInputStream fis = new FileInputStream(expansionFile);
                FileDescriptor zipfd = fis.getFD();

                try {
                    // The player reads mUncompressedLength raw bytes from mOffset, so the entry
                    // must be stored uncompressed in the zip. The stream is closed once
                    // setDataSource returns, because the player no longer needs it open.
                    mMediaPlayer.setDataSource(zipfd , entry.mOffset, entry.mUncompressedLength);
                } finally {
                    fis.close();
                }
                // prepare is synchronous, so play blocks its caller until the player is ready or
                // throws.
                mMediaPlayer.prepare();
            } catch (IOException e) {
                Log.e("DoNotStarve Debug", e.getMessage());
                return;
            }

            mMediaPlayer.start();
            paused = false;
        }
        
        @Override
        synchronized public void onFrameAvailable(SurfaceTexture surface) {
              mUpdateSurface = true;
          }

        /**
         * Frees the player and the texture surface; the renderer cannot be used afterwards, which
         * is why movie_Release also drops the reference.
         */
        public void release() {
            Log.w("Blit", "VideoRender - release");
            mMediaPlayer.release();
            mSurface.release();
        }
        
        /**
         * Records the paused state before forcing a pause, so resume can restore it. A playing
         * video stores false and resumes playing, while one the game had paused stores true and
         * stays paused.
         */
        public void suspend() {
            Log.w("Blit", "VideoRender - suspend");
            lastPaused = paused;
            setPause(true);
        }
        
        public void resume() {
            setPause(lastPaused);
        }
        
        private boolean paused = false;
        private boolean lastPaused = false;
        /**
         * Does nothing when the state already matches, so repeated calls never pause or start the
         * player twice.
         */
        public void setPause(boolean _paused) {
            Log.w("Blit", "VideoRender - setPause -> " + _paused);
            if (paused != _paused) {
                if (_paused) {
                    mMediaPlayer.pause();
                }
                if (!_paused) {
                    mMediaPlayer.start();
                }
                
                paused = _paused;
            }
        }
        
        public boolean isPlaying() {
            return mMediaPlayer.isPlaying();
        }
    }
    private VideoRender m_VideoRenderer = null;
    /**
     * Must be called before movie_Play, which reads the texture name current at that moment.
     */
    public void movie_SetTexture(int textureID) {
        m_TextureID = textureID;
    }
    
    /**
     * Requires a prior movie_Play, because the renderer is used without a null check; it returns
     * null when no new frame has arrived.
     */
    public float[] movie_Update() {
        return m_VideoRenderer.update();
    }
    
    /**
     * Creates a new renderer on each call, bound to the current m_TextureID.
     */
    public void movie_Play(String expansionFile, String file) {
        m_VideoRenderer = new VideoRender();
        m_VideoRenderer.play(m_TextureID, expansionFile, file);
    }
    
    /**
     * Can be called repeatedly; after the first call the renderer is null and later calls do
     * nothing.
     */
    public void movie_Release() {
        if( m_VideoRenderer != null ) {
            m_VideoRenderer.release();
            m_VideoRenderer = null;
        }
    }
    
    /**
     * Without a renderer, movie_SetPause does nothing and movie_IsPlaying reports false.
     */
    public void movie_SetPause(boolean pause) {
        if (m_VideoRenderer != null) {
            m_VideoRenderer.setPause(pause);
        }
    }
    
    public boolean movie_IsPlaying() {
        return m_VideoRenderer != null ? m_VideoRenderer.isPlaying() : false;
    }
    
    
    
    
    /**
     * Describes one expansion file: whether it is the main file, the app version it belongs to,
     * its exact size and its expected CRC32 in hex. The downloader helpers use these to build the
     * file name and check its size.
     */
    private static class XAPKFile {
        public final boolean mIsMain;
        public final int mFileVersion;
        public final long mFileSize;
        public final String mExpectedChecksum;
        
        XAPKFile(boolean isMain, int fileVersion, long fileSize, String expectedChecksum) {
            mIsMain = isMain;
            mFileVersion = fileVersion;
            mFileSize = fileSize;
            mExpectedChecksum = expectedChecksum;
        }
        
        long getSizeInMB() {
            // Integer division truncates, so 213143957 bytes becomes 203 MB in the download
            // dialog.
            return mFileSize / (1048576); // 1024*1024
        }
    }


    /**
     * Only the entry at index curr_xAPKS is read, which is the third one: version 50 with
     * 213143957 bytes.
     */
    private static final XAPKFile[] xAPKS = {
        new XAPKFile(
            true, // true signifies a main file
            1, // the version of the APK that the file was uploaded against
            175946920, // the length of the file in bytes
            "74d0ebec" // the crc32 hex checksum of the file
        ),
        new XAPKFile(
                true, // true signifies a main file
                3, // the version of the APK that the file was uploaded against
                177308508, // the length of the file in bytes
                "c3b05c65" // the crc32 hex checksum of the file
        ),
        new XAPKFile(
                true, // true signifies a main file
                50, // the version of the APK that the file was uploaded against
                213143957, // the length of the file in bytes
                "cad8122e" // the crc32 hex checksum of the file
        )
    };

    //Metrics
    public int getBatteryLevel()
    {
        // Registering a null receiver returns the last sticky battery broadcast without listening
        // for more; the level is scaled to a percent, for example level 45 with scale 100 gives
        // 45.
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = this.getApplicationContext().registerReceiver(null, ifilter);
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        float batteryPct = level / (float)scale;
        System.out.format("Level: %d, Scale: %d\n", level, scale);
        return (int) (batteryPct * 100);
    }

    public int getSessionID()
    {
        // Reads the activity-private preferences, where the session counter starts at 0 until
        // incrementSessionID first stores a value.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        int id = prefs.getInt("SessionID", 0);

        return id;
    }

    /**
     * Reads, adds one and commits synchronously, so a getSessionID call that follows sees the new
     * value.
     */
    public void incrementSessionID()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        int id = prefs.getInt("SessionID", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("SessionID", id + 1);
        editor.commit();
    }

    /**
     * A missing UserID reads back empty, so the first call creates a random UUID and commits it,
     * and every later call returns that same id.
     */
    public String getUserID()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        String id = prefs.getString("UserID", "");
        if (id.equals(""))
        {
            id = UUID.randomUUID().toString();

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("UserID", id);
            editor.commit();
        }
        return id;
    }

    /**
     * Avoids repeating the maker name: maker "acme" with model "acme X1" gives "Acme X1", while
     * maker "acme" with model "Z2" gives "Acme Z2".
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    // Upper-cases the first letter of every whitespace-separated word
    private static String capitalize(String s) {
        if (s.isEmpty()) {
            return s;
        }
        char[] chars = s.toCharArray();
        boolean capitalizeNext = true;
        StringBuilder phrase = new StringBuilder();
        for (char c : chars) {
            // A letter right after whitespace or at the start is upper-cased, other characters are
            // copied unchanged, and only whitespace re-arms the flag; for example "acme x1"
            // becomes "Acme X1".
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c));
                capitalizeNext = false;
            } else {
                if (Character.isWhitespace(c)) {
                    capitalizeNext = true;
                }
                phrase.append(c);
            }
        }
        return phrase.toString();
    }

    /**
     * Pixel width and height of the default display, measured in the current orientation.
     */
    public int getScreenWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    public int getScreenHeight() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    public String getCountry()
    {
        return getApplicationContext().getResources().getConfiguration().locale.getCountry();
    }

    public String getLanguage()
    {
        // Returns the two-letter language code of the configuration locale, such as "fr", which
        // getDontStarveLanguage maps to a game language.
        return getApplicationContext().getResources().getConfiguration().locale.getLanguage();
    }

    /**
     * If no app can view the URI, startActivity throws ActivityNotFoundException, which reaches
     * the caller.
     */
    public void openURL(String url)
    {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }

    public void openRateApp()
    {
        // Opens the store app's page for this package as a separate task that leaves no history
        // entry; if no app handles the market scheme, it opens the store's web page in a browser
        // instead.
        Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
        }
    }
}
