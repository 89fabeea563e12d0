/*
 * Builds an on-device speech-recognition request on the cn.asr.rec core. hyps, beam, grammar id,
 * context id and restart interval are written into the JSON as soon as they are set. nbest, the
 * two use_ flags and the VAD restart mode wait in fields until toJson turns them into the env
 * string.
 */
package com.quavador.params;

import com.quavador.JsonUtils;
import com.quavador.speech.SpeechRequest;

import org.json.JSONObject;

public final class LocalAsrParams extends SpeechRequest
{
  private boolean useXbnfRec = false;
  private int vadRestartMode = 0;
  private int nbest = 1;
  private boolean useConfDnn = true;

  public LocalAsrParams()
  {
    setDeviceId("native");
    setCoreType("cn.asr.rec");
    setParamsName("LocalASRParams");
  }

  /**
   * @param nbest nbest数量，仅1到10之间的值会写入env。 默认为1.
   */
  public final void setNbest(int nbest) {
    this.nbest = nbest;
  }

  /**
   * @param useXbnfRec 是否使用带语义的识别结果 默认为false
   */
  public final void setUseXbnfRec(boolean useXbnfRec) {
    this.useXbnfRec = useXbnfRec;
  }

  /**
   * 设置env中的use_conf_dnn，默认为true
   */
  public final void setUseConfDnn(boolean useConfDnn) {
    this.useConfDnn = useConfDnn;
  }

  /**
   * 设置hyps参数
   * @param hyps hyps参数
   */
  public final void setHyps(int hyps)
  {
    JsonUtils.putSafely(this.json, "hyps", Integer.valueOf(hyps));
  }

  /**
   * 设置beam参数
   * @param beam beam参数
   */
  public final void setBeam(int beam)
  {
    JsonUtils.putSafely(this.json, "beam", Integer.valueOf(beam));
  }

  /**
   * 增加grammar的id。
   * @param grammarRecordId 增加grammar的id
   */
  public final void setGrammarRecordId(String grammarRecordId)
  {
    JsonUtils.putSafely(this.json, "grammarRecordId", grammarRecordId);
  }

  /**
   * 设置contextId参数
   * @param contextId 对话上下文的id
   */
  public final void setContextId(String contextId)
  {
    JsonUtils.putSafely(this.json, "contextId", contextId);
  }

  /**
   * 设置vad重启模式
   * @param mode 0 不使用 1 use_frame_split 2 use_frame_split与use_vad_restart
   */
  public final void setVadRestartMode(int mode)
  {
    this.vadRestartMode = mode;
  }

  /**
   * @param interval VAD重启间隔，单位ms
   */
  public final void setRestartInterval(int interval)
  {
    JsonUtils.putSafely(this.json, "restartInterval", Integer.valueOf(interval));
  }

  public final int getVadRestartMode()
  {
    return this.vadRestartMode;
  }

  @Override
  public final JSONObject toJson() {
    StringBuilder env = new StringBuilder();
    // Unlike the cloud request, the default 1 is written here. Only values outside 1..10 are left
    // out, so the defaults give nbest=1;use_xbnf_rec=0;use_conf_dnn=1;.
    if ((this.nbest > 0) && (this.nbest <= 10))
      env.append("nbest=" + this.nbest + ";");
    env.append("use_xbnf_rec=" + (this.useXbnfRec ? 1 : 0) + ";");
    env.append("use_conf_dnn=" + (this.useConfDnn ? 1 : 0) + ";");
    // Mode 1 sets frame split alone, mode 2 also sets VAD restart, and any other value adds
    // nothing.
    if (this.vadRestartMode != 0) {
      if (this.vadRestartMode == 1) {
        env.append("use_frame_split= 1;");
        env.append("use_vad_restart= 0;");
      } else if (this.vadRestartMode == 2) {
        env.append("use_frame_split= 1;");
        env.append("use_vad_restart= 1;");
      }
    }
    // Replaces the env of any earlier call, since env is rebuilt from the fields each time.
    JsonUtils.putSafely(this.json, "env", env.toString());
    return super.toJson();
  }
}
