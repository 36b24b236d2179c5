/*
 * Loads a frozen TensorFlow detection graph and its label list from app assets, then runs bitmaps
 * through it and turns the raw output tensors into SignPrediction objects with boxes in pixels.
 * create must run first: it reads the whole model into memory, imports it into a Graph, reads the
 * labels and wraps a Session over the graph, which every detect call then reuses. detect packs the
 * bitmap into an RGB byte tensor, feeds it as image_tensor and fetches boxes, scores, classes and
 * the detection count, in that order, which fixes the indexes used to read the Result.
 */
package ru.tordeno.Piktomir;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.tensorflow.Graph;
import org.tensorflow.Result;
import org.tensorflow.Session;
import org.tensorflow.ndarray.Shape;
import org.tensorflow.ndarray.buffer.DataBuffers;
import org.tensorflow.proto.GraphDef;
import org.tensorflow.types.TFloat32;
import org.tensorflow.types.TUint8;

/**
 * Finds program signs on a picture with a frozen TensorFlow object detection graph.
 */
public class SignDetector {
    private static final String ASSET_PREFIX = "file:///android_asset/";

    private final Session session;
    /**
     * Index 0 holds the label of class 1, because detect subtracts one from each class number.
     */
    private final List<String> labels;

    private SignDetector(Session session, List<String> labels) {
        this.session = session;
        this.labels = labels;
    }

    /**
     * Loads the graph and the label list, one label a line; a file:///android_asset/ name is an
     * asset path.
     */
    public static SignDetector create(AssetManager assets, String modelFile, String labelFile) throws IOException {
        ByteArrayOutputStream model = new ByteArrayOutputStream();
        try (InputStream in = assets.open(modelFile.replace(ASSET_PREFIX, ""))) {
            byte[] buffer = new byte[8192];
            // With a non-empty buffer, read blocks until it returns at least one byte or -1 at end
            // of stream, so the loop stops only at the end.
            for (int n; (n = in.read(buffer)) > 0; ) {
                model.write(buffer, 0, n);
            }
        }
        Graph graph = new Graph();
        // The imported graph must contain image_tensor and the four detection_ operations that
        // detect names, or its feed and fetch calls fail.
        graph.importGraphDef(GraphDef.parseFrom(model.toByteArray()));

        List<String> labels = new ArrayList<>();
        // Every line is trimmed and added, blank ones too, so line n always stays the label of
        // class n.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                assets.open(labelFile.replace(ASSET_PREFIX, "")), Charset.forName("UTF-8")))) {
            for (String line; (line = reader.readLine()) != null; ) {
                labels.add(line.trim());
            }
        }
        return new SignDetector(new Session(graph), labels);
    }

    /**
     * One prediction per detection, its box in pixels of the given bitmap.
     */
    public List<SignPrediction> detect(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Bitmap.getPixels fills one packed ARGB int per pixel, row by row.
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] rgb = new byte[w * h * 3];
        for (int i = 0; i < pixels.length; i++) {
            // The shifts keep red, green and blue and drop alpha, and the byte cast keeps the low
            // 8 bits: 0xFF70A0C0 gives 0x70, 0xA0, 0xC0.
            rgb[i * 3] = (byte) (pixels[i] >> 16);
            rgb[i * 3 + 1] = (byte) (pixels[i] >> 8);
            rgb[i * 3 + 2] = (byte) pixels[i];
        }

        List<SignPrediction> predictions = new ArrayList<>();
        // Shape 1×h×w×3 is a batch of one picture, rows first, in the byte order built above; the
        // tensor and the Result close after the loop, which only copies primitive floats out of
        // them.
        try (TUint8 image = TUint8.tensorOf(Shape.of(1, h, w, 3), DataBuffers.of(rgb, true, false));
             Result result = session.runner()
                     .feed("image_tensor", image)
                     .fetch("detection_boxes")
                     .fetch("detection_scores")
                     .fetch("detection_classes")
                     .fetch("num_detections")
                     .run()) {
            // Result indexes follow the fetch order: 0 boxes, 1 scores, 2 classes, 3 count.
            TFloat32 boxes = (TFloat32) result.get(0);
            TFloat32 scores = (TFloat32) result.get(1);
            TFloat32 classes = (TFloat32) result.get(2);
            // The count is truncated from its float and sets how many leading rows of the other
            // outputs are read.
            int count = (int) ((TFloat32) result.get(3)).getFloat(0);
            for (int i = 0; i < count; i++) {
                // Boxes are ymin, xmin, ymax, xmax as fractions; classes are line numbers in the
                // label list.
                float top = boxes.getFloat(0, i, 0) * h;
                float left = boxes.getFloat(0, i, 1) * w;
                float bottom = boxes.getFloat(0, i, 2) * h;
                // On a 512×307 bitmap, the box .5, .5, 1, 1 gives top 153.5, left 256, bottom 307
                // and right 512, so the prediction gets width 256 and height 153.5.
                float right = boxes.getFloat(0, i, 3) * w;
                // Class 1 takes the first label line; a class of 0 or one above the label count
                // throws IndexOutOfBoundsException.
                String label = labels.get((int) classes.getFloat(0, i) - 1);
                predictions.add(new SignPrediction(String.valueOf(i), label, scores.getFloat(0, i),
                        left, top, right - left, bottom - top));
            }
        }
        // Predictions keep the model's row order, and their ids are the row positions as text:
        // "0", "1" and so on.
        return predictions;
    }
}
