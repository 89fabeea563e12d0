/*
 * Acts as an uncaught-exception handler: it renders the throwable's full stack trace into a string
 * and logs it under a fixed tag, at debug level when SdkFlags.debugEnabled is set and through the
 * regular log otherwise.
 */
package com.quavador;

import com.quavador.common.Logger;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * 系统异常
     *
     * @param t 线程
     * @param e 异常
     */
    @Override
    public final void uncaughtException(Thread t, Throwable e) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter, true);
        e.printStackTrace(printWriter);
        String s = "";
        s = stringWriter.getBuffer().toString();
        if (SdkFlags.debugEnabled) {
            Logger.debug("AIUncaughtExceptionHandler", s);
        } else {
            Logger.log("AIUncaughtExceptionHandler", s);
        }
    }
}
