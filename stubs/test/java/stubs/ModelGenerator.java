/*
 * Generator of the stand-in for the trained sign-detection model, which can't be had: writes
 * models/detection_model.pb with the trained graph's interface (image_tensor in; detection_boxes,
 * detection_scores, detection_classes, num_detections out). It finds one sign per quadrant, in
 * reading order, classes 1 to 4, each scored by the quadrant's darkness (1 - mean / 255).
 */
package stubs;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.tensorflow.Graph;
import org.tensorflow.Operand;
import org.tensorflow.ndarray.Shape;
import org.tensorflow.op.Ops;
import org.tensorflow.op.core.Placeholder;
import org.tensorflow.types.TFloat32;
import org.tensorflow.types.TUint8;

public class ModelGenerator {
    // Usage: ModelGenerator <assets/models folder>
    public static void main(String[] args) throws Exception {
        try (Graph graph = new Graph()) {
            Ops tf = Ops.create(graph);
            Operand<TUint8> image = tf.withName("image_tensor")
                    .placeholder(TUint8.class, Placeholder.shape(Shape.of(1, -1, -1, 3)));
            // Area resizing to 2x2 averages each quadrant; the channels' mean is its brightness.
            Operand<TFloat32> quadrants = tf.image.resizeArea(image, tf.constant(new int[]{2, 2}));
            Operand<TFloat32> brightness = tf.reshape(tf.math.mean(quadrants, tf.constant(3)), tf.constant(new int[]{1, 4}));
            tf.withName("detection_scores").math.sub(tf.constant(1f), tf.math.div(brightness, tf.constant(255f)));
            tf.withName("detection_boxes").constant(new float[][][]{{
                    {0f, 0f, .5f, .5f}, {0f, .5f, .5f, 1f}, {.5f, 0f, 1f, .5f}, {.5f, .5f, 1f, 1f}}});
            tf.withName("detection_classes").constant(new float[][]{{1f, 2f, 3f, 4f}});
            tf.withName("num_detections").constant(new float[]{4f});
            Files.write(Paths.get(args[0], "detection_model.pb"), graph.toGraphDef().toByteArray());
        }
    }
}
