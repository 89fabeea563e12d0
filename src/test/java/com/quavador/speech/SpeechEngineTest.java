/*
 * Checks how SpeechEngine fuses the local recognizer's n-best with the cloud engine's result by
 * acting as the native side. init sets the engine up with local resource paths and a cloud config,
 * with cloud enabled or not. start begins a session and waits until its record ids appear in
 * recordIds, and answer sends JSON to run under one of those ids. fused returns the inner result
 * object of the next result the listener hears. The gap, minimum confidence and early-merge
 * settings are changed on the engine between sessions, and each later start is expected to use
 * them.
 */
package com.quavador.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.quavador.AIResult;
import com.quavador.EngineConfig;
import com.quavador.Offline;
import com.quavador.common.AIConstant;
import com.quavador.common.Util;
import com.quavador.params.CloudDialogParams;
import com.quavador.params.LocalAsrParams;
import com.quavador.resource.AsrRecConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * The fusion rules of the hybrid local + cloud engine behind AIMixASREngine. The test answers as
 * the native engine does, through its callback, on each session's record id.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechEngineTest {
    /**
     * %1$s fills both conf and the first nbestconf with the same best score, while the other three
     * confidences are fixed at 0.85, 0.75 and 0.7. Each nbestsem entry carries its index n, so a
     * test can tell which entries survived.
     */
    private static final String LOCAL_NBEST = "{\"eof\":1,\"result\":{\"rec\":\"a\",\"conf\":%1$s,"
            + "\"nbest\":[\"a\",\"b\",\"c\",\"d\"],\"nbestconf\":[%1$s,0.85,0.75,0.7],"
            + "\"post\":{\"sem\":{\"n\":0},\"nbestsem\":[{\"n\":0},{\"n\":1},{\"n\":2},{\"n\":3}]}}}";
    private final Context context = Offline.app();
    private final SpeechEngine engine = new SpeechEngine();
    private final Outcomes listener = new Outcomes();
    private String localId;
    private String cloudId;

    @After
    public void tearDown() {
        engine.release();
    }

    /** Set up as AIMixASREngine does. */
    private void init(boolean cloud) throws Exception {
        EngineConfig local = new EngineConfig(context, true);
        local.setKeywords(new String[]{"asr.net.bin", "asr.res.bin"});
        AsrRecConfig bins = new AsrRecConfig();
        bins.setNetBinPath(Util.getResourceDir(context) + File.separator + "asr.net.bin");
        bins.setResBinPath(Util.getResourceDir(context) + File.separator + "asr.res.bin");
        local.setNativeConfig(bins);
        // Set before init; start allows cloudEngine to be null.
        engine.setCloudEnabled(cloud);
        engine.init(listener, local, new EngineConfig(context, false));
        // init's status 0 is taken here so that fused reads only results.
        assertEquals(0, listener.next());
    }

    /** Starts a session on fed audio and notes the record ids its engines got. */
    private void start() throws Exception {
        LocalAsrParams params = new LocalAsrParams();
        params.setUseCustomFeed(true);
        // Each session gets a new local record id, so the wait runs until localId differs from the
        // previous one, up to 100 tries 10 ms apart; cloudId is read on the same pass.
        String previous = localId;
        engine.start(params, new CloudDialogParams());
        for (int i = 0; i < 100 && (localId == null || localId.equals(previous)); i++) {
            Thread.sleep(10);
            synchronized (engine.recordIds) {
                localId = engine.recordIds.get(engine.localEngine.getHandle());
                cloudId = engine.cloudEngine == null ? null : engine.recordIds.get(engine.cloudEngine.getHandle());
            }
        }
    }

    private void answer(String recordId, String json) {
        // getBytes uses the platform charset; the JSON here is ASCII, so the bytes match UTF-8.
        // run's return value is ignored.
        byte[] bytes = json.getBytes();
        engine.run(recordId.getBytes(), AIConstant.AIENGINE_MESSAGE_TYPE_JSON, bytes, bytes.length);
    }

    private JSONObject fused() throws Exception {
        return new JSONObject(((AIResult) listener.next()).getResultObject().toString()).getJSONObject("result");
    }

    @Test
    public void keepsTheNbestWithinTheGapAndRejectsBelowTheThreshold() throws Exception {
        init(false);
        start();
        answer(localId, String.format(LOCAL_NBEST, "0.9"));
        JSONArray fuse = fused().getJSONArray("fuse");
        // 0.85 is within 0.1 of the best, 0.75 and 0.7 are not.
        assertEquals(2, fuse.length());
        // Entry 1 is "b" with semantics n 1 from nbestsem, so a kept entry keeps its own
        // semantics.
        assertEquals("b", fuse.getJSONObject(1).getString("input"));
        assertEquals(1, fuse.getJSONObject(1).getJSONObject("semantics").getInt("n"));

        // With a gap of 0.01, only the best entry, 0.9, is within it, so one remains.
        engine.setNbestGap(0.01f);
        start();
        answer(localId, String.format(LOCAL_NBEST, "0.9"));
        assertEquals(1, fused().getJSONArray("fuse").length());

        // With a minimum of 0.95, the best score of 0.9 is rejected and fuse comes back as an
        // empty string, not an array; the 0.01 gap still holds here.
        engine.setMinConfidence(0.95f);
        start();
        answer(localId, String.format(LOCAL_NBEST, "0.9"));
        assertEquals("", fused().getString("fuse"));
    }

    @Test
    public void mergesEarlyOnlyOnAConfidentLocalResult() throws Exception {
        // Set before init, like the cloud flag.
        engine.setEarlyMerge(true);
        init(true);
        start();
        // At 0.2 the local result does not end the session: nothing comes within 300 ms, and only
        // the cloud answer yields a result, whose source is native+cloud.
        answer(localId, String.format(LOCAL_NBEST, "0.2"));
        assertNull(listener.queue.poll(300, TimeUnit.MILLISECONDS));
        answer(cloudId, "{\"eof\":1,\"result\":{\"input\":\"c\",\"conf\":0.8}}");
        assertEquals("native+cloud", fused().getString("source"));

        start();
        // At 0.9 the local result alone ends the session, with no cloud answer: source is
        // native-cloud and the first fuse entry comes from native.
        answer(localId, String.format(LOCAL_NBEST, "0.9"));
        JSONObject result = fused();
        assertEquals("native-cloud", result.getString("source"));
        assertEquals("native", result.getJSONArray("fuse").getJSONObject(0).getString("source"));
    }

    @Test
    public void aCloudErrorLeavesTheLocalResultAlone() throws Exception {
        init(true);
        start();
        // The cloud error comes first. The local 0.9 result then gives native-cloud with two
        // entries, the same as the default gap gives in the first test.
        answer(cloudId, "{\"errId\":70200,\"error\":\"cloud unreachable\"}");
        answer(localId, String.format(LOCAL_NBEST, "0.9"));
        JSONObject result = fused();
        assertEquals("native-cloud", result.getString("source"));
        assertEquals(2, result.getJSONArray("fuse").length());
    }
}
