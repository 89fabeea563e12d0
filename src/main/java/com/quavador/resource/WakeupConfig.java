/*
 * Wake-up resource config keyed cn.wakeup. netBinPath, sample rate, wav-cache flag and return mode
 * wait in fields until toJson writes all four into params. useWavCache and wakeupRetMode are
 * package-visible, so the wakeup-rec configs in this package set them directly.
 */
package com.quavador.resource;

import com.quavador.AISampleRate;
import com.quavador.JsonUtils;

import org.json.JSONObject;

public final class WakeupConfig extends ResourceConfig
{
  /**AISound_Wakeup引擎的资源配置，类型名为 "cn.wakeup"
		 */

  int useWavCache = 0;

  int wakeupRetMode = 1;

  private String netBinPath;
  private AISampleRate sampleRate = AISampleRate.SAMPLE_RATE_16K;

  public WakeupConfig() {
    super.setTypeName("cn.wakeup");
  }

  /**
   * 设置AISound_Wakeup配置类参数 netBinPath 的方法
   * 例如：WakeupConfig config = new WakeupConfig();
   * config.setNetBinPath("/sdcard/quavador/wakeup.cn.net.bin"); (设置绝对路径)
   * config.setNetBinPath("wakeup.cn.net.bin"); （assets目录下的相对路径）
   * @param netBinPath AISound_Wakeup引擎的netbin参数
   */
  public final void setNetBinPath(String netBinPath)
  {
    this.netBinPath = netBinPath;
  }

  /**
   * 设置唤醒返回类型
   * @param type 唤醒返回类型，默认为1
   */
  public final void setWakeupRetMode(int type)
  {
    this.wakeupRetMode = type;
  }

  /**
   * 设置采样率
   * @param type 采样率，默认为16K
   */
  public final void setSampleRate(AISampleRate type)
  {
    this.sampleRate = type;
  }

  @Override
  public final JSONObject toJson()
  {
    // Runs on every call, so the latest field values win. A null sample rate throws
    // NullPointerException here.
    JsonUtils.putSafely(this.params, "sampleRate", Integer.valueOf(this.sampleRate.getValue()));
    JsonUtils.putSafely(this.params, "useWavCache", Integer.valueOf(this.useWavCache));
    JsonUtils.putSafely(this.params, "wakeupRetMode", Integer.valueOf(this.wakeupRetMode));
    JsonUtils.putSafely(this.params, "netBinPath", this.netBinPath);
    return super.toJson();
  }
}
