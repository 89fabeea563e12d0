/*
 * Gathers static helpers for the engines: copying assets into the app's files directory and
 * unpacking zips, choosing cache directories, reading network state, reading device ids, and
 * dispatching listener callbacks. The network checks share getActiveNetwork, which returns null
 * when there is no service or no active network, and every caller treats null as offline.
 */
package com.quavador.common;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;
import android.telephony.TelephonyManager;

import com.quavador.AIEngine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Helpers the engines share: resource files, directories, network state and device id.
 */
public final class Util {

    private Util() {
    }

    /**
     * Copies an asset into the resource directory. Returns 1 when the file was written, 0 when an
     * identical copy was already there, and -1 when the asset cannot be read or written. A zip
     * resource is also unpacked into the resource directory.
     */
    public static int copyResource(Context context, String name) {
        return copyResource(context, name, null);
    }

    /**
     * The same, into the file of the given name, or of the asset's name when that is null.
     */
    public static int copyResource(Context context, String name, String fileName) {
        if (name == null) {
            return -1;
        }
        // The target lives in getFilesDir and is named after the asset unless fileName is given.
        File target = new File(getResourceDir(context), fileName != null ? fileName : name);
        try (InputStream in = context.getAssets().open(name)) {
            // The whole asset is read into memory so it can be compared byte for byte with the
            // existing file.
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // The loop stops at end of stream. An empty asset gives an empty array and writes an
            // empty file when none exists.
            for (int n; (n = in.read(buffer)) > 0; ) {
                content.write(buffer, 0, n);
            }
            byte[] bytes = content.toByteArray();
            int copied = 0;
            // Rewrites only when the file is missing or differs, so repeated calls at start-up
            // leave an identical copy untouched and return 0.
            if (!target.isFile() || !Arrays.equals(bytes, Files.readAllBytes(target.toPath()))) {
                target.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(target)) {
                    out.write(bytes);
                }
                copied = 1;
            }
            // Unpacking runs on every call, even when the zip was unchanged, so extracted files
            // are overwritten each time.
            if (name.endsWith(".zip")) {
                unzip(target);
            }
            return copied;
        } catch (IOException e) {
            FileLogger.warn("Util", "copy resource " + name + " failed: " + e.getMessage());
            return -1;
        }
    }

    private static void unzip(File zip) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                // Entry names are resolved against the zip's own directory, so the archive unpacks
                // beside itself.
                File file = new File(zip.getParentFile(), entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    file.getParentFile().mkdirs();
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    public static String getResourceDir(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * The name the engine config gives getExternalCacheDir.
     */
    public static String getAvaiableExternalDataDir(Context context) {
        return getExternalCacheDir(context);
    }

    public static String getExternalCacheDir(Context context) {
        File dir = context.getExternalCacheDir();
        // getExternalCacheDir returns null when external storage is unavailable, and the internal
        // cache then takes its place.
        return (dir != null ? dir : context.getCacheDir()).getAbsolutePath();
    }

    /**
     * Bytes free for this app on the external storage.
     */
    public static long getAvailableExternalMemorySize() {
        return Environment.getExternalStorageDirectory().getUsableSpace();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // Requires an active, connected network of type Wi-Fi; a mobile connection gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * The phone's IMEI, or "" where the app may not read it.
     */
    public static String getIMEI(Context context) {
        try {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getImei can throw SecurityException without the phone-state permission. That gives
            // "", as do a missing service and a null IMEI.
            String imei = telephony != null ? telephony.getImei() : null;
            return imei != null ? imei : "";
        } catch (SecurityException e) {
            return "";
        }
    }

    public static boolean isOnline(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * The audio type to send to the cloud: uncompressed wav on Wi-Fi, compressed ogg otherwise.
     */
    public static String getNetworkQuality(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // Unlike isOnline, this skips the connected check. An active Wi-Fi entry gives "wav" even
        // when not connected, and no network gives "ogg".
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI ? "wav" : "ogg";
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /**
     * The device id as the native engine reads it.
     */
    public static String getDid(Context context) {
        // The native call fills a 64-byte buffer. trim then drops the unused zero bytes at its
        // end, since it removes every char up to the space.
        byte[] id = new byte[64];
        AIEngine.aiengine_get_device_id(id, context);
        return new String(id).trim();
    }

    /**
     * The current time in milliseconds, as a result's "time".
     */
    public static long getCurrentTimeStamp() {
        return System.currentTimeMillis();
    }

    /**
     * A random number of the given count of decimal digits, such as a recording session id.
     */
    public static long generateRandom(int digits) {
        long low = (long) Math.pow(10, digits - 1);
        // For digits 4, low is 1000, and Math.random() below 1 keeps the result between 1000 and
        // 9999, so it always has four digits.
        return low + (long) (Math.random() * 9 * low);
    }

    public static String newUTF8String(byte[] data, int length) {
        // Trimming removes the trailing zero bytes and whitespace that a fixed native buffer
        // leaves.
        return new String(data, 0, length, StandardCharsets.UTF_8).trim();
    }

    public static String newUTF8String(byte[] data) {
        return new String(data, StandardCharsets.UTF_8).trim();
    }

    /**
     * Runs the task at once under unit tests, where listeners are called off the main looper, and
     * on the app's main thread otherwise.
     */
    public static void executeRunnableInMainOrTestThread(Context context, Runnable runnable) {
        // Under tests the task runs synchronously on the calling thread. Otherwise it is only
        // posted, so it runs after this method returns.
        if (isUnitTesting()) {
            runnable.run();
        } else {
            // A null context falls back to the process's main looper.
            new Handler(context != null ? context.getMainLooper() : Looper.getMainLooper()).post(runnable);
        }
    }

    /**
     * Whether the speech service that RemoteEngine binds is installed.
     */
    public static boolean getServerInstalledOrNot(Context context) {
        Intent intent = new Intent("quavador.intent.action.bindQuavaDorService");
        intent.setClassName("com.quavador.aiserver", "com.quavador.server.QuavaDorService");
        // An explicit component is set, so resolveService succeeds only when that exact service
        // class is installed.
        return context.getPackageManager().resolveService(intent, 0) != null;
    }

    /**
     * The same check; when the service is missing, a message asks the user to install it.
     */
    public static boolean ShowInstallGuide(final Context context) {
        boolean installed = getServerInstalledOrNot(context);
        if (!installed) {
            // A Toast must be shown from a looper thread, so it is posted to the main looper, and
            // the method returns without waiting.
            new Handler(context.getMainLooper()).post(new Runnable() {
                public void run() {
                    Toast.makeText(context, "请先安装语音服务 (com.quavador.aiserver)", Toast.LENGTH_LONG).show();
                }
            });
        }
        return installed;
    }

    /**
     * Logs which thread runs the step named.
     */
    public static void logThread(String step) {
        Logger.debug("Util", step + ": " + Thread.currentThread().getName());
    }

    /**
     * True under Robolectric, whose build fingerprint is "robolectric".
     */
    public static boolean isUnitTesting() {
        return "robolectric".equals(Build.FINGERPRINT);
    }
}
