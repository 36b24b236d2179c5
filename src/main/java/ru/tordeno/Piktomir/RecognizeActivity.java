/*
 * Opens the back camera and shows its preview with two bars that hide everything outside a centred
 * square. On the capture button it takes one picture, crops it to that square, rotates it upright
 * and hands it to ProgramRecognizer, then closes. The camera object is shared by onCreate, the
 * preview view, the capture button, the picture callback and onDestroy. The text and task id
 * passed on come from the starting intent's extras.
 */
package ru.tordeno.Piktomir;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

/**
 * Активность съёмки задания камерой: делает квадратный снимок
 * и передаёт его в ProgramRecognizer для распознавания.
 */
public class RecognizeActivity extends Activity {

    private Camera camera;
    private CameraPreview preview;

    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // Decodes the JPEG bytes delivered by the camera.
            Bitmap originalBmp = BitmapFactory.decodeByteArray(data, 0, data.length);
            int w = originalBmp.getWidth();
            int h = originalBmp.getHeight();
            // Takes the centred square whose edge is the shorter side; for example, 4000x3000
            // gives edge = 3000, x = 500 and y = 0.
            int edge = (w > h) ? h : w;
            int x = (w - edge) / 2;
            int y = (h - edge) / 2;

            // The picture is rotated by the same angle as the preview, so the square comes out the
            // same way up as it appeared on screen.
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            int deg = CameraPreview.getPreviewOrientation(rotation);
            Matrix m = new Matrix();
            m.postRotate(deg);
            // Crops and rotates in one step with filtering. A square keeps its size under the
            // right-angle rotations the orientation helper returns.
            Bitmap b = Bitmap.createBitmap(originalBmp, x, y, edge, edge, m,true);
            originalBmp.recycle();

            Bitmap bm = b.copy(Bitmap.Config.ARGB_8888, true);

            // The camera is not used after a single capture, and the activity finishes right away.
            RecognizeActivity.this.camera.release();

            Intent intent = getIntent();

            // recognizeAsync returns once detection has moved to its own thread, so finishing next
            // does not stop recognition.
            ProgramRecognizer.recognizeAsync(bm, intent.getStringExtra("RECOGNIZE_PATTERN"), intent.getStringExtra("RECOGNIZE_TASKID"));

            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rec_layout);

        try {
            // Any failure while opening or configuring the camera ends the activity before the
            // preview is built, so the rest of onCreate can assume a working camera.
            int cameraId = CameraPreview.findBackCamera();
            camera = Camera.open(cameraId);

            Camera.Parameters params = camera.getParameters();
            // The first sizes in the camera's lists are taken as they are, with no choice by
            // aspect ratio.
            Camera.Size size = params.getSupportedPreviewSizes().get(0);
            params.setPreviewSize(size.width, size.height);
            size = params.getSupportedPictureSizes().get(0);
            params.setPictureSize(size.width, size.height);
            // If the camera rejects any of these parameters, setParameters throws and the catch
            // below handles it.
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            camera.setParameters(params);

        }catch (Exception e) {
            Log.d("Piktomir", "Error opening camera: " + e.getMessage());
            finish();
            return;
        }

        preview = new CameraPreview(this, camera);
        FrameLayout previewParent = findViewById(R.id.camera_preview);
        previewParent.addView(preview);

        Button captureButton = findViewById(R.id.button_capture);
        captureButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // takePicture needs a running preview, which CameraPreview starts when its
                        // surface is created.
                        camera.takePicture(null, null, pictureCallback);
                    }
                }
        );
    }

    /**
     * Releases the camera when the activity closes without a capture, or after a failed setup.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (camera != null) {
            camera.release();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // This runs on every focus change, after layout, so measured sizes are available. It sizes
        // the two overlay bars so that the visible area between them is a square whose edge is the
        // preview's shorter side.
        FrameLayout previewParent = findViewById(R.id.camera_preview);
        RelativeLayout overlayWidgetLeftRight = findViewById(R.id.camera_overlay_width_button);
        RelativeLayout overlay = findViewById(R.id.camera_overlay);

        // size of live preview after UI changes
        int w = previewParent.getMeasuredWidth();
        int h = previewParent.getMeasuredHeight();

        RelativeLayout.LayoutParams lpLeft = (RelativeLayout.LayoutParams) overlay.getLayoutParams();
        RelativeLayout.LayoutParams lpRight = (RelativeLayout.LayoutParams) overlayWidgetLeftRight.getLayoutParams();

        // screen in portrait mode
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // In portrait the bars sit above and below, each (h-w)/2 tall; a 1080x1920 preview
            // gives 420-pixel bars around a 1080 square.
            int barSize = (h - w) / 2;
            lpLeft.width = w;
            lpLeft.height = barSize;
            // The rule from the other orientation is removed so repeated calls do not leave both
            // rules.
            lpLeft.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            lpLeft.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
            overlay.setLayoutParams(lpLeft);

            lpRight.width = w;
            lpRight.height = barSize;
            lpRight.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            lpRight.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            overlayWidgetLeftRight.setLayoutParams(lpRight);
        } else {
            // In landscape the bars sit left and right, each (w-h)/2 wide; a 1920x1080 preview
            // gives 420-pixel bars.
            int barSize = (w - h) / 2;
            lpLeft.width = barSize;
            lpLeft.height = h;
            lpLeft.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            lpLeft.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
            overlay.setLayoutParams(lpLeft);

            lpRight.width = barSize;
            lpRight.height = h;
            lpRight.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            lpRight.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            overlayWidgetLeftRight.setLayoutParams(lpRight);
        }
    }
}
