package org.cocos2dx.javascript;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import org.cocos2dx.lib.Cocos2dxActivity;

import ru.tordeno.Piktomir.BTLEManager;

/**
 * The game's activity; the engine runs in it and calls the java side through its static methods.
 */
public class AppActivity extends Cocos2dxActivity {
    private static final int LOCATION_REQUEST = 1;

    public static Context getAppContext() {
        return getContext().getApplicationContext();
    }

    /**
     * Bluetooth LE scanning needs fine location; the answer arrives in onRequestPermissionsResult.
     */
    public static void requestLocationPermission() {
        ((Activity) getContext()).requestPermissions(
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            BTLEManager.locationRequested();
        }
    }
}
