/*
 * Parses a wakeup engine's JSON reply and routes it to a WakeupListener. A result with vadState
 * ends handling there, state 1 calling onVadEnd and state 2 calling onWakeup. Otherwise a
 * wakeupValue becomes a partial result carrying the full reply text.
 */
package com.quavador;

import com.quavador.common.AIConstant;

import org.json.JSONException;
import org.json.JSONObject;

public final class WakeupResultHandler {

  public interface WakeupListener {
    void onVadEnd();
    void onWakeup(int nCmd);
    void onPartialResult(AIResult partialResult);
  }

  private WakeupListener listener;

  public WakeupResultHandler(WakeupListener l) {
    listener = l;
  }

  public void handleResult(String text) {
    JSONObject resultJson;
    try {
      resultJson = new JSONObject(text);
      final String recordId = resultJson.optString("recordId", "");

      final JSONObject result = resultJson.getJSONObject("result");

      if (result != null && result.has("vadState")) {
        int vadState = result.optInt("vadState", 0);
        // State 1 calls onVadEnd here, while RecognitionResultHandler maps the same state to
        // onVadBegin.
        if (vadState == 1) {
          if (listener != null) {
            listener.onVadEnd();
          }
        } else if (vadState == 2) {
          if (listener != null) {
            listener.onWakeup(result.optInt("wakeupValue", 3));
          }
        }
        // Any vadState, even an unknown one, stops here, so a wakeupValue beside it is never
        // reported as a partial result.
        return;
      }

      if (result == null || !result.has("wakeupValue")) {
        return;
      }

      final int nCmd = result.optInt("wakeupValue");
      if (listener != null) {
        AIResult aiResult = new AIResult();
        // Values above 3 mark the result as last: 4 gives true and 3 gives false; a non-numeric
        // wakeupValue reads as 0.
        aiResult.setLast(nCmd > 3);
        aiResult.setResultType(AIConstant.AIENGINE_MESSAGE_TYPE_JSON);
        aiResult.setResultObject(text);
        aiResult.setTimestamp(System.currentTimeMillis());
        aiResult.setRecordId(recordId);
        listener.onPartialResult(aiResult);

      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
