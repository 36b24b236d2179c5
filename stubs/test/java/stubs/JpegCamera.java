/*
 * Stand-in for the phone's camera where Robolectric's ShadowCamera does less than the device: its
 * takePicture hands the picture callback an empty byte array, this one a real JPEG of the picture
 * that its caller gives, else of the image file named by the setting piktomir.picture.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class JpegCamera extends ShadowCamera {
    /** What the lens sees; null for the file of the setting piktomir.picture. */
    public static Bitmap picture;

    @RealObject
    private Camera camera;

    public static Bitmap picture() throws IOException {
        if (picture != null) {
            return picture;
        }
        byte[] file = Files.readAllBytes(Paths.get(System.getProperty("piktomir.picture")));
        return BitmapFactory.decodeByteArray(file, 0, file.length);
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            picture().compress(Bitmap.CompressFormat.JPEG, 95, bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        jpeg.onPictureTaken(bytes.toByteArray(), camera);
    }
}
