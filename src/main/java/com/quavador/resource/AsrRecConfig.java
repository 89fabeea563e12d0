package com.quavador.resource;

import com.quavador.JsonUtils;

public final class AsrRecConfig extends ResourceConfig {

	/**AISound_Asr_Recognize引擎的资源配置，类型名为 "cn.asr.rec"
	 * 
	 * @see AsrRecConfig#setNetBinPath(String)
	 * @see ResourceConfig#setResBinPath(String)
	 */
	public AsrRecConfig() {
		super();
		// Every config of this type nests its params under "cn.asr.rec" in toJson.
		setTypeName("cn.asr.rec");
	}
	/**设置AISound_Asr_Recognize配置类参数 netBinPath 的方法
	 *  例如：AsrRecConfig config = new AsrRecConfig();
	     *        config.setNetBinPath("/sdcard/quavador/asr.rec.net.bin"); (设置绝对路径)
	 		config.setNetBinPath("asr.rec.net.bin"); （assets目录下的相对路径）
	 * @param netBinPath  AISound_Asr_Recognize引擎的netBinPath参数
	 * @see AsrRecConfig#setTypeName(String)
	 */
	  public final void setNetBinPath(String netBinPath)
	  {
	    // Written straight into params, not a field, so each call overwrites the key and toJson
	    // emits it beside resBinPath.
	    JsonUtils.putSafely(this.params, "netBinPath", netBinPath);
	  }
}
