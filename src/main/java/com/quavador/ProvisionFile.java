/*
 * Names the provision file and locates it in the resource directory: copyProvision copies it there
 * through Util.copyResource, and getPath builds the full path that EngineConfig.toJson sends.
 */
package com.quavador;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.common.Util;

import java.io.File;

public final class ProvisionFile {
  private String fileName = "provision.file";

  /**
   * 拷贝provision文件到资源目录下
   */
  public synchronized int copyProvision(Context context) {
    // An empty name falls back to the default before copying.
    if (TextUtils.isEmpty(fileName)) {
      fileName = "provision.file";
    }
    return Util.copyResource(context, fileName);
  }

  /**
   * The name the hybrid and mic-array engines give copyProvision.
   */
  public int prepare(Context context) {
    return copyProvision(context);
  }

  /**
   * Package-private, so instances are made within this package, as EngineConfig does.
   */
  ProvisionFile() {
  }

  /**
   * Builds the path only; the file may not exist yet.
   */
  public String getPath(Context context) {
    return Util.getResourceDir(context) + File.separator + fileName;
  }

  public String getProvisionPath(Context context) {
    return getPath(context);
  }

  public String getProvisionFileName() {
    return fileName;
  }
}
