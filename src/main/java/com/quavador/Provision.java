/*
 * Tracks the name of the provision file, copies it into the resource dir and gives its full path.
 * Also offers the JSON put helpers that the config classes use for every write. setFileName stores
 * names relative to the resource dir, and getFilePath joins that dir back on.
 */
package com.quavador;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.common.Util;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class Provision
{
  private String fileName = "provision.file";

  /**
   * An empty name is reset to the default before copying. copyResource returning -1 is the only
   * outcome treated as failure.
   */
  public final synchronized boolean copyProvision(Context context)
  {
    if (TextUtils.isEmpty(this.fileName)) {
      this.fileName = "provision.file";
    }
    return Util.copyResource(context, this.fileName) != -1;
  }

  Provision() {}

  final void setFileName(Context ctx,String fileName)
  {
    if (TextUtils.isEmpty(fileName)) {
      return;
    }
    // A name that includes the resource dir is reduced to its relative part, e.g. "<dir>/p.file"
    // becomes "p.file", so getFilePath does not repeat the dir.
    if ((ctx != null) && (fileName.contains(Util.getResourceDir(ctx) + File.separator))) {
      fileName = fileName.replace(Util.getResourceDir(ctx) + File.separator, "");
    }
    this.fileName = fileName;
  }

  public final String getFilePath(Context context)
  {
    return Util.getResourceDir(context) + File.separator + this.fileName;
  }




  /**
   * A JSONException is printed and swallowed, so on failure the key is simply not written.
   */
  public static void putValue(JSONObject js, String key, Object value){
    try
    {
      js.put(key,value);
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * A null map is ignored. Each entry goes through putValue, so a failing entry is skipped and the
   * rest are still written.
   */
  public static void putAll(JSONObject jsonObject, Map<String,Object> kv){
    if(kv == null){
      return;
    }
    Iterator<Map.Entry<String, Object>> it = kv.entrySet().iterator();
    while(it.hasNext()){
      Map.Entry<String, Object> en = it.next();
      putValue(jsonObject, en.getKey(), en.getValue());

    }
  }
}
