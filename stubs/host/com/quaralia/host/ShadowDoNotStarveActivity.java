/*
 * Stand-in for the game's native engine: the activity's native callbacks, each logged under the
 * tag "Engine", so a run shows what reached the engine.
 */
package com.quaralia.host;

import android.util.Log;

import com.quaralia.doNotStarvePocket.DoNotStarveActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DoNotStarveActivity.class)
public class ShadowDoNotStarveActivity extends ShadowNativeActivity {
    @Implementation
    public void OnExpansionFileReadyNative() {
        // Only logs the call, and no native engine code runs in this stub.
        Log.i("Engine", "OnExpansionFileReadyNative");
    }

    @Implementation
    public void OnPermissionsGrantedNative() {
        Log.i("Engine", "OnPermissionsGrantedNative");
    }

    @Implementation
    public void OnGoneToSettingsNative() {
        Log.i("Engine", "OnGoneToSettingsNative");
    }
}
