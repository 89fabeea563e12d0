/*
 * Drives EngineWrapper end to end under Robolectric with the network off. A test builds an
 * EngineConfig, waits for init status 0, sets the microphone audio, starts a session with params
 * and reads the listener's outcomes. The listener writes a readable trace of callbacks to events.
 * It puts init statuses, errors and results on the outcomes queue in arrival order, and next()
 * drains that queue with a 10-second limit. Tests compare the whole event trace, so an extra or
 * missing callback fails them.
 */
package com.quavador.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.Audio;
import com.quavador.EngineConfig;
import com.quavador.Offline;
import com.quavador.client.EngineSelector;
import com.quavador.common.Util;
import com.quavador.config.AsrRecConfig;
import com.quavador.config.WakeupConfig;
import com.quavador.params.LocalASRParams;
import com.quavador.params.LocalGrammarParams;
import com.quavador.params.LocalWakeupParams;
import com.quavador.speech.SpeechEventListener;
import com.quavador.speech.SpeechReadyInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EngineWrapperTest {
    private final Context context = Offline.app();
    /**
     * Callbacks come from engine threads while the test thread reads, hence a concurrent list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final LinkedBlockingQueue<Object> outcomes = new LinkedBlockingQueue<>();
    private final SpeechEventListener listener = new SpeechEventListener() {
        public void onInit(int status) {
            outcomes.add(status);
        }

        public void onError(AIError error) {
            events.add("error " + error.getErrId());
            outcomes.add(error);
        }

        public void onResults(AIResult result) {
            events.add(result.isLast() ? "last result" : "result");
            outcomes.add(result);
        }

        public void onReadyForSpeech(SpeechReadyInfo info) {
            events.add("ready");
        }

        public void onEndOfSpeech() {
            events.add("end");
        }

        // RMS reports are not recorded, so they never appear in the compared traces.
        public void onRmsChanged(float rmsdB) {
        }

        public void onBeginningOfSpeech() {
            events.add("begin");
        }
    };
    private EngineWrapper engine;

    @After
    public void tearDown() {
        if (engine != null) {
            engine.release();
        }
        // Clearing the source keeps one test's microphone audio from reaching the next test.
        ShadowAudioRecord.clearSource();
    }

    private void init(EngineConfig config) throws Exception {
        engine = new EngineWrapper(listener, config);
        assertEquals(0, next());
    }

    private Object next() throws InterruptedException {
        // Waits at most 10 seconds. A null from poll means the engine went quiet, and the failure
        // message shows the trace up to then.
        Object outcome = outcomes.poll(10, TimeUnit.SECONDS);
        assertTrue("events so far: " + events, outcome != null);
        return outcome;
    }

    private JSONObject result() throws Exception {
        Object outcome = next();
        assertTrue("events so far: " + events, outcome instanceof AIResult);
        // Results are compared on their inner result object, reached by reparsing the text of the
        // result object.
        return new JSONObject(((AIResult) outcome).getResultObject().toString()).getJSONObject("result");
    }

    private String asset(String name) {
        // Copies the named asset into the resource directory first, so the returned path points at
        // a real file.
        Util.copyResource(context, name);
        return Util.getResourceDir(context) + File.separator + name;
    }

    @Test
    public void compilesAGrammarWithoutTheMicrophone() throws Exception {
        init(new EngineConfig(context, false));
        File output = new File(context.getCacheDir(), "local.net.bin");
        LocalGrammarParams params = new LocalGrammarParams();
        params.setEbnf("$cmd = 打开 | 关闭; ( \\<s\\> $cmd \\</s\\> )");
        params.setOutputPath(output.getPath());
        // A grammar build uses no audio. The only callback expected is the last result, whose
        // outputPath is where the compiled file was written.
        engine.start(params);

        assertEquals(output.getPath(), result().getString("outputPath"));
        assertTrue(new String(Files.readAllBytes(output.toPath()), "UTF-8").startsWith("$cmd = 打开 | 关闭;"));
        assertEquals(Arrays.asList("last result"), events);
    }

    @Test
    public void theSelectorRunsTheSameRecognizerInTheApp() throws Exception {
        EngineSelector selector = new EngineSelector(listener, new EngineConfig(context, false));
        // The selector reports init through the same listener, so the queue gives its status 0 as
        // well.
        assertEquals(0, next());
        File output = new File(context.getCacheDir(), "selected.net.bin");
        LocalGrammarParams params = new LocalGrammarParams();
        params.setEbnf("$cmd = 开始;");
        params.setOutputPath(output.getPath());
        // The grammar result then arrives like any other, and the test calls onCancel on the
        // selector after reading it.
        selector.onResult2(params);

        assertEquals(output.getPath(), result().getString("outputPath"));
        selector.onCancel();
    }

    @Test
    public void recognisesLocallyAndKeepsTheAudioAtTheSavePath() throws Exception {
        EngineConfig config = new EngineConfig(context, true);
        AsrRecConfig rec = new AsrRecConfig();
        rec.setNetBinPath(asset("asr.net.bin"));
        rec.setResBinPath(asset("asr.res.bin"));
        config.setBaseConfig(rec);
        init(config);
        // 300 ms of silence then 800 ms of tone, so speech is expected to begin near 300 ms,
        // within 20.
        Audio.microphone(Audio.silenceAndTone(300, 800));
        File saved = new File(context.getCacheDir(), "asr.wav");
        LocalASRParams params = new LocalASRParams();
        params.setSaveAudioPath(saved.getPath());
        engine.start(params);

        JSONObject result = result();
        assertEquals(300, result.getInt("speechBegin"), 20);
        assertEquals("test net bin", result.getJSONObject("post").getJSONObject("sem").getString("domain"));
        // ready precedes the recording, begin and end bracket the tone, and the last result comes
        // after them.
        assertEquals(Arrays.asList("ready", "begin", "end", "last result"), events);
        // The WAV holds the recording up to the end of the speech: 44 header bytes, then 32 a ms.
        assertTrue(saved.length() > 44 + 1100 * 32);
        assertEquals("RIFF", new String(Files.readAllBytes(saved.toPath()), 0, 4, "US-ASCII"));
    }

    @Test
    public void aWakeupStopsTheSessionWhenTheConfigSaysSo() throws Exception {
        EngineConfig config = new EngineConfig(context, false);
        WakeupConfig wakeup = new WakeupConfig();
        wakeup.setNetBinPath(asset("wakeup.net.bin"));
        config.setBaseConfig(wakeup);
        init(config);
        // Two tones, from 300 to 900 ms and from 1400 to 2200 ms, with 500 ms of silence between
        // them.
        Audio.microphone(Audio.silenceAndTone(300, 600, 500, 800));
        engine.start(new LocalWakeupParams());

        assertEquals("你好小乐", result().getString("wakeupWord"));
        // Waiting 2.5 s lets the second tone, which ends 2200 ms into the audio, reach the engine
        // if the session were still open.
        Thread.sleep(2500);
        // The word's end (wakeupValue 4) cancels the session: the second utterance is not heard.
        assertEquals(Arrays.asList("ready", "begin", "result", "end"), events);
    }

    @Test
    public void aMissingVadResourceFailsTheInit() throws Exception {
        EngineConfig config = new EngineConfig(context, true);
        config.setVadConfig("missing.vad.bin");
        // Built directly because init() would demand status 0.
        engine = new EngineWrapper(listener, config);
        // The error comes first and status -1 after it.
        assertEquals(70912, ((AIError) next()).getErrId());
        assertEquals(-1, next());
    }

    @Test
    public void speechLongerThanTheMaximumIsAnError() throws Exception {
        init(new EngineConfig(context, false));
        Audio.microphone(Audio.silenceAndTone(100, 3000));
        LocalASRParams params = new LocalASRParams();
        // A maximum of 1 against 3000 ms of tone; the session is expected to end with error 70905.
        params.setMaxSpeechTime(1);
        engine.start(params);

        assertEquals(70905, ((AIError) next()).getErrId());
        // The extra 500 ms gives a late last result time to show up, so its absence means
        // something.
        Thread.sleep(500);
        assertFalse(events.contains("last result"));
    }
}
