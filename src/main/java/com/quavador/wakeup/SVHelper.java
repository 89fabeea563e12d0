/*
 * Fixes the type name to "sv" at construction and maps setResPath onto the inherited res bin path.
 */
package com.quavador.wakeup;

/**
 * The native resource of the local voiceprint engine: the res bin it loads.
 */
public final class SVHelper extends NativeOptions {
    public SVHelper() {
        setTypeName("sv");
    }

    public void setResPath(String resPath) {
        setResBinPath(resPath);
    }
}
