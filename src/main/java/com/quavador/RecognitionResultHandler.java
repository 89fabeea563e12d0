/*
 * Parses a recognition engine's JSON reply and routes it to a RecognitionListener. The result
 * object is checked for vadState, then wakeupValue, then rec, and only the first match is used.
 * VAD states call onVadBegin or onWakeup2, a wakeup value becomes a non-final partial result, and
 * a rec field becomes the final result. Replies with none of these keys, or without a result
 * object, deliver nothing.
 */
package com.quavador;

import com.quavador.common.AIConstant;

import org.json.JSONException;
import org.json.JSONObject;

public final class RecognitionResultHandler {

  public interface RecognitionListener {
    void onWakeup2(int nCmd);
    void onVadBegin();
    void onPartialResult(AIResult partialResult);
    void onFinalResult(AIResult finalResult);
  }

  private RecognitionListener listener;

  public RecognitionResultHandler(RecognitionListener l) {
    listener = l;
  }

  public void handleResult(String text) {
    try {
      final JSONObject resultJson = new JSONObject(text);
      final String recordId = resultJson.optString("recordId", "");
      // getJSONObject throws when result is missing or not an object, and the catch below absorbs
      // it.
      final JSONObject result = resultJson.getJSONObject("result");
      if (result != null && result.has("vadState")) {//vad result
        int vadState = result.optInt("vadState", 0);
        // Only states 1 and 2 act; any other vadState is dropped, and the wakeupValue and rec
        // branches are not tried.
        if (vadState == 1) {//vad begin
          if (listener != null) {
            listener.onVadBegin();
          }
        } else if (vadState == 2) {// wakeup
          if (listener != null) {
            // A missing wakeupValue is passed as 3.
            listener.onWakeup2(result.optInt("wakeupValue", 3));
          }
        }
      } else if (result.has("wakeupValue")) {//wakeup
        if (listener != null) {
          AIResult aiResult = new AIResult();
          aiResult.setLast(false);
          aiResult.setResultType(AIConstant.AIENGINE_MESSAGE_TYPE_JSON);
          // The whole reply text, not just the result object, becomes the payload.
          aiResult.setResultObject(text);
          aiResult.setTimestamp(System.currentTimeMillis());
          aiResult.setRecordId(recordId);
          listener.onPartialResult(aiResult);
        }
      } else if (result.has("rec")) {//asr
        AIResult aiResult;
        if (listener != null) {//final return
          aiResult = new AIResult();
          aiResult.setLast(true);
          aiResult.setRecordId(recordId);
          aiResult.setResultObject(text);
          aiResult.setResultType(AIConstant.AIENGINE_MESSAGE_TYPE_JSON);
          aiResult.setTimestamp(System.currentTimeMillis());
          listener.onFinalResult(aiResult);
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
