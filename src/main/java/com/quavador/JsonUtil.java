/*
 * Static helpers for org.json and system properties. putJson, removeJson and putAllJson wrap
 * JSONObject updates and print any exception instead of throwing it. isErrorJson detects error
 * fields in an engine reply. getSystemProperty reads an Android system property through reflection
 * and falls back to a default value.
 */
package com.quavador;

import android.content.Context;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtil {

    /**
     * 判断返回json串中是否存在错误字段
     *
     * @param resultJson 返回的json串
     * @return true ： 存在错误字段
     */
    public static boolean isErrorJson(String resultJson) {
        boolean hasErrorElement = false;

        // Null or empty input counts as no error.
        if (TextUtils.isEmpty(resultJson)) {
            return hasErrorElement;
        }

        // Lowercasing the whole text first makes the key checks case-insensitive, so "ErrId" or
        // "ERROR" also match; values are lowercased as well, but only keys are inspected.
        resultJson = resultJson.toLowerCase(Locale.ENGLISH);
        try {
            if (!TextUtils.isEmpty(resultJson)) {
                JSONObject resJson = new JSONObject(resultJson);
                if (resJson.has("errid") || resJson.has("error")) {
                    hasErrorElement = true;
                } else {
                    // Nested errors are found only inside a "result" object and only under "errid"
                    // or "errorid"; a plain "error" key there does not count.
                    JSONObject resultJson2 = resJson.optJSONObject("result");
                    if (resultJson2 != null && (resultJson2.has("errid") || resultJson2.has("errorid"))) {
                        hasErrorElement = true;
                    }
                }
            }
        } catch (Exception e) {
            // Text that is not a JSON object ends up here and yields false.
            e.printStackTrace();
        }
        return hasErrorElement;
    }

    public static void putJson(JSONObject jsonObject, String key, Object value) {
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void removeJson(JSONObject jsonObject, String address) {
        try {
            jsonObject.remove(address);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null map is ignored; each entry goes through putJson, so a failing entry is printed and
     * the rest are still added.
     */
    public static void putAllJson(JSONObject jsonObject, Map<String, Object> params) {
        if (params == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            putJson(jsonObject, entry.getKey(), entry.getValue());
        }
    }

    /**
     * 获取系统属性
     *
     * @param c            上下文对象
     * @param key          属性名称
     * @param defaultValue 默认值
     * @return 属性值
     */
    public static String getSystemProperty(Context c, String key,
                                           String defaultValue) throws IllegalArgumentException {
        String value = defaultValue;
        try {
            // Reaches SystemProperties by reflection through the context's class loader and
            // invokes its static get(key, default); the receiver argument is ignored for a static
            // method.
            Class<?> c2 = c.getClassLoader().loadClass(
                    "android.os.SystemProperties");
            Method get = c2.getMethod("get", new Class<?>[]{String.class,
                    String.class});
            value = (String) get.invoke(c2, key, defaultValue);
        } catch (IllegalArgumentException iae) {
            throw iae;
        } catch (Exception e) {
            value = defaultValue;
        }
        return value;
    }
}
