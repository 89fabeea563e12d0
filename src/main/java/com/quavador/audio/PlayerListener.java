/*
 * Callbacks for a source starting, delivering data chunks, stopping and failing.
 */
package com.quavador.audio;

public interface PlayerListener {
    void onStart();
    void onData(byte[] data, int step);
    void onStop();
    void onError(Exception e);
}
