/*
 * Drives RecognizeActivity on Robolectric with one back camera mounted at 90 degrees. A capture is
 * cropped and recognized, the result is reported through ProgramRecognizer's success callback, and
 * then the activity finishes with its camera released. The two overlay bars fill what the centred
 * square leaves, in portrait and in landscape. The camera is released both when the activity is
 * left without a capture and when the camera cannot be set up.
 */
package ru.tordeno.Piktomir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import stubs.JpegCamera;
import stubs.NativeSide;

@RunWith(RobolectricTestRunner.class)
public class RecognizeActivityTest {
    @Before
    public void setUp() {
        // Clears callbacks recorded by earlier tests, so they cannot satisfy this test's awaits.
        NativeSide.clear();
        CameraPreviewTest.camera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        // The stub's onCreate sets the static context that the app's static helpers read.
        Robolectric.buildActivity(AppActivity.class).setup();
    }

    private static ActivityController<RecognizeActivity> open() {
        // Extras with a pattern and task id "7".
        Intent intent = new Intent().putExtra("RECOGNIZE_PATTERN", "pattern").putExtra("RECOGNIZE_TASKID", "7");
        return Robolectric.buildActivity(RecognizeActivity.class, intent).setup();
    }

    @Test
    public void captureCropsRecognizesAndFinishes() throws Exception {
        // Left half dark: the back camera's 90 degrees turn it into the upper half.
        JpegCamera.picture = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        JpegCamera.picture.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(JpegCamera.picture);
        canvas.clipRect(0, 0, 400, 600);
        canvas.drawColor(Color.BLACK);
        RecognizeActivity activity = open().get();
        // JpegCamera hands the picture callback a JPEG of the bitmap above.
        activity.findViewById(R.id.button_capture).performClick();

        Object[] result = NativeSide.await("ProgramRecognizer.emitSuccessCallback", 30000);
        SignPrediction[] signs = (SignPrediction[]) result[0];
        // The generated model scores each quadrant by darkness: the upper two, classes 1 and 2,
        // are black and score about 1, the white lower two about 0, so exactly the first two
        // labels remain.
        assertEquals(2, signs.length);
        assertEquals("forward", signs[0].getLabel());
        assertEquals("left", signs[1].getLabel());
        // The 600x600 square, scaled to 512
        assertEquals(512f, result[1]);
        assertEquals(512f, result[2]);
        // A successful capture must both release the camera and finish the activity.
        assertTrue(cameraReleased(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void overlayBarsCoverAllButTheSquare() {
        check(open().get(), true);
    }

    @Test
    @Config(qualifiers = "land")
    public void overlayBarsCoverAllButTheSquareInLandscape() {
        check(open().get(), false);
    }

    // The bars take what the centred square leaves: above and below it, or left and right of it.
    private static void check(RecognizeActivity activity, boolean portrait) {
        // Focus is delivered by hand before the bars are read.
        activity.onWindowFocusChanged(true);
        FrameLayout preview = activity.findViewById(R.id.camera_preview);
        int w = preview.getMeasuredWidth();
        int h = preview.getMeasuredHeight();
        RelativeLayout.LayoutParams first = (RelativeLayout.LayoutParams) activity.findViewById(R.id.camera_overlay).getLayoutParams();
        RelativeLayout.LayoutParams second = (RelativeLayout.LayoutParams) activity.findViewById(R.id.camera_overlay_width_button).getLayoutParams();
        // For example, a 480×800 preview in portrait gives two 480×160 bars and leaves a 480×480
        // square; 800×480 in landscape gives two 160×480 bars.
        for (RelativeLayout.LayoutParams bar : new RelativeLayout.LayoutParams[]{first, second}) {
            assertEquals(portrait ? w : (w - h) / 2, bar.width);
            assertEquals(portrait ? (h - w) / 2 : h, bar.height);
        }
        // The first bar sits at the top, or the left in landscape, and the second at the bottom,
        // or the right.
        assertEquals(RelativeLayout.TRUE, first.getRule(portrait ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_LEFT));
        assertEquals(RelativeLayout.TRUE, second.getRule(portrait ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.ALIGN_PARENT_RIGHT));
    }

    private static boolean cameraReleased(RecognizeActivity activity) {
        // Reads the activity's private field camera by its name, so renaming that field breaks
        // these tests.
        return shadowOf((Camera) ReflectionHelpers.getField(activity, "camera")).isReleased();
    }

    @Test
    public void leavingWithoutCaptureReleasesTheCamera() {
        ActivityController<RecognizeActivity> controller = open();
        assertFalse(cameraReleased(controller.get()));
        // Leaving through pause, stop and destroy without a capture must still release the camera.
        controller.pause().stop().destroy();
        assertTrue(cameraReleased(controller.get()));
    }

    @Test
    public void cameraThatCannotBeSetUpFinishes() {
        Camera camera = Camera.open(0);
        // The camera is opened only to change its shadow parameters so that the activity's setup
        // fails, then released so that the activity can open it.
        shadowOf(camera.getParameters()).initSupportedPreviewSizes();
        camera.release();
        ActivityController<RecognizeActivity> controller = open();
        // The activity finishes at once, yet still releases the camera when it is destroyed.
        assertTrue(controller.get().isFinishing());
        controller.destroy();
        assertTrue(cameraReleased(controller.get()));
    }
}
