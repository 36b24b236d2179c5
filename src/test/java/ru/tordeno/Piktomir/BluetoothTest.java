/*
 * Exercises BTLEManager's static calls against simulated robots. The tests cover one connection
 * from end to end, with notifications switched on, data sent both ways and a disconnect from the
 * robot's side; which advertising device gets connected, going by its service; and calls made
 * before init, which must do nothing. setUp turns on LE support and the default adapter for every
 * test, and scanAsGranted runs init, scan and a granted permission answer in that order.
 */
package ru.tordeno.Piktomir;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.pm.PackageManager;

import java.util.UUID;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import stubs.NativeSide;
import stubs.Robot;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    /**
     * The service and characteristic that drivesTheRobot's robot exposes.
     */
    private static final UUID SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID CHARACTERISTIC = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");

    private AppActivity activity;

    @Before
    public void setUp() {
        // Otherwise calls recorded in an earlier test could satisfy this test's awaits.
        NativeSide.clear();
        // The service outlives a test; each starts as the game does, before init.
        ReflectionHelpers.setStaticField(BTLEManager.class, "service", null);
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Every test sets both, so the false availability in callsBeforeInitDoNothing can only
        // come from init not having run.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * scan asks for location, and the granted answer reaches BTLEManager.locationRequested through
     * AppActivity, which is what lets scanning proceed.
     */
    private void scanAsGranted() {
        BTLEManager.init();
        BTLEManager.scan();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
    }

    @Test
    public void drivesTheRobot() throws Exception {
        Robot robot = new Robot("00:11:22:33:44:55", SERVICE, CHARACTERISTIC);
        // Advertises before the scan starts, so the robot can be found by it.
        robot.advertise();
        scanAsGranted();
        assertTrue(BTLEManager.isBTLEAvailable());
        robot.connect();
        // await waits up to 1000 ms for the callback and fails the test with an AssertionError if
        // it never comes.
        NativeSide.await("BTLEManager.emitConnected", 1000);
        // Connecting must have written ENABLE_NOTIFICATION_VALUE to the characteristic's first
        // descriptor, which BLE requires before the robot's notifications are delivered.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                robot.characteristic.getDescriptors().get(0).getValue());

        robot.send("done");
        // The robot's notification arrives as the first argument of emitReceivedData, and the text
        // given to sendData is what the robot reads.
        assertEquals("done", NativeSide.await("BTLEManager.emitReceivedData", 1000)[0]);
        BTLEManager.sendData("forward");
        assertEquals("forward", robot.received());
        // A robot that leaves on its own is let go, so a new scan can connect afresh.
        robot.disconnect();
        NativeSide.await("BTLEManager.emitDisconnected", 1000);
        assertTrue(robot.connectionClosed());
    }

    @Test
    public void usesOnlyTheKnownServices() throws Exception {
        // A device with unknown UUIDs must not even get a connection attempt.
        Robot stranger = new Robot("00:11:22:33:44:66", UUID.randomUUID(), UUID.randomUUID());
        stranger.advertise();
        // A second service and characteristic pair, which BTLEManager accepts as well as SERVICE
        // and CHARACTERISTIC.
        Robot other = new Robot("00:11:22:33:44:77", UUID.fromString("00001488-0000-1000-8000-00805f9b34fb"),
                UUID.fromString("00002017-0000-1000-8000-00805f9b34fb"));
        other.advertise();
        scanAsGranted();
        assertFalse(stranger.isConnecting());
        other.connect();
        NativeSide.await("BTLEManager.emitConnected", 1000);
        BTLEManager.sendData("left");
        assertEquals("left", other.received());
        // cleanup must close the open connection at once, without waiting for a disconnect
        // callback.
        BTLEManager.cleanup();
        assertTrue(other.connectionClosed());
    }

    @Test
    public void callsBeforeInitDoNothing() {
        // setUp cleared the static service and no init runs here, so each call below must return
        // without effect and without throwing.
        assertFalse(BTLEManager.isBTLEAvailable());
        BTLEManager.scan();
        BTLEManager.locationRequested();
        BTLEManager.sendData("forward");
        BTLEManager.cleanup();
        // A scan before init must not even ask for the location permission.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
