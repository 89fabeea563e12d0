/*
 * Runs the cloud recogniser, local synthesis and local wake-up with setUseService(true) against a
 * QuavaDorService bound by Robolectric, and checks what happens when binding or the connection
 * fails. installService registers the service under the bind intent. Each engine must report init
 * status 0 before it is started. Outcomes are read through next, which keeps the main looper
 * running because the service's answers reach the app there. tearDown destroys the recogniser and
 * clears the shadow microphone after each test.
 */
package com.quavador.export.engines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Looper;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.Audio;
import com.quavador.Offline;
import com.quavador.server.QuavaDorService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.TimeUnit;

/**
 * Engines that run in the separate speech service (setUseService(true)), here the stand-in service
 * bound through Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechServiceTest {
    /**
     * The package and class that the bind intent names; connections and unbindability are looked
     * up by it.
     */
    private static final ComponentName SERVICE = new ComponentName("com.quavador.aiserver", "com.quavador.server.QuavaDorService");
    private final Application app = (Application) Offline.app();
    private final RecordingAsrListener listener = new RecordingAsrListener();
    /**
     * A fresh instance per test, destroyed in tearDown whether or not the test used it.
     */
    private final AICloudASREngine engine = AICloudASREngine.createInstance();

    @After
    public void tearDown() {
        engine.destroy();
        ShadowAudioRecord.clearSource();
    }

    /** Installs the speech service, as the app that holds it would be on a device. */
    private void installService() throws Exception {
        Intent intent = new Intent("quavador.intent.action.bindQuavaDorService").setComponent(SERVICE);
        // Robolectric creates the service, and its binder is then returned for the bind intent.
        QuavaDorService service = Robolectric.setupService(QuavaDorService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, SERVICE, service.onBind(intent));
        // The package manager is also told about the service and its action, so the engine can
        // resolve the intent as it would on a device.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(SERVICE);
        shadowOf(app.getPackageManager()).addIntentFilterForService(SERVICE, new IntentFilter(intent.getAction()));
    }

    /** The service's answers reach the app on its main thread, so that thread runs while waiting. */
    private Object next() throws InterruptedException {
        return next(listener);
    }

    private static Object next(Recording listener) throws InterruptedException {
        // Each round idles the main looper and then polls for 10 ms, for at most 10 s; polling
        // alone would never see callbacks posted to a main thread that is not idled.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Object outcome = listener.outcomes.poll(10, TimeUnit.MILLISECONDS);
            if (outcome != null) {
                return outcome;
            }
        }
        throw new AssertionError("no callback; events so far: " + listener.events);
    }

    @Test
    public void recognisesThroughTheSpeechService() throws Exception {
        installService();
        engine.setUseService(true);
        engine.init(app, listener, "appKey", "secretKey");
        assertEquals(0, next());
        // 300 ms of silence and then 800 ms of tone, so speech should begin at 300 ms and end at
        // 300 + 800 = 1100 ms, each within 20 ms.
        Audio.microphone(Audio.silenceAndTone(300, 800));
        engine.start();

        AIResult result = (AIResult) next();
        assertTrue(result.isLast());
        JSONObject content = new JSONObject(result.getResultObject().toString()).getJSONObject("result");
        assertEquals(300, content.getInt("speechBegin"), 20);
        assertEquals(1100, content.getInt("speechEnd"), 20);
        // Through the service the ready callback arrives in its SpeechReadyInfo form, and rms is
        // noted once however often it fires.
        assertEquals(List.of("init 0", "ready info", "rms", "begin", "end", "results"), listener.events);
    }

    @Test
    public void synthesisesAndPlaysThroughTheSpeechService() throws Exception {
        installService();
        AtomicInteger played = new AtomicInteger();
        // Counts every byte written to an AudioTrack; sleeping data.length / 320 ms plays at 320
        // bytes a ms, so 6400 bytes take 20 ms.
        ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
            played.addAndGet(data.length);
            try {
                Thread.sleep(data.length / 320); // a track plays in real time, here ten times faster
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        };
        ShadowAudioTrack.addAudioDataListener(speaker);
        AILocalTTSEngineTest.TtsListener tts = new AILocalTTSEngineTest.TtsListener();
        AILocalTTSEngine synthesis = AILocalTTSEngine.createInstance();
        synthesis.setResource("tts.zip", "tts.model");
        synthesis.setUseService(true);
        synthesis.init(app, tts, "appKey", "secretKey");
        assertEquals(0, next(tts));
        synthesis.speak("你好");

        assertEquals("completion", next(tts));
        // 100 ms of 16 kHz 16-bit audio a character
        assertEquals(2 * 3200, played.get());
        // Text made only of punctuation ends in error 72203 instead of playback.
        synthesis.speak("。。");
        assertEquals(72203, ((AIError) next(tts)).getErrId());
        synthesis.destory();
        ShadowAudioTrack.removeAudioDataListener(speaker);
    }

    @Test
    public void wakesUpThroughTheSpeechServiceAsWithoutIt() throws Exception {
        installService();
        RecordingWakeupListener wakeup = new RecordingWakeupListener();
        AILocalWakeupEngine wakeupEngine = AILocalWakeupEngine.createInstance();
        wakeupEngine.setNetBin("wakeup.net.bin");
        wakeupEngine.setResBin("wakeup.res.bin");
        wakeupEngine.setUseService(true);
        wakeupEngine.init(app, wakeup, "appKey", "secretKey");
        assertEquals(0, next(wakeup));
        Audio.microphone(Audio.silenceAndTone(300, 600, 500, 800, 600));
        wakeupEngine.start();

        assertEquals("你好小乐", next(wakeup));
        // Gives the session time to end and then runs the main looper, so the callbacks that
        // follow the wake word are in the trace before it is compared.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        // The session stopped with the word, as it does in the app's own engine.
        assertEquals(List.of("begin", "wakeup 3 你好小乐", "end"), wakeup.events);
        wakeupEngine.destroy();
    }

    @Test
    public void withoutTheServiceTheInitFails() throws Exception {
        // No service is installed here, so binding has nothing to reach.
        engine.setUseService(true);
        engine.init(app, listener, "appKey", "secretKey");
        // The error comes before the init status of -1.
        assertEquals(70920, ((AIError) next()).getErrId());
        assertEquals(-1, next());
    }

    @Test
    public void aServiceThatCannotBeBoundFailsTheInit() throws Exception {
        installService();
        // The service resolves but Robolectric refuses the bind, which gives the same error and
        // status as having no service.
        shadowOf(app).declareComponentUnbindable(SERVICE);
        engine.setUseService(true);
        engine.init(app, listener, "appKey", "secretKey");
        assertEquals(70920, ((AIError) next()).getErrId());
        assertEquals(-1, next());
    }

    @Test
    public void aReleaseBeforeTheConnectionLeavesNoneBound() throws Exception {
        installService();
        engine.setUseService(true);
        engine.init(app, listener, "appKey", "secretKey");
        // destroy comes 200 ms into init without idling the main looper, and the idle afterwards
        // runs whatever was posted; after that the app must hold no bound connection.
        Thread.sleep(200);
        engine.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void aLostConnectionIsAnError() throws Exception {
        installService();
        engine.setUseService(true);
        engine.init(app, listener, "appKey", "secretKey");
        assertEquals(0, next());
        // Calls onServiceDisconnected on every bound connection, as when the service goes away;
        // the engine must then report 70922.
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            connection.onServiceDisconnected(SERVICE);
        }
        assertEquals(70922, ((AIError) next()).getErrId());
    }
}
