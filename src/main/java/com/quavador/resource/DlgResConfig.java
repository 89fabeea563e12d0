package com.quavador.resource;

import com.quavador.JsonUtils;

public final class DlgResConfig extends ResourceConfig {

	 /**AISound_Dialog_Res引擎的资源配置，类型名为 "cn.dlgres"
		 * 
		 * @see DlgResConfig#setResDirPath(String)
		 * @see ResourceConfig#setResBinPath(String)
		 */
  public DlgResConfig() {
    // toJson nests params under "cn.dlgres".
    setTypeName("cn.dlgres");
  }


/**设置AISound_Dialog_Res配置类参数 resDirPath 的方法
 *  例如：DlgResConfig config = new DlgResConfig();
			     *        config.setResDirPath("/sdcard/quavador/dlgres"); (设置绝对路径)
			 		config.setResDirPath("dlgres"); （assets目录下的相对路径）
			 * @param domainPath  AISound_Dialog_Res引擎的resDirPath参数
			 * @see DlgResConfig#setTypeName(String)
			 */
  public final void setResDirPath(String domainPath)
  {
    // Stored in params at once, so toJson emits it under "cn.dlgres" next to resBinPath when that
    // path is non-empty.
    JsonUtils.putSafely(this.params, "resDirPath", domainPath);
  }
}
