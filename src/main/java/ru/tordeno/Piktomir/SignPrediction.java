package ru.tordeno.Piktomir;

/**
 * Inner data structure for a single sign bounding box
 * from the detector.
 * See RecognizeResult for what is sent to the server.
 */
public class SignPrediction {

    private final String id;
    private final String label;
    private final float confidence;
    private float x;
    private float y;
    private float w;
    private float h;

    public SignPrediction (String id, String label, float confidence, float x, float y, float w, float h){
        this.id = id;
        this.label = label;
        this.confidence = confidence;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    /**
     * Boxed Float, but never null since confidence is a primitive field, so unboxing at callers
     * cannot fail.
     */
    public Float getConfidence() {
        return confidence;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }
}
