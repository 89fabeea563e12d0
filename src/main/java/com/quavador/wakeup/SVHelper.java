package com.quavador.wakeup;

import com.quavador.resource.ResourceConfig;

/**
 * The native resource of the local voiceprint engine: the res bin it loads.
 */
public final class SVHelper extends ResourceConfig {
    public SVHelper() {
        setTypeName("sv");
    }

    public void setResPath(String resPath) {
        setResBinPath(resPath);
    }
}
