/*
 * Wraps engine JSON text in an AIResult marked last and stamped with the current time, and passes
 * it to the listener only for wakeup messages.
 */
package com.quavador;

import com.quavador.common.AIConstant;

import org.json.JSONException;
import org.json.JSONObject;

public final class ResultDispatcher {
    private ResultListener listener;

    public ResultDispatcher(ResultListener listener) {
        this.listener = listener;
    }

    public final void dispatchJson(String json) {
        try {
            // Parsing only checks that the text is a JSON object; invalid text is printed and
            // dropped.
            new JSONObject(json);
            AIResult aIResult = new AIResult();
            aIResult.setLast(true);
            aIResult.setResultType(AIConstant.AIENGINE_MESSAGE_TYPE_JSON);
            aIResult.setResultObject(json);
            aIResult.setTimestamp(System.currentTimeMillis());
            // This is a plain substring check: any text containing "wakeupWord" anywhere is
            // forwarded, and nothing happens when there is no listener.
            if (listener != null && json.contains("wakeupWord")) {
                listener.onResult(aIResult);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public interface ResultListener {
        void onResult(AIResult result);
    }
}
