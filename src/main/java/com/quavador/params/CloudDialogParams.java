/*
 * Builds a cloud dialog request on the cn.dlg.ita core. The setters check their input, log
 * rejected values and keep the previous ones. toJson writes dlgType, refText and env into the
 * shared JSON.
 */
package com.quavador.params;

import android.text.TextUtils;

import com.quavador.JsonUtils;
import com.quavador.common.FileLogger;
import com.quavador.speech.SpeechRequest;

import org.json.JSONObject;

public final class CloudDialogParams extends SpeechRequest
{
  private int dlgType;
  private String refText;
  /**
   * Written as a whole by setLocation or setNbest, so whichever is called last decides the whole
   * env. The two never combine.
   */
  private String env;

  public CloudDialogParams()
  {
    setCoreType("cn.dlg.ita");
    setDlgType(1);
    setParamsName("CloudDialogParams");
  }

  /**
   * 设置对话类型，其它值会被忽略
   * @param dlgType 1或3
   */
  public final void setDlgType(int dlgType) {
    // Rejected values leave the current type in place. Because the constructor sets 1, the type is
    // 1 until a valid 3 arrives.
    if ((dlgType == 1) || (dlgType == 3))
      this.dlgType = dlgType;
    else
      FileLogger.error("CloudDialogParams", "Invalid dlgType");
  }

  public final void setDialogType(int dialogType) {
    setDlgType(dialogType);
  }

  /**
   * 设置云端对话识别传入的参数
   * @param refText 不能为空
   */
  public final void setRefText(String refText) {
    // A null or empty value is logged and ignored, so any earlier refText stays.
    if (TextUtils.isEmpty(refText))
      FileLogger.error("CloudDialogParams", "Invalid refText");
    else
      this.refText = refText;
  }

  /**
   * 设置当前的位置
   * @param city 当前城市
   * @param loc 当前城市中的位置
   * @param latitude 纬度  
   * @param longitude 经度
   */
  public final void setLocation(String city, String loc, float latitude, 
    float longitude) {
    StringBuilder builder = new StringBuilder();
    // A null city or loc becomes an empty quoted value. For example, ("A", null, 1.5f, 2.0f) gives
    // city="A";loc="";latitude=1.5;longitude=2.0;.
    builder.append("city=\"").append(city == null ? "" : city).append("\";");
    builder.append("loc=\"").append(loc == null ? "" : loc).append("\";");
    builder.append("latitude=").append(latitude).append(";");
    builder.append("longitude=").append(longitude).append(";");
    this.env = builder.toString();
  }
  /**
   * 设置nbest返回数量
   * @param nbest asr识别的n-best结果
   */
  public final void setNbest(int nbest) {
    // Replaces any location that was set before, rather than adding to it.
    this.env = ("nbest=" + nbest + ";");
  }

  @Override
  public final JSONObject toJson() {
    JsonUtils.putSafely(this.json, "dlgType", Integer.valueOf(this.dlgType));
    JsonUtils.putSafely(this.json, "refText", this.refText);
    JsonUtils.putSafely(this.json, "env", this.env);
    return super.toJson();
  }
}
