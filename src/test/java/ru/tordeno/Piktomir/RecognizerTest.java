/*
 * Runs ProgramRecognizer and MatsRecognizer against a local HTTP server whose URLs reach them
 * through system properties, which NativeSide's getters return. A 1000×600 picture in four shaded
 * quadrants checks which detections pass, the scaled size reported with them, and the multipart
 * statistics upload of JSON, task id and JPEG. It also checks the server round trip with both its
 * success and its error callback. Each test clears the recorded callbacks and closes its server
 * afterwards.
 */
package ru.tordeno.Piktomir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.javascript.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.NativeSide;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RecognizerTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        NativeSide.clear();
        Robolectric.buildActivity(AppActivity.class).setup();
        server = new StubServer();
        // The URLs point at this test's server, so they are set only after the server has started.
        System.setProperty("piktomir.statsUrl", server.url("/stats"));
        System.setProperty("piktomir.serverUrl", server.url("/recognize"));
    }

    @After
    public void tearDown() {
        server.close();
    }

    // Quadrants black, white, light grey (score 0.56) and dark grey (score 0.75)
    private static Bitmap picture() {
        // i % 2 picks the column and i / 2 the row: i = 3 clips 500..1000 × 300..600, the lower
        // right quadrant.
        Bitmap bm = Bitmap.createBitmap(1000, 600, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        // Darkness gives 1 - 112/255 ≈ 0.56 for the light grey and 1 - 64/255 ≈ 0.75 for the dark
        // grey.
        int[] colors = {Color.BLACK, Color.WHITE, Color.rgb(112, 112, 112), Color.rgb(64, 64, 64)};
        for (int i = 0; i < 4; i++) {
            // save and restore limit each clip to its own quadrant; without them the clips would
            // intersect, and later quadrants would draw nothing.
            canvas.save();
            canvas.clipRect(i % 2 * 500, i / 2 * 300, i % 2 * 500 + 500, i / 2 * 300 + 300);
            canvas.drawColor(colors[i]);
            canvas.restore();
        }
        return bm;
    }

    @Test
    public void recognizesConfidentSignsOnTheScaledPicture() throws Exception {
        ProgramRecognizer.recognizeAsync(picture(), "pattern", "7");
        Object[] result = NativeSide.await("ProgramRecognizer.emitSuccessCallback", 30000);
        SignPrediction[] signs = (SignPrediction[]) result[0];
        // Black (about 1) and dark grey (0.75) are kept while white and light grey (0.56) are
        // dropped; they map to the first and fourth label lines.
        assertEquals(2, signs.length);
        assertEquals("forward", signs[0].getLabel());
        assertEquals(1f, signs[0].getConfidence(), 0.02f);
        assertEquals("paint", signs[1].getLabel());
        assertEquals(0.75f, signs[1].getConfidence(), 0.02f);
        // The 1000×600 picture is scaled so its longer side is 512: 600 × 512 / 1000 = 307.2,
        // reported as 307.
        assertEquals(512f, result[1]);
        assertEquals(307f, result[2]);

        // A null bitmap must end in the error callback rather than an exception.
        ProgramRecognizer.recognizeAsync(null, "pattern", "7");
        NativeSide.await("ProgramRecognizer.emitErrorCallback", 1000);
    }

    @Test
    public void sendsStats() throws Exception {
        ProgramRecognizer.recognizeAsync(picture(), "pattern", "7");
        // poll gives null if no request comes within 30 s, and the test then fails at parts.get.
        List<StubServer.Part> parts = server.requests.poll(30, TimeUnit.SECONDS);
        assertEquals("processed_result.json", parts.get(0).fileName);
        JsonNode json = new ObjectMapper().readTree(parts.get(0).data);
        assertEquals(2, json.get("width").asInt());
        assertEquals(1, json.get("height").asInt());
        // signs lists the kept labels in the same order as the success callback.
        assertEquals("[\"forward\",\"paint\"]", json.get("signs").toString());
        assertEquals("task_id", parts.get(1).name);
        // The task id part carries the "7" passed to recognizeAsync.
        assertEquals("7", new String(parts.get(1).data, StandardCharsets.UTF_8));
        assertEquals("image.jpg", parts.get(2).fileName);
        Bitmap image = BitmapFactory.decodeByteArray(parts.get(2).data, 0, parts.get(2).data.length);
        // The uploaded JPEG is the scaled 512×307 picture, not the 1000×600 original.
        assertEquals(512, image.getWidth());
        assertEquals(307, image.getHeight());
    }

    @Test
    public void recognizesOnServer() throws Exception {
        MatsRecognizer.recognizeOnServer(picture());
        String reply = (String) NativeSide.await("MatsRecognizer.emitSuccessCallback", 1000)[0];
        assertTrue(reply, reply.matches("picture image\\.jpg \\d+\n"));

        // A path the server does not serve answers 404, and that status must appear in the error
        // callback's text.
        System.setProperty("piktomir.serverUrl", server.url("/missing"));
        MatsRecognizer.recognizeOnServer(picture());
        assertTrue(((String) NativeSide.await("MatsRecognizer.emitErrorCallback", 1000)[0]).contains("404"));
    }
}
