/*
 * Turns JSON result strings into VadListener calls, one string per call. The last detection status
 * is kept in vadState, so each change is reported once.
 */
package com.quavador.vad;

import android.text.TextUtils;

import com.quavador.common.FileLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class VadResultParser {

    private static String TAG = VadResultParser.class.getSimpleName();
    private VadListener listener;
    /**
     * Starts at -1, so a status of 1 is ignored until a 0 has been seen.
     */
    private int vadState = -1;

    public VadResultParser(VadListener listener) {
        this.listener = listener;
    }

    /**
     * Reports "volume" whenever it is present. A "vad_status" of 1 reports speech start only right
     * after 0, and 2 reports speech end after 0 or 1; statuses 1,0,1,1,2 give one start and then
     * one end. Returns whether either key was present, and false for null or empty input. Bad JSON
     * or a mistyped value is rethrown as a RuntimeException.
     */
    public final boolean parseResult(String result) {
        boolean callback = false;

        try {

            if (!TextUtils.isEmpty(result)) {
                JSONObject json = new JSONObject(result);
                if (json.has("volume")) {
                    double volume = json.getDouble("volume");
                    listener.onVolumeChange((float) volume);
                    callback = true;
                }
                if (json.has("vad_status")) {
                    int vad_status = json.getInt("vad_status");

                    if (vad_status == 0) {
                        if (vadState != 0) {
                            vadState = 0;
                            FileLogger.info(TAG, "vad_idle: " + System.currentTimeMillis());
                        }

                    } else if(vad_status == 1) {
                        if (vadState == 0) {
                            vadState = 1;
                            listener.onSpeechStart();
                            FileLogger.info(TAG, "vad_start: " + System.currentTimeMillis());
                        }

                    }else if(vad_status == 2) { //声音停止，为vadlistener传出vad结束事件
                        if((vadState == 1) || (vadState == 0)) {
                            vadState = 2;
                            FileLogger.info(TAG, "vad_end: " + System.currentTimeMillis());
                            listener.onSpeechEnd();
                        }

                    }

                    callback = true;
                }
            }

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return callback;
    }

}
