package com.quavador.resource;

import com.quavador.JsonUtils;

public final class SdsConfig extends ResourceConfig {

	 /**AISound_Dialog_SDS引擎的资源配置，类型名为 "cn.sds"
		 * 
		 * @see SdsConfig#setResDirPath(String)
		 * @see ResourceConfig#setResBinPath(String)
		 */

  public SdsConfig() {
    // toJson nests params under "cn.sds".
    setTypeName("cn.sds");
  }

	/**设置AISound_Dialog_SDS配置类参数 resDirPath 的方法
	 *  例如：SdsConfig config = new SdsConfig();
	     *        config.setResDirPath("/sdcard/quavador/dlg"); (设置绝对路径)
	 		config.setResDirPath("dlg"); （assets目录下的相对路径）
	 * @param domainPath  AISound_Dialog_SDS引擎的resDirPath参数
	 * @see SdsConfig#setTypeName(String)
	 */
  public final void setResDirPath(String domainPath)
  {
    // Stored in params at once, so toJson emits it under "cn.sds" with resBinPath when that is
    // set.
    JsonUtils.putSafely(this.params, "resDirPath", domainPath);
  }

  /**
   * 设置模型是否为二进制格式
   */
  public final void setIsBin(boolean isBin)
  {
    JsonUtils.putSafely(this.params, "isBin", Integer.valueOf(isBin ? 1 : 0));
  }
}
