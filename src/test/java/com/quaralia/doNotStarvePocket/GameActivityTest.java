/*
 * Tests DoNotStarveActivity's host-side services: lifecycle and immersive mode, tablet detection,
 * the storage permission flow, language detection saved in shared preferences, device and session
 * metrics, input device detection, Back, and links. engineCalls and shownDialog are shared with
 * the other test classes. engineCalls gives the calls the shadowed native methods log under
 * "Engine", and shownDialog gives the latest dialog only while it still shows. Each test gets a
 * freshly created, started and resumed activity.
 */
package com.quaralia.doNotStarvePocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.View;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    private ActivityController<DoNotStarveActivity> controller;
    private DoNotStarveActivity game;

    @Before
    public void launch() {
        // The controller is kept so a test can step the lifecycle further.
        controller = Robolectric.buildActivity(DoNotStarveActivity.class).create().start().resume();
        game = controller.get();
    }

    static List<String> engineCalls() {
        List<String> calls = new ArrayList<>();
        // Messages come back in logging order, so tests can check both which engine calls arrived
        // and their sequence.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Engine")) {
            calls.add(item.msg);
        }
        return calls;
    }

    static AlertDialog shownDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed dialog stays the latest one, so isShowing filters it out and null means no
        // dialog is up.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void launchRunsTheLifecycleAndGoesImmersive() {
        assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals("com.quaralia.doNotStarvePocket", DoNotStarveActivity.PACKAGE_NAME);
        // The default test screen is not a tablet. aSevenInchScreenIsATablet changes the
        // qualifiers to flip this.
        assertFalse(game.isTablet);
        View decor = game.getWindow().getDecorView();
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);

        // The bars come back: immersive mode is applied again.
        decor.setSystemUiVisibility(0);
        // Dispatching the change lets the activity's visibility listener run and set the immersive
        // flags again.
        decor.dispatchSystemUiVisibilityChanged(0);
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);

        // Runs a full trip to the background and back, then destroys the activity, so any
        // lifecycle callback that throws fails the test.
        controller.pause().stop().restart().start().resume().pause().stop().destroy();
        assertTrue(game.isDestroyed());
    }

    @Test
    @Config(qualifiers = "w960dp-h600dp-land-xhdpi")
    public void aSevenInchScreenIsATablet() {
        assertTrue(game.isTablet);
    }

    @Test
    public void permissionAlreadyGrantedGoesOn() {
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // When the permission is already granted, the engine is told at once.
        game.askPermissions();
        assertEquals(List.of("OnPermissionsGrantedNative"), engineCalls());
    }

    @Test
    public void permissionAnswersGoOnOrOfferTheSettings() {
        // When it is not granted, the request goes out and the engine hears nothing until an
        // answer comes.
        game.askPermissions();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(game).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(engineCalls().isEmpty());

        // An empty answer, as from a cancelled request, still ends in a dialog.
        game.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertTrue(shownDialog() != null);
        shownDialog().dismiss();
        // A refusal shows the dialog that offers the app's settings, and the engine is not told.
        game.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = shownDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("storage permissions"));
        assertTrue(engineCalls().isEmpty());

        // Choosing settings tells the engine first, then opens the details page for
        // package:com.quaralia.doNotStarvePocket.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("OnGoneToSettingsNative"), engineCalls());
        Intent settings = shadowOf(game.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.quaralia.doNotStarvePocket"), settings.getData());

        // A grant that arrives later, such as after the settings page, still reaches the engine.
        game.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of("OnGoneToSettingsNative", "OnPermissionsGrantedNative"), engineCalls());
    }

    @Test
    public void languageIsDetectedOnceAndSaved() {
        // A key that was never saved gives "no_language".
        assertEquals("no_language", game.loadStringSharedPreferences("anything"));
        // Each locale qualifier maps to a game language. Chinese is split by region, and any other
        // locale, such as ru, falls back to english.
        String[][] rules = {{"fr", "french"}, {"de", "german"}, {"it", "italian"}, {"es", "spanish"},
                {"pl", "polish"}, {"pt", "portuguese"}, {"ja", "japanese"}, {"ko", "korean"},
                {"zh-rCN", "simplified_chinese"}, {"zh-rTW", "traditional_chinese"}, {"ru", "english"}};
        for (String[] rule : rules) {
            RuntimeEnvironment.setQualifiers(rule[0]);
            Locale.setDefault(RuntimeEnvironment.getApplication().getResources().getConfiguration().locale);
            // The saved choice is cleared each round, because a saved language is returned without
            // detecting again.
            game.getSharedPreferences(DoNotStarveActivity.PREFS_NAME, 0).edit().clear().commit();
            assertEquals(rule[0], rule[1], game.getDontStarveLanguage());
        }
        RuntimeEnvironment.setQualifiers("fr");
        // Switching to fr without clearing still gives the "english" saved in the ru round, which
        // shows detection happens once.
        assertEquals("english", game.getDontStarveLanguage());
        game.setDontStarveLanguage("german");
        assertEquals("german", game.getDontStarveLanguage());

        game.showLanguageChangeDialog("Language", "Restart to apply");
        assertEquals("Restart to apply", shadowOf(shownDialog()).getMessage().toString());
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void metricsDescribeTheDeviceAndTheSession() {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100);
        // The level is read from the sticky ACTION_BATTERY_CHANGED broadcast: level 45 with scale
        // 100 reads as 45.
        game.sendStickyBroadcast(battery);
        assertEquals(45, game.getBatteryLevel());

        assertEquals(0, game.getSessionID());
        game.incrementSessionID();
        assertEquals(1, game.getSessionID());
        // The user ID is made once and then returned unchanged.
        String user = game.getUserID();
        assertFalse(user.isEmpty());
        assertEquals(user, game.getUserID());

        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("samsung 1x model");
        // A model starting with the manufacturer in the same case is used alone, with its words
        // capitalised ("samsung 1x model" gives "Samsung 1X Model").
        assertEquals("Samsung 1X Model", game.getDeviceName());
        ShadowBuild.setModel("Samsung galaxy");
        // The prefix test is case-sensitive, so "Samsung galaxy" gets the capitalised manufacturer
        // in front and keeps its own case.
        assertEquals("Samsung Samsung galaxy", game.getDeviceName());

        assertEquals(game.getResources().getDisplayMetrics().widthPixels, game.getScreenWidth());
        assertEquals(game.getResources().getDisplayMetrics().heightPixels, game.getScreenHeight());
        // The default test screen is not square, so this catches width and height being swapped.
        assertNotEquals(game.getScreenWidth(), game.getScreenHeight());
        // Both values come from the fr-rFR qualifier set on this test.
        assertEquals("FR", game.getCountry());
        assertEquals("fr", game.getLanguage());
    }

    @Test
    public void inputDevicesNeedTheirWholeKind() {
        assertFalse(game.isGameControllerConnected());
        assertFalse(game.isKeyboardConnected());
        InputManager input = (InputManager) game.getSystemService(Context.INPUT_SERVICE);
        // Gamepad sources alone do not count as a controller, and a non-alphabetic keyboard does
        // not count as a keyboard.
        shadowOf(input).addInputDevice(new InputDevice.Builder().setId(3)
                .setSources(InputDevice.SOURCE_GAMEPAD).setKeyboardType(InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC).build());
        // A device with a negative ID is ignored even though it is an alphabetic keyboard.
        shadowOf(input).addInputDevice(new InputDevice.Builder().setId(-1)
                .setSources(InputDevice.SOURCE_KEYBOARD).setKeyboardType(InputDevice.KEYBOARD_TYPE_ALPHABETIC).build());
        assertFalse(game.isGameControllerConnected());
        assertFalse(game.isKeyboardConnected());
        // Only a device with both GAMEPAD and JOYSTICK sources counts as a controller.
        shadowOf(input).addInputDevice(new InputDevice.Builder().setId(4)
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build());
        shadowOf(input).addInputDevice(new InputDevice.Builder().setId(5)
                .setSources(InputDevice.SOURCE_KEYBOARD).setKeyboardType(InputDevice.KEYBOARD_TYPE_ALPHABETIC).build());
        assertTrue(game.isGameControllerConnected());
        assertTrue(game.isKeyboardConnected());
    }

    @Test
    public void backGoesToTheHomeScreen() {
        // Back opens the home screen instead of finishing, leaving the game running in the
        // background.
        game.DoDefaultAndroidBack();
        Intent home = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(game.isFinishing());
    }

    @Test
    public void linksOpenTheStoreOrTheWebPage() {
        // Any URL is opened as a plain VIEW intent on its address.
        game.openURL("https://example.org/news");
        assertEquals(Uri.parse("https://example.org/news"), shadowOf(game).getNextStartedActivity().getData());

        // With checkActivities, starting an intent nothing resolves fails, so openRateApp's choice
        // depends on what is registered.
        shadowOf(game.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.quaralia.doNotStarvePocket"));
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        game.openRateApp();
        // When only the web page resolves, rating opens it.
        assertEquals(web.getData(), shadowOf(game).getNextStartedActivity().getData());

        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.quaralia.doNotStarvePocket"));
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(store, new ResolveInfo());
        game.openRateApp();
        assertEquals(store.getData(), shadowOf(game).getNextStartedActivity().getData());
    }
}
