/*
 * Locates and copies a single resource file, named provision.file by default, and offers JSON
 * helpers that the config classes use. copyFile asks Util to copy the file and treats any result
 * other than -1 as success. getFilePath builds the file's path inside Util's resource directory.
 * prepare and getPath only forward to those two. putJson and putJsonMap write values into a
 * JSONObject without letting JSONException escape.
 */
package com.quavador;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.common.Util;

import java.io.File;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * provision资源文件类
 *
 * 负责资源文件的拷贝与路径获取，并提供写入JSON的工具方法
 */
public final class ProvisionResource {
    private String fileName = "provision.file";

    /**
     * 获取资源需要拷贝时调用此方法
     * @param context Android上下文
     * @return 资源拷贝是否成功
     */
    public final synchronized boolean copyFile(Context context) {
        // An empty name falls back to the default before the copy, and synchronized keeps two
        // copies on the same object from overlapping.
        if (TextUtils.isEmpty(fileName)) {
            fileName = "provision.file";
        }
        return Util.copyResource(context, fileName) != -1;
    }

    /**
     * 构造一个provision资源对象
     */
    ProvisionResource() {
        
    }

    /**
     * 获取资源路径
     * @param context Android上下文
     * @return 资源路径
     */
    public final String getFilePath(Context context) {
        return Util.getResourceDir(context) + File.separator + fileName;
    }

    /**
     * The names the recognizer gives copyFile and getFilePath.
     */
    public final boolean prepare(Context context) {
        return copyFile(context);
    }

    public final String getPath(Context context) {
        return getFilePath(context);
    }

    /**
     * A JSONException from put is printed and not rethrown.
     */
    public static void putJson(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null map writes nothing; a key already in json is replaced by the map's value.
     */
    public static void putJsonMap(JSONObject json, Map<String,Object> map) {
        if (map == null) {
            return;
        }
        for (Map.Entry<String, Object> e : map.entrySet()) {
            putJson(json, e.getKey(), e.getValue());
        }
    }

}
