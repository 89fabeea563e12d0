/*
 * Parses engine JSON messages, passes any volume value to the listener and turns vad_status codes
 * 0, 1 and 2 into speech start and end callbacks. The instance keeps the last accepted status in
 * vadState so that repeated codes do not fire callbacks again. The static isVadMessage only checks
 * for the same two keys and neither parses values nor changes state.
 */
package com.quavador.vad;

import android.text.TextUtils;

import com.quavador.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 内置VAD检测结果处理类
 */
public class VadResultHandler {
    private static String TAG = VadResultHandler.class.getSimpleName();
    private VadListener listener;
    /**
     * Starts at -1, so a status 1 is ignored until a status 0 arrives. Example: statuses
     * 1,0,1,1,2,2 give one onSpeechStart at the third message and one onSpeechEnd at the fifth;
     * after an end, only a later 0 re-arms start.
     */
    private int vadState = -1;

    public VadResultHandler(VadListener listener) {
        this.listener = listener;
    }

    // 返回值标识是否为Vad消息
    public final boolean handleResult(String results) {
        boolean isVadJson;
        try {
            isVadJson = false;
            if (!TextUtils.isEmpty(results)) {
                JSONObject jsonObject;
                jsonObject = new JSONObject(results);
                // ------ 分析音量
                if (jsonObject.has("volume")) {
                    isVadJson = true;
                    /**
                     * 实时录音音量
                     */
                    double volume = jsonObject.getDouble("volume");
                    listener.onVolumeChanged((float) volume);
                }

                // ------ 分析vad_status与断句点
                if (jsonObject.has("vad_status")) {
                    isVadJson = true;
                    int status;
                    status = jsonObject.getInt("vad_status");
                    // Status codes other than 0, 1 or 2 change nothing, but the method still
                    // returns true for the message.
                    if (status == 0) {
                        // vad 检测到静音了
                        if (vadState != 0) {
                            vadState = 0;
                            Logger.debug(TAG, "vad_idle: " + System.currentTimeMillis());
                        }
                    } else if (status == 1) {
                        // 检测开始
                        if (vadState == 0) {
                            vadState = 1;
                            listener.onSpeechStart();
                            Logger.debug(TAG, "vad_start: " + System.currentTimeMillis());
                        }
                    } else if (status == 2) {
                        // 检测到终点
                        if (vadState == 1 ||
                                vadState == 0) {
                            vadState = 2;
                            Logger.debug(TAG, "vad_end: " + System.currentTimeMillis());
                            listener.onSpeechEnd();
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // Malformed JSON, or a non-numeric volume or vad_status, surfaces to the caller as an
            // unchecked exception, whereas isVadMessage just returns false.
            throw new RuntimeException(e);
        }
        return isVadJson;
    }

    /**
     * 检测是否是vad消息
     */
    public static boolean isVadMessage(String msg) {
        // Null or empty input returns false; a parse error prints the trace and also returns
        // false.
        boolean isVadMsg = false;
        try {
            if (!TextUtils.isEmpty(msg)) {
                JSONObject jsonObject = new JSONObject(msg);
                if (jsonObject.has("volume")) {
                    isVadMsg = true;
                }
                if (jsonObject.has("vad_status")) {
                    isVadMsg = true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isVadMsg;
    }

}
