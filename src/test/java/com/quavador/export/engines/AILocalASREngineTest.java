/*
 * Tests AILocalASREngine with bins named by asset. It covers a recognition from fed audio, init
 * failing with status -1 when a bin cannot be loaded, which bins are copied at init, and the env
 * string that LocalAsrParams builds. The init status arrives through RecordingAsrListener, and
 * results and traces are read as in the cloud tests.
 */
package com.quavador.export.engines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quavador.AIResult;
import com.quavador.Audio;
import com.quavador.Offline;
import com.quavador.common.Util;
import com.quavador.params.LocalAsrParams;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AILocalASREngineTest {
    private final Context context = Offline.app();
    private final RecordingAsrListener listener = new RecordingAsrListener();
    private final AILocalASREngine engine = AILocalASREngine.createInstance();

    @After
    public void tearDown() {
        engine.destroy();
    }

    @Test
    public void recognisesFedAudioWithTheAppsOwnBins() throws Exception {
        engine.setNetBin("asr.net.bin");
        engine.setResBin("asr.res.bin");
        // Custom feed is set before init; the audio then goes in through feedData and
        // stopRecording ends the input.
        engine.setUseCustomFeed(true);
        engine.init(context, listener, "appKey", "secretKey");
        assertEquals(0, listener.next());
        engine.start();
        // 400 ms silence, 600 ms tone and 500 ms silence give begin 400 and end 1000.
        listener.feedPaced(engine::feedData, Audio.silenceAndTone(400, 600, 500));
        engine.stopRecording();

        AIResult last = (AIResult) listener.next();
        assertTrue(last.isLast());
        JSONObject result = new JSONObject(last.getResultObject().toString()).getJSONObject("result");
        assertEquals("cn.asr.rec", result.getString("coreType"));
        assertEquals(400, result.getInt("speechBegin"), 20);
        assertEquals(1000, result.getInt("speechEnd"), 20);
        assertEquals(Arrays.asList("init 0", "rms", "begin", "end", "results"), listener.events);
    }

    @Test
    public void binsThatAreNotInTheAssetsFailTheInit() throws Exception {
        engine.setNetBin("missing.net.bin");
        engine.setResBin("asr.res.bin");
        engine.init(context, listener, "appKey", "secretKey");
        // A net bin that is not among the assets gives status -1 even though the res bin exists.
        assertEquals(-1, listener.next());

        // Without names the paths end in "null", which the engine cannot load either.
        RecordingAsrListener unnamedListener = new RecordingAsrListener();
        AILocalASREngine unnamed = AILocalASREngine.createInstance();
        unnamed.init(context, unnamedListener, "appKey", "secretKey");
        assertEquals(-1, unnamedListener.next());
        unnamed.destroy();
    }

    @Test
    public void onlyTheNetBinIsCopiedWhenItIsTheOnlyOne() throws Exception {
        // With the second argument true, the test expects the net bin in the resource directory
        // after init and no res bin there.
        engine.setNetBin("asr.net.bin", true);
        engine.setResBin("asr.res.bin");
        engine.init(context, listener, "appKey", "secretKey");
        // The init status is taken but not checked; only the files on disk matter here.
        listener.next();
        assertTrue(new File(Util.getResourceDir(context), "asr.net.bin").isFile());
        assertFalse(new File(Util.getResourceDir(context), "asr.res.bin").exists());
    }

    @Test
    public void envCarriesNbestInRangeAndTheRestartMode() throws Exception {
        LocalAsrParams params = new LocalAsrParams();
        params.setNbest(11);
        params.setVadRestartMode(2);
        // nbest 11 leaves no nbest entry, and restart mode 2 gives use_vad_restart= 1. The spaces
        // after some = signs are part of the expected text.
        assertEquals("use_xbnf_rec=0;use_conf_dnn=1;use_frame_split= 1;use_vad_restart= 1;",
                params.toJson().getJSONObject("request").getString("env"));
        params.setNbest(3);
        params.setVadRestartMode(1);
        // nbest 3 is written first as nbest=3;, and mode 1 gives use_vad_restart= 0.
        assertEquals("nbest=3;use_xbnf_rec=0;use_conf_dnn=1;use_frame_split= 1;use_vad_restart= 0;",
                params.toJson().getJSONObject("request").getString("env"));
    }
}
