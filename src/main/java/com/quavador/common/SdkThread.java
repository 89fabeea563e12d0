/*
 * Creates one named HandlerThread on first request, attaches a CrashHandler for its uncaught
 * exceptions, and starts it.
 */
package com.quavador.common;

import android.os.HandlerThread;

import com.quavador.CrashHandler;

public final class SdkThread extends HandlerThread {
    private static SdkThread instance = null;

    private SdkThread(String name) {
        super(name);
        setUncaughtExceptionHandler(new CrashHandler());
    }

    public static SdkThread getInstance() {
        if (instance == null) {
            instance = new SdkThread("SDK Thread");

            // A HandlerThread that is not running has no looper yet, so a new instance is started
            // here.
            if (instance.getLooper() == null) {
                instance.start();
            }
        }
        return instance;
    }
}
