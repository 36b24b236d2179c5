/*
 * Compresses a bitmap to JPEG, uploads it on the calling thread to a server whose URL comes from
 * native code, and reports either the reply text or the error message back to native code.
 */
package ru.tordeno.Piktomir;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Recognizes a picture on a remote server.
 */
public class MatsRecognizer {
    public static native void emitSuccessCallback(String result);
    public static native void emitErrorCallback(String result);
    public static native String getServerURL();

    public static void recognizeOnServer(Bitmap bm) {
        try {
            String url = getServerURL();
            MultipartHttpClient client = new MultipartHttpClient(url, "UTF-8");

            // send the picture as JPEG
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Quality 100 gives the largest JPEG, and the whole file is held in memory before it
            // is uploaded.
            bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);

            client.addFilePart("picture", "image.jpg", bos.toByteArray());

            List<String> response = client.send();
            Log.v("Piktomir", "SERVER REPLIED:");
            String result = "";
            // A newline follows every line, so a non-empty reply always ends with one.
            for (String line : response) {
                result += line + "\n";
            }

            Log.v("Piktomir", result);
            emitSuccessCallback(result);
        }catch (Exception e) {
            e.printStackTrace();
            Log.v("Piktomir", "SERVER ERROR: " + e.getLocalizedMessage());
            emitErrorCallback(e.getLocalizedMessage());
        }
    }
}
