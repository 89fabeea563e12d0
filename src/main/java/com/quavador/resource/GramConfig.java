/*
 * Resource config keyed cn.gram that carries only the inherited resBinPath.
 */
package com.quavador.resource;

public final class GramConfig extends ResourceConfig {

	/**AISound_Grammar_Compile引擎的资源配置，类型名为 "cn.gram"
	 * 
	 * @see ResourceConfig#setResBinPath(String)
	 */
  public GramConfig() {
    setTypeName("cn.gram");
  }
}
