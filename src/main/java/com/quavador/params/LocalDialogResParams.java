/*
 * Builds an on-device dialog resource request on the cn.dlgres core, created disabled. The address
 * book is held in a field and written into the JSON by toJson.
 */
package com.quavador.params;

import com.quavador.JsonUtils;
import com.quavador.common.FileLogger;
import com.quavador.speech.SpeechRequest;

import org.json.JSONObject;

public final class LocalDialogResParams extends SpeechRequest
{
  private JSONObject addressBook;

  public LocalDialogResParams()
  {
    setCoreType("cn.dlgres");
    setDeviceId("native");
    setParamsName("LocalDialogResParams");
    setEnabled(false);
  }
  /**
   * 设置通讯录信息
   * @param addressBook 通讯录json，不能为null
   */
  public final void setAddressBook(JSONObject addressBook) { if (addressBook == null) {
      FileLogger.error("LocalDialogResParams", "Invalid addressBook Json");
      return;
    }
    this.addressBook = addressBook;
  }

  @Override
  public final JSONObject toJson() {
    // The same object is put in, not a copy, so later edits to it show in the next serialization.
    JsonUtils.putSafely(this.json, "addressBook", this.addressBook);
    return super.toJson();
  }
}
