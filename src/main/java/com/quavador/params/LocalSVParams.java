/*
 * Builds on-device speaker-verification requests. Mode, threshold and speaker model paths are
 * gathered in a map, and toJson copies the whole map into the shared parameter JSON before the
 * parent serialises. setSvModeAndSpkModelFile checks the mode against the number of model files
 * and logs, rather than throws, when the combination is rejected.
 */
package com.quavador.params;

import com.quavador.Provision;
import com.quavador.common.Logger;
import com.quavador.speech.SpeechRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LocalSVParams extends SpeechRequest {
    /**
     * Assigned before validation, so it holds the array even when the call is then rejected.
     */
    private String[] spkModelFiles;
    /**
     * Later puts overwrite earlier ones, so whichever of setSvMode or setSvModeAndSpkModelFile
     * runs last decides the mode.
     */
    private Map<String, Object> params;

    public LocalSVParams() {
        this.params = new HashMap();
        this.setRecorderName("native");
        this.setCoreType("sv");
        // The default threshold of 1.0 is in the map from the start.
        this.setThreshold(1.0F);
        this.setParamName("LocalSVParams");
    }

    public final void setSvMode(int svMode) {
        this.params.put("svMode", svMode);
    }

    /**
     * Training and detection record the speaker; making the model records nothing.
     */
    public final void setTraining(boolean training) {
        setEnabled(training);
    }

    public final void setThreshold(float threshold) {
        this.params.put("threshold", threshold);
    }

    public final void setSvModeAndSpkModelFile(int svMode, String[] modelFiles) {
        // A null array is ignored without a log; an empty one is logged as an error.
        if (modelFiles != null) {
            this.spkModelFiles = modelFiles;

            try {
                if (modelFiles.length == 0) {
                    throw new Exception("please set model file correct!\n");
                }

                JSONArray array;
                // 0: train mode, 2: detect mode
                if (svMode == 0) {
                    // Training takes exactly one path, stored as a plain string rather than an
                    // array.
                    if (modelFiles.length > 1) {
                        throw new Exception("spkModelFiles only support one model file in SV_MODE_TRAIN \n");
                    }

                    this.params.put("svMode", svMode);
                    this.params.put("spkrModelPath", this.spkModelFiles[0]);
                } else if (svMode == 2) {
                    // Detection accepts several paths, sent as a JSON array; e.g. two files give a
                    // two-element array.
                    ArrayList list = new ArrayList();

                    for(int index = 0; index < modelFiles.length; ++index) {
                        list.add(modelFiles[index]);
                    }

                    array = new JSONArray(list);
                    this.params.put("svMode", svMode);
                    this.params.put("spkrModelPath", array);
                } else {
                    // Any mode other than 0 or 2, including 1, is rejected here, although plain
                    // setSvMode accepts it.
                    throw new Exception("svMode is incorrect, svMode must be SVParams.SV_MODE_TRAIN or SVParams.SV_MODE_DETECT in this method!\n");
                }
            } catch (Exception e) {
                // Each check throws before any put, so a rejected call adds nothing to the map.
                String msg = e.getMessage();
                Logger.error("LocalSVParams", msg == null ? "unknown exception in setSVModeAndSpkModelFile" : e.getMessage());
            }

        }
    }

    @Override
    public final JSONObject toJson() {
        Provision.putAll(super.paramJson, this.params);
        return super.toJson();
    }

    @Override
    public final String toString() {
        // Goes through toJson, so calling it also writes the map into the shared JSON.
        return this.toJson().toString();
    }
}
