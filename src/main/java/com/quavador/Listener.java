package com.quavador;

import com.quavador.params.BaseParams;

/**
 * Callbacks for a task's start, cancel and stop, and for its results.
 */
public interface Listener {

    /**
     * On start.
     */
    public void onStart();

    /**
     * On cancel.
     */
    public void onCancel();

    /**
     * On stop.
     */
    public void onStop();

    /**
     * On result2.
     *
     * @param result the result
     */
    public void onResult2(BaseParams result);
}
