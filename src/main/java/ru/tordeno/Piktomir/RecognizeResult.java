/*
 * Turns a list of detections into a one-row grid of labels for the stats JSON: width is the number
 * of signs, height is always 1, and signs keeps the list order. The annotation lets Jackson
 * serialize the private fields, since the class has no getters.
 */
package ru.tordeno.Piktomir;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.LinkedList;
import java.util.List;

/**
 * Stats sender data structure
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class RecognizeResult {
    private int width;
    private int height;
    private String[] signs;

    RecognizeResult(List<SignPrediction> predictions) {
        this.width = predictions.size();
        this.height = 1;

        List<String> labels = new LinkedList<>();
        for (SignPrediction sp : predictions){
            labels.add(sp.getLabel());
        }
        this.signs = labels.toArray(new String[0]);
    }
}
