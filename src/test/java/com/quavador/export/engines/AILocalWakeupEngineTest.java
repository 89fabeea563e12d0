/*
 * Drives the local wake-up engine and its two wake-up-then-recognise variants on mock audio and
 * checks the callbacks they raise. Every test feeds WORD_THEN_COMMAND, so the word ends near 900
 * ms and the command spans roughly 1400 to 2200 ms. The shared RecordingWakeupListener collects
 * outcomes, read in order with next(), and an events trace that is compared as a whole. Each
 * engine is configured and given its data before init, and init must report its status before
 * start is called.
 */
package com.quavador.export.engines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quavador.AIResult;
import com.quavador.Audio;
import com.quavador.Offline;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AILocalWakeupEngineTest {
    /** Two utterances: the wake-up word (0.3–0.9 s), then a command (1.4–2.2 s). */
    private static final byte[] WORD_THEN_COMMAND = Audio.silenceAndTone(300, 600, 500, 800, 600);

    private final Context context = Offline.app();
    private final RecordingWakeupListener listener = new RecordingWakeupListener();

    /**
     * Builds and inits a mock engine and consumes the init status as the first outcome, so later
     * next() calls see only wake-up results. initStatus is 0 for a usable net bin and -1 when the
     * net bin cannot be loaded.
     */
    private AILocalWakeupEngine wakeupEngine(String netBin, int initStatus) throws Exception {
        AILocalWakeupEngine engine = AILocalWakeupEngine.createInstance();
        engine.setNetBin(netBin);
        engine.setResBin("wakeup.res.bin");
        engine.setUseMock(true);
        engine.setData(WORD_THEN_COMMAND);
        engine.init(context, listener, "appKey", "secretKey");
        assertEquals(initStatus, listener.next());
        return engine;
    }

    @Test
    public void wakesOnTheWordAndStops() throws Exception {
        AILocalWakeupEngine engine = wakeupEngine("wakeup.net.bin", 0);
        engine.start();

        assertEquals("你好小乐", listener.next());
        // Waits past the command's end near 2200 ms, so a session that had kept running would have
        // logged a second wake-up.
        Thread.sleep(1500);
        // The session stopped with the word: the second utterance wakes nothing.
        assertEquals(Arrays.asList("begin", "wakeup 3 你好小乐", "end"), listener.events);
        engine.stop();
        engine.destroy();
    }

    @Test
    public void keepsListeningWhenToldNotToStop() throws Exception {
        AILocalWakeupEngine engine = wakeupEngine("wakeup.net.bin", 0);
        engine.setStopOnWakeupSuccess(false);
        engine.start();

        // There are two wake-ups, one per utterance, because the session survives the first.
        assertEquals("你好小乐", listener.next());
        assertEquals("你好小乐", listener.next());
        engine.destroy();
    }

    @Test
    public void aWakeupNetBinThatIsNotInTheAssetsFailsTheInit() throws Exception {
        wakeupEngine("missing.net.bin", -1).destroy();
    }

    /** Starts after a successful init, then the result after the word spans the command. */
    private void assertRecognisedAfterTheWord(Runnable start) throws Exception {
        // The init status must be taken first; otherwise the wake-up word would not be the next
        // outcome.
        assertEquals(0, listener.next());
        start.run();
        assertEquals("你好小乐", listener.next());
        AIResult result = (AIResult) listener.next();
        assertTrue(result.isLast());
        JSONObject span = new JSONObject(result.getResultObject().toString()).getJSONObject("result");
        // Both edges are checked within 20 ms against the second tone, which shows the recognition
        // covers only the command and not the word.
        assertEquals(1400, span.getInt("speechBegin"), 20);
        assertEquals(2200, span.getInt("speechEnd"), 20);
        assertEquals(Arrays.asList("begin", "wakeup 3 你好小乐", "end", "begin", "asr result"), listener.events);
    }

    @Test
    public void recognisesInTheCloudWhatFollowsTheWord() throws Exception {
        AILocalWakeupCloudASREngine engine = AILocalWakeupCloudASREngine.createInstance();
        engine.setWakeupNetBin("wakeup.net.bin");
        engine.setWakeupResBin("wakeup.res.bin");
        engine.setUseMock(true);
        engine.setData(WORD_THEN_COMMAND);
        engine.init(context, listener, "appKey", "secretKey");
        assertRecognisedAfterTheWord(engine::start);
        engine.stop();
        engine.destory();
    }

    @Test
    public void recognisesLocallyWhatFollowsTheWord() throws Exception {
        AILocalWakeupLocalASREngine engine = AILocalWakeupLocalASREngine.createInstance();
        engine.setWakeupNetBin("wakeup.net.bin");
        engine.setWakeupResBin("wakeup.res.bin");
        engine.setASRNetBin("asr.net.bin");
        engine.setASRResBin("asr.res.bin");
        engine.setUseMock(true);
        engine.setData(WORD_THEN_COMMAND);
        engine.init(context, listener, "appKey", "secretKey");
        assertRecognisedAfterTheWord(engine::start);
        engine.stop();
        engine.destroy();
    }
}
