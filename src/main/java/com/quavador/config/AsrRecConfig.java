/*
 * Recognition config nested under the key cn.asr.rec; setNetBinPath writes straight into params.
 */
package com.quavador.config;

import com.quavador.ProvisionResource;

public final class AsrRecConfig extends BaseConfig {

    public AsrRecConfig() {
        setTypeName("cn.asr.rec");
    }

    public final void setNetBinPath(String netBinPath) {
        ProvisionResource.putJson(params, "netBinPath", netBinPath);
    }

}
