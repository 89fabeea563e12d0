/*
 * Exercises the mixed recogniser, which fuses a local result and, when the cloud is on, a cloud
 * result into one. Audio reaches the engine in one of two ways: through the Robolectric microphone
 * source set by Audio.microphone, or, in custom-feed mode, through feed, which pushes fixed-size
 * buffers and then ends the turn. One engine and one listener belong to each test instance.
 * tearDown destroys the engine and clears the microphone source so no audio carries over into the
 * next test. init must report status 0 before start.
 */
package com.quavador.export.engines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quavador.AIResult;
import com.quavador.Audio;
import com.quavador.Offline;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Mixed local and cloud recognition (AIMixASREngine): one result fused from both.
 */
@RunWith(RobolectricTestRunner.class)
public class AIMixASREngineTest {
    private final Context context = Offline.app();
    private final AIMixASREngine engine = AIMixASREngine.createInstance();
    private final RecordingAsrListener listener = new RecordingAsrListener();

    @After
    public void tearDown() {
        engine.destroy();
        ShadowAudioRecord.clearSource();
    }

    private void init(boolean cloud) throws Exception {
        init(cloud, listener);
    }

    /**
     * The net and resource bins and the cloud switch are set before init. The init status is
     * consumed so that the first next() afterwards returns a result.
     */
    private void init(boolean cloud, RecordingAsrListener app) throws Exception {
        engine.setNetBin("asr.net.bin");
        engine.setResBin("asr.res.bin");
        engine.setUseCloud(cloud);
        engine.init(context, app, "appKey", "secretKey");
        assertEquals(0, app.next());
    }

    /** Feeds the audio in 50 ms buffers, then ends the turn. */
    private void feed(byte[] audio) {
        // 1600 bytes per 50 ms works out to 32000 bytes a second. copyOfRange pads past the end
        // with zeros, so a clip whose length is not a multiple of 1600 gets a final buffer filled
        // out with silence.
        for (int offset = 0; offset < audio.length; offset += 1600) {
            engine.feedData(Arrays.copyOfRange(audio, offset, offset + 1600));
        }
        engine.stopRecording();
    }

    /**
     * Reads the local side's wavtime out of the fused result, at params.request.native.result.
     */
    private static int localWavtime(Object result) throws Exception {
        return new JSONObject(((AIResult) result).getResultObject().toString()).getJSONObject("params")
                .getJSONObject("request").getJSONObject("native").getJSONObject("result").getInt("wavtime");
    }

    /** Speaks 800 ms into the microphone and returns the fused result. */
    private JSONObject recognise() throws Exception {
        Audio.microphone(Audio.silenceAndTone(300, 800));
        engine.start();
        return new JSONObject(((AIResult) listener.next()).getResultObject().toString()).getJSONObject("result");
    }

    @Test
    public void fusesTheLocalAndTheCloudResult() throws Exception {
        init(true);
        JSONObject result = recognise();
        assertEquals("native+cloud", result.getString("source"));
        JSONArray fuse = result.getJSONArray("fuse");
        assertEquals(2, fuse.length());
        JSONObject local = fuse.getJSONObject(0);
        assertEquals("native", local.getString("source"));
        assertEquals("speech:800ms", local.getString("input"));
        assertEquals("test net bin", local.getJSONObject("semantics").getString("domain"));
        assertEquals("cloud", fuse.getJSONObject(1).getString("source"));
        assertEquals("speech:800ms", fuse.getJSONObject(1).getString("input"));
        // Uses containsAll rather than equals because only the presence of these callbacks is
        // fixed, not their order or any extra events.
        assertTrue(listener.events.containsAll(List.of("init 0", "ready", "begin", "end", "results")));
    }

    @Test
    public void withTheCloudOffTheLocalResultStandsAlone() throws Exception {
        init(false);
        JSONObject result = recognise();
        assertEquals("native", result.getString("source"));
        assertEquals(1, result.getJSONArray("fuse").length());
    }

    @Test
    public void aMergeRuleOfTheAppGivesItsOwnResult() throws Exception {
        AIResult own = new AIResult();
        own.setLast(true);
        // The rule returns the app's object only when both sides produced a result. assertSame
        // then shows the listener receives that very object, not the local result or a copy.
        engine.setMergeRule((local, cloud) -> cloud != null && local != null ? own : local);
        init(true);
        Audio.microphone(Audio.silenceAndTone(300, 800));
        engine.start();
        assertSame(own, listener.next());
    }

    @Test
    public void aTurnFedFromTheResultComesBackWhole() throws Exception {
        AtomicBoolean firstResult = new AtomicBoolean(true);
        RecordingAsrListener app = new RecordingAsrListener() {
            @Override
            public void onResults(AIResult result) {
                super.onResults(result);
                // getAndSet lets only the first result start a second turn; without it every
                // result would start another and the test would never end.
                if (firstResult.getAndSet(false)) {
                    engine.start();
                    feed(Audio.silenceAndTone(500, 1500, 600));
                }
            }
        };
        engine.setUseCustomFeed(true);
        init(true, app);
        engine.start();
        feed(Audio.silenceAndTone(300, 700, 800));
        // Each wavtime equals its clip's full length: 300+700+800 = 1800 ms and 500+1500+600 =
        // 2600 ms. This shows that a turn started inside the result callback is neither cut short
        // nor merged with the first.
        assertEquals(1800, localWavtime(app.next()));
        assertEquals(2600, localWavtime(app.next()));
    }

    @Test
    public void aMissingNetBinFailsInit() throws Exception {
        engine.setNetBin("missing.net.bin");
        engine.setResBin("asr.res.bin");
        engine.init(context, listener, "appKey", "secretKey");
        assertEquals(-1, listener.next());
    }
}
