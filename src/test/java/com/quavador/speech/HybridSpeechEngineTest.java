/*
 * Checks how HybridSpeechEngine runs a local recogniser and a cloud recogniser on the same audio
 * and picks one result. It also checks where the audio comes from: either the test feeds it or a
 * running SignalProcessingEngine supplies it. initialize must finish with status 0 before start.
 * recognise then feeds a clip, stops, and returns the result object of the final AIResult. Local
 * results are told from cloud ones by their post field, and tearDown releases the engine after
 * each test.
 */
package com.quavador.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.Audio;
import com.quavador.EngineOptions;
import com.quavador.Offline;
import com.quavador.common.Util;
import com.quavador.params.CloudAsrParams;
import com.quavador.params.LocalAsrParams;
import com.quavador.resource.AsrRecConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HybridSpeechEngineTest {
    private final Context context = Offline.app();
    private final HybridSpeechEngine engine = new HybridSpeechEngine();
    private final Outcomes listener = new Outcomes();

    @After
    public void tearDown() {
        engine.release();
    }

    private Object next() throws InterruptedException {
        return listener.next();
    }

    /** Local recognition on the app's net and res bins, whose first line names its domain. */
    private void initialize() throws Exception {
        EngineOptions local = new EngineOptions(context, false);
        local.setKeywords(new String[]{"asr.net.bin", "asr.res.bin"});
        AsrRecConfig bins = new AsrRecConfig();
        bins.setNetBinPath(Util.getResourceDir(context) + File.separator + "asr.net.bin");
        bins.setResBinPath(Util.getResourceDir(context) + File.separator + "asr.res.bin");
        local.setNativeConfig(bins);
        engine.initialize(listener, local, new EngineOptions(context, false));
        assertEquals(0, next());
    }

    /** The mic array's engine, recording: its beamformed audio is what the hybrid engine hears. */
    private SignalProcessingEngine startSignalEngine() throws Exception {
        SignalProcessingEngine signal = SignalProcessingEngine.getInstance();
        signal.init(listener, new EngineOptions(context, false));
        assertEquals(0, next());
        signal.start3(new SignalStartParams());
        // Waits up to 200 × 10 ms = 2 s for the signal engine to start recording, and returns it
        // either way.
        for (int i = 0; i < 200 && !signal.isRecording(); i++) {
            Thread.sleep(10);
        }
        return signal;
    }

    /** Feeds speech to both engines and returns the result the rules chose. */
    private JSONObject recognise() throws Exception {
        return recognise(Audio.silenceAndTone(300, 600, 300));
    }

    private JSONObject recognise(byte[] audio) throws Exception {
        LocalAsrParams local = new LocalAsrParams();
        // Custom feed makes the engine take its audio from feedAudioData instead of a recorder.
        local.setUseCustomFeed(true);
        engine.start(local, new CloudAsrParams());
        // Gives the session 100 ms to start before the first piece arrives.
        Thread.sleep(100);
        for (int offset = 0; offset < audio.length; offset += 2560) {
            // Pieces are 2560 bytes; the last is cut to what is left, so 1000 remaining bytes give
            // a 1000-byte piece and no padding is fed.
            int size = Math.min(2560, audio.length - offset);
            engine.feedAudioData(Arrays.copyOfRange(audio, offset, offset + size), size);
        }
        // Lets the engines process the last piece before stop closes the session.
        Thread.sleep(200);
        engine.stop();
        AIResult result = (AIResult) next();
        assertTrue(result.isLast());
        return new JSONObject(result.getResultObject().toString()).getJSONObject("result");
    }

    private static boolean isLocal(JSONObject result) {
        return result.has("post");
    }

    @Test
    public void theCloudResultWinsUnlessTheLocalDomainIsPreferred() throws Exception {
        initialize();
        JSONObject result = recognise();
        assertFalse(isLocal(result));
        // By default the cloud result wins, and here it carries a confidence of 1.0.
        assertEquals(1.0, result.getDouble("conf"), 0.01);

        // test net bin is the domain named on the first line of asr.net.bin, so the local result
        // is now preferred.
        engine.setLocalDomains(new String[]{"test net bin"});
        assertTrue(isLocal(recognise()));

        // With the local threshold at 1.5 the preferred domain no longer suffices, and the cloud
        // wins again.
        engine.setLocalThreshold(1.5f);
        assertFalse(isLocal(recognise()));
    }

    @Test
    public void aSessionAfterAStrayBufferMeasuresItsOwnAudio() throws Exception {
        initialize();
        recognise();
        // A stray 80 ms buffer fed between sessions must not count toward the next one.
        engine.feedAudioData(Audio.silenceAndTone(0, 80), 2560);
        JSONObject result = recognise(Audio.silenceAndTone(300, 700, 500));
        // wavtime is 300 + 700 + 500 = 1500 ms and speech runs from 300 to 300 + 700 = 1000 ms, so
        // the stray buffer added nothing.
        assertEquals(1500, result.getInt("wavtime"));
        assertEquals(300, result.getInt("speechBegin"), 20);
        assertEquals(1000, result.getInt("speechEnd"), 20);
    }

    @Test
    public void aMergeRuleChoosesWhenSet() throws Exception {
        // A merge rule set even before initialize decides the result; this one always takes the
        // local result.
        engine.setMergeRule((local, cloud) -> local);
        initialize();
        assertTrue(isLocal(recognise()));
    }

    @Test
    public void withCloudOffTheLocalResultStandsAlone() throws Exception {
        initialize();
        // Disabling the cloud after init leaves the local result as the answer.
        engine.setCloudEnabled(false);
        assertTrue(isLocal(recognise()));
    }

    @Test
    public void recognisesTheBeamformedAudioOfTheRunningSignalEngine() throws Exception {
        SignalProcessingEngine signal = startSignalEngine();
        initialize();
        // There is no custom feed here, so the hybrid engine takes its audio from the running
        // signal engine.
        engine.start(new LocalAsrParams(), new CloudAsrParams());
        Thread.sleep(1500);
        engine.stop();
        AIResult result = (AIResult) next();
        JSONObject heard = new JSONObject(result.getResultObject().toString()).getJSONObject("result");
        // The device's tone of amplitude 1000 on every channel, beamformed: 57 dB.
        assertEquals(57, heard.getDouble("volume"), 1.5);
        assertTrue(heard.getInt("wavtime") > 0);
        signal.release();
    }

    @Test
    public void aCancelledSessionClosesTheAudioItSaved() throws Exception {
        SignalProcessingEngine signal = startSignalEngine();
        try {
            initialize();
            File saved = new File(context.getCacheDir(), "cancelled.wav");
            LocalAsrParams params = new LocalAsrParams();
            // The session saves its audio to a WAV file, which cancel must close.
            params.setSaveAudioPath(saved.getPath());
            engine.start(params, new CloudAsrParams());
            Thread.sleep(1500);
            engine.cancel();
            Thread.sleep(300);
            byte[] wav = Files.readAllBytes(saved.toPath());
            assertTrue(wav.length > 44);
            // A WAV header is 44 bytes and bytes 40 to 43 hold the little-endian data size, so a
            // closed file states exactly the number of bytes after the header.
            assertEquals(wav.length - 44, ByteBuffer.wrap(wav, 40, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
        } finally {
            signal.release();
        }
    }

    @Test
    public void aLocalEngineThatCannotBeCreatedFailsTheInitThoughTheCloudOneCan() throws Exception {
        EngineOptions local = new EngineOptions(context, false);
        AsrRecConfig bins = new AsrRecConfig();
        bins.setNetBinPath(Util.getResourceDir(context) + File.separator + "missing.net.bin");
        local.setNativeConfig(bins);
        engine.initialize(listener, local, new EngineOptions(context, false));
        // One missing local bin fails the whole init with -1.
        assertEquals(-1, next());
    }

    @Test
    public void recordingNeedsTheSignalEngineRunning() throws Exception {
        initialize();
        engine.start(new LocalAsrParams(), new CloudAsrParams());
        // With no custom feed and no signal engine recording, start reports error 70920.
        assertEquals(70920, ((AIError) next()).getErrId());
    }
}
