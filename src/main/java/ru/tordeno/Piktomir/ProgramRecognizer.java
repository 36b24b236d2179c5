/*
 * Runs a local sign detector on a picture, reports detections above a confidence cutoff to native
 * code, and then uploads the picture with a JSON summary to a stats server. The detector is
 * created on first use and kept in a static field. Scaling happens on the calling thread, while
 * detection, the success callback and the upload run on a new thread for each call. Errors raised
 * before that thread starts go to the error callback; JSON and upload failures inside it are only
 * logged.
 */
package ru.tordeno.Piktomir;

import android.graphics.Bitmap;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Recognizes program signs on a picture with a local detection model.
 */
public class ProgramRecognizer {
    /**
     * Built from the app's assets on the first call and reused by every later call and thread.
     */
    private static SignDetector detector;

    public static native void emitErrorCallback(String text);
    public static native void emitSuccessCallback(SignPrediction[] predictions, float bmWidth, float bmHeight);
    public static native String getStatsURL();

    public static void recognizeAsync(final Bitmap originalBitmap, final String text, final String taskId) {
        try {
            if (detector == null) {
                detector = SignDetector.create(
                        Cocos2dxActivity.getContext().getAssets(),
                        "file:///android_asset/models/detection_model.pb",
                        "file:///android_asset/models/label_strings.txt");
            }

            // Scales the picture so its longer side becomes 512 while keeping the aspect ratio.
            // For example, 3000x2000 gives k = 512/3000 ≈ 0.1707, which yields 512x341. Pictures
            // smaller than that are enlarged.
            double k = (double) 512 / Math.max(originalBitmap.getWidth(), originalBitmap.getHeight());
            int newWidth = (int) Math.round(originalBitmap.getWidth() * k);
            int newHeight = (int) Math.round(originalBitmap.getHeight() * k);
            // filter false turns off bilinear filtering while scaling.
            final Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, newWidth, newHeight, false);

            Thread detectionThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.v("Piktomir", "Recognition started");
                    final List<SignPrediction> results = detector.detect(scaledBitmap);

                    List<SignPrediction> predictions = new LinkedList<>();
                    for (SignPrediction sp : results) {
                        // A detection with confidence of exactly 0.6 is kept.
                        if (sp.getConfidence() >= 0.6f) {
                            predictions.add(sp);
                        }
                    }

                    Log.v("Piktomir", "Recognition ended. Recognized " + predictions.size() + " signs");
                    // The native side receives the size of the scaled bitmap the detector actually
                    // processed, not the original size.
                    emitSuccessCallback(predictions.toArray(new SignPrediction[0]), scaledBitmap.getWidth(), scaledBitmap.getHeight());

                    // send data to stats server
                    ObjectMapper mapper = new ObjectMapper();
                    try {
                        RecognizeResult result = new RecognizeResult(predictions);
                        String json = mapper.writeValueAsString(result);
                        // The upload runs on this thread only after the native side already has
                        // its result, so a slow stats server does not delay recognition.
                        sendStats(scaledBitmap, json, taskId);

                    } catch (Exception e) {
                        Log.v("Piktomir", "Could not generate json to send stats: " + e.getLocalizedMessage());
                    }
                }
            });
            detectionThread.start();
        }catch (Exception e) {
            Log.v("Piktomir", "Local recognize Error: " + e.getLocalizedMessage());
            emitErrorCallback(e.getLocalizedMessage());
        }
    }

    public static void sendStats(Bitmap bm, String json, String taskId) {
        try {
            // Sends three parts in order: the JSON as a file, the task id as a text field and the
            // picture as JPEG. The reply is only logged.
            String url = getStatsURL();
            MultipartHttpClient client = new MultipartHttpClient(url, "UTF-8");

            client.addFilePart("processed_result", "processed_result.json", json.getBytes(Charset.forName("UTF-8")));

            client.addFormField("task_id", taskId);

            // the picture as JPEG
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            client.addFilePart("image", "image.jpg", bos.toByteArray());

            List<String> response = client.send();
            Log.v("Piktomir", "Put stats on ml server result:");
            String result = "";
            for (String line : response) {
                result += line + "\n";
            }

            Log.v("Piktomir", result);
        }catch (Exception e) {
            e.printStackTrace();
            Log.v("Piktomir", "Put stats on ml server error: " + e.getLocalizedMessage());
        }
    }
}
