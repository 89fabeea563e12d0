/*
 * Shares one daemon timer thread for all engine timeouts. As a daemon it never keeps the process
 * alive, and cancelling it stops every engine's scheduled tasks.
 */
package com.quavador.common;

import java.util.Timer;

/**
 * The one timer thread the engines share for their timeouts.
 */
public final class AITimer extends Timer {
    private static final AITimer INSTANCE = new AITimer();

    private AITimer() {
        super("AITimer", true);
    }

    public static AITimer getInstance() {
        return INSTANCE;
    }
}
