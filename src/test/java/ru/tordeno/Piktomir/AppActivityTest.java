/*
 * Checks that the game activity starts with the layout and the model assets that recognition
 * needs, and that a Bluetooth LE scan waits for the location permission. A scan first asks for
 * ACCESS_FINE_LOCATION; a denial then leaves the shadow LE scanner with no active scan, and a
 * grant starts exactly one.
 */
package ru.tordeno.Piktomir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Test
    public void startsAndScansOnceLocationIsGranted() throws Exception {
        // setup runs create, start and resume, so onCreate has set the static context that
        // AppActivity's static methods read.
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        assertNotNull(activity.getLayoutInflater().inflate(R.layout.rec_layout, null));
        assertNotNull(activity.getAssets().open("models/detection_model.pb"));
        assertNotNull(activity.getAssets().open("models/label_strings.txt"));

        // The service outlives a test; the game inits it once the app runs.
        ReflectionHelpers.setStaticField(BTLEManager.class, "service", null);
        BTLEManager.init();
        // This scan only requests the permission, as the zero count after the denial shows.
        BTLEManager.scan();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;

        // Denying first means the one scan counted afterwards can only come from the granted
        // answer.
        activity.onRequestPermissionsResult(requestCode, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(0, scans());
        activity.onRequestPermissionsResult(requestCode, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, scans());
    }

    /**
     * Counts the scans that Robolectric's shadow of the default adapter's LE scanner holds as
     * active.
     */
    private static int scans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().size();
    }
}
