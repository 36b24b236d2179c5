/*
 * Shows a live camera preview on a SurfaceView and works out the rotation that makes camera frames
 * upright for the current display rotation. Whoever creates this view opens the camera and
 * releases it. The view only attaches the camera to its surface when the surface is created, and
 * it restarts the preview with a new orientation whenever the surface changes. RecognizeActivity
 * uses the same static helpers, so a captured picture is rotated by the same angle as the preview.
 */
package ru.tordeno.Piktomir;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Класс для отображения видео с камеры в RecognizeActivity.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private SurfaceHolder holder;
    private Camera camera;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        this.camera = camera;
        holder = getHolder();
        // Registering for surface events means the preview starts only once a surface exists.
        holder.addCallback(this);
    }

    // Id of the first back-facing camera, 0 if there is none
    public static int findBackCamera() {
        // Stays 0 when no camera faces back, including when the device has no cameras.
        int camId = 0;
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo camInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(i, camInfo);
            if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                camId = i;
                break;
            }
        }
        return camId;
    }

    public static int getPreviewOrientation(int dispOrientation) {
        int cameraId = findBackCamera();
        Camera.CameraInfo camInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, camInfo);
        int degrees = 0;
        // Converts the display rotation constant to degrees; any other value keeps 0.
        switch (dispOrientation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        int result;
        // Front cameras are mirrored, so the angle is added and then inverted. For example,
        // orientation 270 at ROTATION_90 gives (270+90)%360 = 0, then (360-0)%360 = 0. Back
        // cameras subtract instead: orientation 90 gives 90 at ROTATION_0 and 0 at ROTATION_90.
        if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (camInfo.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            result = (camInfo.orientation - degrees + 360) % 360;
        }
        return result;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Log.d("Piktomir", "Error setting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Nothing can be shown until the surface exists.
        if (this.holder.getSurface() == null) return;
        try {
            // The preview must be stopped before its orientation and display change. The error is
            // ignored because the preview may not have been running yet.
            camera.stopPreview();
        } catch (Exception e) {
        }
        try {
            // This cast requires that the view was created with an Activity as its context.
            int rotation = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getRotation();
            camera.setDisplayOrientation(getPreviewOrientation(rotation));

            camera.setPreviewDisplay(this.holder);
            camera.startPreview();
        } catch (Exception e) {
            Log.d("Piktomir", "Error starting camera preview: " + e.getMessage());
        }
    }
}
