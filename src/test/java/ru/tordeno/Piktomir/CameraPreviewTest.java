/*
 * Checks how CameraPreview picks a camera and turns its preview. With only a front camera that
 * camera is used; a back camera registered later is preferred. The expected angle follows both the
 * display rotation and how the camera is mounted.
 */
package ru.tordeno.Piktomir;

import static org.junit.Assert.assertEquals;

import android.hardware.Camera;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviewTest {
    /**
     * Registers a camera under the given id with Robolectric's ShadowCamera; RecognizeActivityTest
     * uses this too.
     */
    static void camera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    @Test
    public void previewTurnsWithTheDisplayAndMirrorsTheFrontCamera() {
        // Only a front camera: it is the one used, its angle negated.
        camera(0, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        assertEquals(90, CameraPreview.getPreviewOrientation(Surface.ROTATION_0));
        assertEquals(0, CameraPreview.getPreviewOrientation(Surface.ROTATION_90));

        // A back camera after it is preferred.
        camera(1, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        // The back camera's id, 1 here, even though the front camera was registered first.
        assertEquals(1, CameraPreview.findBackCamera());
        // The expected values equal 90 minus the display's degrees, modulo 360: 0 gives 90, 90
        // gives 0, and 270 gives -180, which is 180.
        assertEquals(90, CameraPreview.getPreviewOrientation(Surface.ROTATION_0));
        assertEquals(0, CameraPreview.getPreviewOrientation(Surface.ROTATION_90));
        assertEquals(180, CameraPreview.getPreviewOrientation(Surface.ROTATION_270));
    }
}
