/*
 * Process-wide mutable switches that set the debug and file-logging defaults.
 */
package com.quavador;

public final class SdkFlags {
    public static boolean debugEnabled = false;
    public static boolean logToFile = false;
}
