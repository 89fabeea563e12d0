/*
 * Defines the callbacks of the voiceprint engines, from init and recording through training and
 * model creation to speaker detection.
 */
package com.quavador.export.listeners;

import com.quavador.AIError;

/**
 * Callbacks of the voiceprint engines: training, making the model and detecting a speaker.
 */
public interface AISVListener {
    void onInit(int status);

    void onError(AIError error);

    /**
     * The recording has begun.
     */
    void onBeginOfRecord();

    void onEndOfRecord();

    void onRmsChanged(float rmsdB);

    /**
     * 0 when the speech was taken for training, a negative value otherwise.
     */
    void onTrain(int value);

    /**
     * 0 when the model was made, a negative value otherwise.
     */
    void onGenModel(int value);

    /**
     * The speaker recognised, null for none, with the score of the closest model.
     */
    void onDetect(String userId, double score);
}
