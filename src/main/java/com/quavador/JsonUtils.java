/*
 * Small org.json helpers: a check for error replies from the engine, and puts that print a
 * JSONException instead of throwing it.
 */
package com.quavador;

import android.text.TextUtils;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils {

  public static boolean isErrorJson(String jsonText) {
    if (TextUtils.isEmpty(jsonText)) {
      return false;
    }

    // Lowercasing makes key matching case-insensitive, so "ErrId" counts as "errid"; values are
    // lowercased too.
    jsonText = jsonText.toLowerCase(Locale.ENGLISH);
    try {

      JSONObject content = null;
      if (!TextUtils.isEmpty(jsonText)) {
        content = new JSONObject(jsonText);
      } else {
        return false;
      }
      // A result field that is not an object makes optJSONObject return null; the exception that
      // follows, like unparsable text, is caught and yields false.
      return content.has("errid") || content.has("error") || (content.has("result") && (content.optJSONObject("result").has("errid") || content.optJSONObject("result").has("errorid")));
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * A failed put is printed and the object is left without that key.
   */
  public static void putSafely(JSONObject json, String key, Object o) {
    try {
      json.put(key, o);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public static void putAll(JSONObject json, Map<String, Object> map) {
    if (map == null) return;
    Iterator iterator = map.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry entry = (Map.Entry) iterator.next();
      putSafely(json, (String) entry.getKey(), entry.getValue());
    }
  }
}
