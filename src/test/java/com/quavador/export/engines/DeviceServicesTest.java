/*
 * Checks the services an app meets around the engines: authorisation, upload of JSON data, device
 * registration against an activation server, and file logging with timing statistics. The
 * registration tests point the system property quavador.activation.server at a
 * RefusingActivationServer, whose registrations() lists each form it received. They clear the
 * property in finally so later tests fall back to the default. online() marks the Robolectric
 * network as connected Wi-Fi before any registration, so the code under test sees the device as
 * online.
 */
package com.quavador.export.engines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quavador.DeviceRegistrar;
import com.quavador.Offline;
import com.quavador.common.AIConstant;
import com.quavador.common.FileLogger;
import com.quavador.common.Logger;
import com.quavador.common.TSStatistics;
import com.quavador.common.Util;
import com.quavador.speech.AIAuthEngine;
import com.quavador.speech.AIUploadEngine;
import com.quavador.stubs.RefusingActivationServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;

/**
 * Authorisation, upload, device registration and logging, as an app reaches them.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceServicesTest {
    private final Context context = Offline.app();

    /**
     * Replaces the shadow ConnectivityManager's active network with a connected Wi-Fi one.
     */
    private void online() {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void authorisationIsRefusedWithoutACertificate() {
        AIAuthEngine auth = AIAuthEngine.getInstance(context);
        // Without a certificate, authorisation stays false before init, after init and after an
        // explicit doAuth.
        assertFalse(auth.isAuthed());
        auth.init("appKey", "secretKey", "device-1");
        assertFalse(auth.isAuthed());
        assertFalse(auth.doAuth());
        auth.destroy();
    }

    @Test
    public void postedDataReachesTheUploadDirectory() throws Exception {
        File dir = new File(context.getCacheDir(), "upload");
        dir.mkdirs();
        AIUploadEngine upload = AIUploadEngine.getInstance(context);
        upload.setTmpDir(dir.getPath());
        upload.setUploadEnable(true);
        upload.init();
        upload.postJSON(new JSONObject("{\"event\":\"wakeup\",\"count\":2}"));
        // postJSON leaves the data in upload.json inside the tmp dir. trim drops any whitespace
        // around the stored JSON before it is parsed.
        String kept = new String(Files.readAllBytes(new File(dir, "upload.json").toPath()), StandardCharsets.UTF_8);
        assertEquals(2, new JSONObject(kept.trim()).getInt("count"));
        upload.destroy();
    }

    private static String sha1(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
        // BigInteger drops leading zero bytes, so %040x pads the hex back to the 40 digits of a
        // SHA-1. The signum of 1 keeps the value non-negative.
        return String.format("%040x", new BigInteger(1, digest));
    }

    @Test
    public void registrationIsSignedAndRefused() throws Exception {
        try (RefusingActivationServer server = new RefusingActivationServer()) {
            System.setProperty("quavador.activation.server", server.url());
            online();
            String serial = DeviceRegistrar.register(context, "appKey", "密钥", "device-1", "user-1");

            // A refused registration yields an empty serial and stores nothing.
            assertEquals("", serial);
            assertNull(DeviceRegistrar.readSerial(context));
            Map<String, String> form = server.registrations().get(0);
            assertEquals("appKey", form.get("appKey"));
            assertEquals("user-1", form.get("userId"));
            // The sig must be SHA-1 over appKey, the timestamp sent in the form, the secret and
            // the device id, in that order and UTF-8 encoded. The non-ASCII secret makes any other
            // encoding fail the match.
            assertEquals(sha1("appKey" + form.get("timestamp") + "密钥" + "device-1"), form.get("sig"));
        } finally {
            System.clearProperty("quavador.activation.server");
        }
    }

    @Test
    public void withoutACertificateInitGoesOnUnregistered() throws Exception {
        try (RefusingActivationServer server = new RefusingActivationServer()) {
            System.setProperty("quavador.activation.server", server.url());
            online();
            AICloudASREngine engine = AICloudASREngine.createInstance();
            RecordingAsrListener listener = new RecordingAsrListener();
            engine.init(context, listener, "appKey", "secretKey");
            assertEquals(0, listener.next());
            // Gives any background registration time to reach the server; none may arrive.
            Thread.sleep(300);
            assertTrue(server.registrations().isEmpty());
            engine.destroy();
        } finally {
            System.clearProperty("quavador.activation.server");
        }
    }

    @Test
    public void aStoredSerialIsUsedWithoutRegistering() throws Exception {
        try (RefusingActivationServer server = new RefusingActivationServer()) {
            System.setProperty("quavador.activation.server", server.url());
            online();
            // register returns a serial file found in the resource dir without sending a request
            // to the server. deleteSerial then makes readSerial return null again.
            Files.write(new File(Util.getResourceDir(context), "aiengine.serial").toPath(), "SN-42".getBytes());
            assertEquals("SN-42", DeviceRegistrar.readSerial(context));
            assertEquals("SN-42", DeviceRegistrar.register(context, "appKey", "secretKey", "device-1", "user"));
            assertTrue(server.registrations().isEmpty());
            DeviceRegistrar.deleteSerial(context);
            assertNull(DeviceRegistrar.readSerial(context));
        } finally {
            System.clearProperty("quavador.activation.server");
        }
    }

    @Test
    public void thePartnerKeyWritesTheLogFile() throws Exception {
        AICloudASREngine engine = AICloudASREngine.createInstance();
        // The partner key passed to setDBable is what switches on writing android.log in the
        // external cache dir.
        engine.setDBable("i am a partner of quavador");
        engine.init(context, null, "appKey", "secretKey");
        AIConstant.openLog();
        Logger.info("DeviceServicesTest", "a line of the app");
        AIConstant.closeLog();
        Logger.info("DeviceServicesTest", "a line after closeLog");
        String log = new String(Files.readAllBytes(new File(Util.getExternalCacheDir(context), "android.log").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(log.contains("a line of the app"));
        assertFalse(log.contains("a line after closeLog"));
        // FileLogger.enabled is static, so it is reset here to keep later tests from writing the
        // log.
        FileLogger.enabled = false;
        engine.destroy();

        TSStatistics.addTs("start");
        TSStatistics.addTs("end");
        String timing = TSStatistics.outPutAll().toString();
        // The first timestamp is the reference, so its offset is 0. Entries take the form
        // "<name>,\t" followed by the offset and a tab.
        assertTrue(timing, timing.startsWith("<start>,\t0,\t"));
        assertTrue(timing.contains("<end>,\t"));
    }
}
