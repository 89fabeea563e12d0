/*
 * Builds a cloud speech-recognition request. The setters only record values in fields. toJson
 * turns those fields into 0/1 attach flags and a semicolon-separated env string, then passes the
 * shared JSON on to the superclass. The constructor turns cloud mode on, uses the cn.asr.rec core
 * and the comm resource, and uses cloud as the device id.
 */
package com.quavador.params;

import android.text.TextUtils;

import com.quavador.JsonUtils;
import com.quavador.speech.SpeechRequest;

import org.json.JSONObject;

public final class CloudAsrParams extends SpeechRequest
{
  private boolean attachAudioUrl = false;
  private int vadRestartMode = 0;
  private int nbest = 1;
  private boolean attachRecordId = true;
  private boolean attachApplicationId = true;
  private boolean useTxtPost = false;
  private boolean useEmotion = false;
  private boolean useSex = false;
  /**
   * Already holds the literal quote characters, so it is appended to env as-is, e.g.
   * rec_wrd_sep="";.
   */
  private String recWordSep = "\"\"";
  private String userKey = "";
  private String custom = "";

  public CloudAsrParams()
  {
    setCloudEnabled(true);
    setCoreType("cn.asr.rec");
    setDeviceId("cloud");
    setAttachAudioUrl(false);
    setVadRestartMode(0);
    setRes("comm");
    setParamsName("CloudASRParams");
  }

  /**
   * @param attachAudioUrl 是否返回音频的地址 默认为false
   */
  public final void setAttachAudioUrl(boolean attachAudioUrl) {
    this.attachAudioUrl = attachAudioUrl;
  }

  /**
   * 设置nbest数量，仅2到10之间的值会写入env
   * @param nbest nbest数量
   */
  public final void setNbest(int nbest) {
    this.nbest = nbest;
  }

  /**
   * 设置是否按空格分词，传入"divied by space"时按空格分词
   * 不调用此方法时，默认不分词
   * @param sep 是否需要分词
   */
  public final void setRecWordSep(String sep) {
    // Only this exact string changes the value. Anything else, including null, leaves the current
    // value, and no call here sets it back to the default.
    if (TextUtils.equals(sep, "divied by space"))
      this.recWordSep = "\" \"";
  }

  /**
   * 设置env中的use_txtpost
   * @param useTxtPost 是否启用use_txtpost
   */
  public final void setUseTxtPost(boolean useTxtPost) {
    this.useTxtPost = useTxtPost;
  }

  /**
   * 设置env中的userkey
   * @param userKey 非空时写入env
   */
  public final void setUserKey(String userKey) {
    this.userKey = userKey;
  }

  /**
   *
   * @param mode 0 不使用 1 use_frame_split 2 use_frame_split与use_vad_restart
   */
  public final void setVadRestartMode(int mode) {
    this.vadRestartMode = mode;
  }

  /**
   * 设置是否开启情绪识别，写入env中的use_emotion
   */
  public final void setUseEmotion(boolean useEmotion) {
    this.useEmotion = useEmotion;
  }

  /**
   * 设置是否开启性别识别，写入env中的use_sex
   */
  public final void setUseSex(boolean useSex) {
    this.useSex = useSex;
  }

  @Override
  public final JSONObject toJson() {
    // attachApplicationId and attachRecordId have no setters in this class, so they are written as
    // 1 on every call.
    JsonUtils.putSafely(this.json, "attachAudioUrl", 
      Integer.valueOf(this.attachAudioUrl ? 1 : 0));
    JsonUtils.putSafely(this.json, "attachApplicationId", 
      Integer.valueOf(this.attachApplicationId ? 1 : 0));
    JsonUtils.putSafely(this.json, "attachRecordId", 
      Integer.valueOf(this.attachRecordId ? 1 : 0));

    // Rebuilt from the fields on each call and put under the same key, so it replaces any env from
    // an earlier call.
    StringBuilder env = new StringBuilder();
    // The default of 1 and any value outside 2..10 are left out. With nbest 3 and everything else
    // at its default, env is nbest=3;use_txtpost=0;use_emotion=0;use_sex=0;rec_wrd_sep="";.
    if ((1 < this.nbest) && (this.nbest <= 10))
      env.append("nbest=" + this.nbest + ";");
    env.append("use_txtpost=" + (this.useTxtPost ? 1 : 0) + ";");
    env.append("use_emotion=" + (this.useEmotion ? 1 : 0) + ";");
    env.append("use_sex=" + (this.useSex ? 1 : 0) + ";");
    env.append("rec_wrd_sep=" + this.recWordSep + ";");
    // userid takes its value from the app id held by the superclass and is added only when that id
    // is non-empty.
    if (!TextUtils.isEmpty(getAppId()))
      env.append("userid=\"" + getAppId() + "\";");
    if (!TextUtils.isEmpty(this.userKey))
      env.append("userkey=\"" + this.userKey + "\";");
    if (!TextUtils.isEmpty(this.custom))
      env.append("custom=\"" + this.custom + "\";");
    // Any mode other than 1 or 2 adds nothing, the same as 0.
    if (this.vadRestartMode != 0) {
      if (this.vadRestartMode == 1) {
        env.append("use_frame_split= 1;");
        env.append("use_vad_restart= 0;");
      } else if (this.vadRestartMode == 2) {
        env.append("use_frame_split= 1;");
        env.append("use_vad_restart= 1;");
      }
    }
    JsonUtils.putSafely(this.json, "env", env.toString());
    return super.toJson();
  }

  /**
   * @param custom 用户自定义字段，非空时写入env
   */
  public final void setCustom(String custom) {
    this.custom = custom;
  }
}
