/*
 * Tests AICloudASREngine offline with audio fed by the test, from the shadowed microphone, or from
 * mock data. initAndStart waits for init status 0 before start(). feedAndStop turns on custom
 * feed, passes the audio to feedData through the listener, then calls stopRecording. lastResult
 * takes the next outcome, requires it to be the last result and parses it, and event traces are
 * compared whole.
 */
package com.quavador.export.engines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.Audio;
import com.quavador.Offline;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AICloudASREngineTest {
    private final Context context = Offline.app();
    private final RecordingAsrListener listener = new RecordingAsrListener();
    private AICloudASREngine engine;

    @Before
    public void setUp() {
        // A fresh instance for each test, destroyed in tearDown along with the microphone source.
        engine = AICloudASREngine.createInstance();
    }

    @After
    public void tearDown() {
        engine.destroy();
        ShadowAudioRecord.clearSource();
    }

    private JSONObject lastResult() throws Exception {
        Object outcome = listener.next();
        assertTrue("expected a result, got " + listener.events, outcome instanceof AIResult);
        AIResult result = (AIResult) outcome;
        assertTrue(result.isLast());
        return new JSONObject(result.getResultObject().toString());
    }

    private void initAndStart() throws Exception {
        engine.init(context, listener, "appKey", "secretKey");
        assertEquals(0, listener.next());
        engine.start();
    }

    private void feedAndStop(byte[] audio) throws Exception {
        // Set before init, ahead of the feedData calls.
        engine.setUseCustomFeed(true);
        initAndStart();
        listener.feedPaced(engine::feedData, audio);
        engine.stopRecording();
    }

    @Test
    public void recognisesFedAudioAndReportsWhatItMeasured() throws Exception {
        // 500 ms silence, 1000 ms tone and 500 ms silence make 2000 ms in all, hence wavtime 2000,
        // begin 500 and end 1500.
        byte[] audio = Audio.silenceAndTone(500, 1000, 500);
        feedAndStop(audio);

        JSONObject result = lastResult().getJSONObject("result");
        assertEquals(2000, result.getInt("wavtime"));
        assertEquals(500, result.getInt("speechBegin"), 20);
        assertEquals(1500, result.getInt("speechEnd"), 20);
        assertEquals("cn.asr.rec", result.getString("coreType"));
        assertEquals(Arrays.asList("init 0", "rms", "begin", "end", "results"), listener.events);
        // 64000 bytes / 3200 = 20, that is one for every 100 ms of audio at 32 bytes a
        // millisecond.
        assertEquals(audio.length / 3200, listener.buffers);
    }

    @Test
    public void volumeReportsCanBeTurnedOff() throws Exception {
        // With volume reports off, the trace lacks rms and is otherwise the same.
        engine.setVolEnable(false);
        feedAndStop(Audio.silenceAndTone(300, 500, 400));
        lastResult();
        assertEquals(Arrays.asList("init 0", "begin", "end", "results"), listener.events);
    }

    @Test
    public void recordsFromTheMicrophoneUntilTheSpeechEnds() throws Exception {
        // 1100 ms of audio, after which Audio.microphone gives silence, so the engine has to find
        // the end of the speech itself.
        byte[] speech = Audio.silenceAndTone(300, 800);
        Audio.microphone(speech);
        initAndStart();

        JSONObject result = lastResult().getJSONObject("result");
        assertEquals(300, result.getInt("speechBegin"), 20);
        assertEquals(1100, result.getInt("speechEnd"), 20);
        // At least 300 ms more is recorded after the speech ends at 1100 ms.
        assertTrue(result.getInt("wavtime") >= 1400);
        // A release notice still queued when the last result ends the session is dropped.
        listener.events.remove("released");
        assertEquals(Arrays.asList("init 0", "ready", "rms", "begin", "end", "results"), listener.events);
    }

    @Test
    public void playsMockAudioWithoutItsWavHeader() throws Exception {
        byte[] pcm = Audio.silenceAndTone(300, 500, 400);
        byte[] wav = new byte[44 + pcm.length];
        // Only the first 14 bytes of the string are copied. The rest of the 44-byte header stays
        // zero, and the PCM starts at byte 44.
        System.arraycopy("RIFF????WAVEfmt ".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), 0, wav, 0, 14);
        System.arraycopy(pcm, 0, wav, 44, pcm.length);
        engine.setUseMock(true);
        engine.setData(wav);
        initAndStart();

        JSONObject result = lastResult().getJSONObject("result");
        assertEquals(300, result.getInt("speechBegin"), 20);
        // 300 ms of silence and 500 ms of tone put the end at 800 ms.
        assertEquals(800, result.getInt("speechEnd"), 20);
    }

    @Test
    public void aMissingVadResourceFailsTheInit() throws Exception {
        engine.setVadResource("missing-vad.bin");
        engine.init(context, listener, "appKey", "secretKey");
        // Here status -1 comes before error 70912, the reverse of EngineWrapper's order.
        assertEquals(-1, listener.next());
        assertEquals(70912, ((AIError) listener.next()).getErrId());
    }

    @Test
    public void aStartBeforeInitIsRefused() throws Exception {
        engine.start();
        // The engine refuses with a log under the SpeechEngine2 tag, and the listener hears
        // nothing.
        assertTrue(ShadowLog.getLogsForTag("SpeechEngine2").stream()
                .anyMatch(log -> log.msg.equals("must init engine before call start!")));
        assertTrue(listener.events.isEmpty());
    }
}
