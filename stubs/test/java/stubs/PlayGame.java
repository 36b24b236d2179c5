/*
 * The start: plays the game's part, which its engine and native code take on the phone, and no
 * more. It launches the app under Robolectric with the server stand-in, drives the robot over
 * Bluetooth LE, photographs the picture named by the setting piktomir.picture and has it recognized
 * on the phone and on the server. Each callback into the game is printed. Not part of the tests:
 * run it with mvn test -Dtest=PlayGame -Dpiktomir.picture=FILE (see README).
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import ru.tordeno.Piktomir.BTLEManager;
import ru.tordeno.Piktomir.MatsRecognizer;
import ru.tordeno.Piktomir.R;
import ru.tordeno.Piktomir.RecognizeActivity;

@RunWith(RobolectricTestRunner.class)
public class PlayGame {
    @Test
    public void play() throws Exception {
        AppActivity app = Robolectric.buildActivity(AppActivity.class).setup().get();
        try (StubServer server = new StubServer()) {
            System.setProperty("piktomir.statsUrl", server.url("/stats"));
            System.setProperty("piktomir.serverUrl", server.url("/recognize"));

            // The phone: Bluetooth LE on, a back camera.
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            Camera.CameraInfo camera = new Camera.CameraInfo();
            camera.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            camera.orientation = 90;
            ShadowCamera.addCameraInfo(0, camera);

            Robot robot = new Robot("00:11:22:33:44:55", UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E"),
                    UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E"));
            robot.advertise();
            BTLEManager.init();
            System.out.println("isBTLEAvailable " + BTLEManager.isBTLEAvailable());
            BTLEManager.scan();
            ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
            app.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
            robot.connect();
            NativeSide.await("BTLEManager.emitConnected", 1000);
            BTLEManager.sendData("forward");
            System.out.println("robot received " + robot.received());

            Intent intent = new Intent(app, RecognizeActivity.class)
                    .putExtra("RECOGNIZE_PATTERN", "").putExtra("RECOGNIZE_TASKID", "1");
            RecognizeActivity recognize = Robolectric.buildActivity(RecognizeActivity.class, intent).setup().get();
            recognize.findViewById(R.id.button_capture).performClick();
            NativeSide.await("ProgramRecognizer.emitSuccessCallback", 60000);
            for (StubServer.Part part : server.requests.poll(60, TimeUnit.SECONDS)) {
                System.out.println("stats part " + part.name + " " + part.fileName + " " + part.data.length + " bytes");
            }

            MatsRecognizer.recognizeOnServer(JpegCamera.picture());
            BTLEManager.cleanup();
        }
    }
}
