/*
 * Covers two engines. The combined engine recognises the same microphone speech both in the cloud
 * and locally; the cloud grammar engine needs a grammar uploaded before it recognises. Both
 * engines come from getInstance. The tests check that settings survive a second getInstance and
 * that an engine works again after destroy and a fresh init. Results are unwrapped by content to
 * their "result" object, and tearDown clears the microphone source after each test.
 */
package com.quavador.export.engines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quavador.AIResult;
import com.quavador.Audio;
import com.quavador.Offline;
import com.quavador.export.listeners.AIGrammarASRListener;
import com.quavador.speech.SpeechReadyInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Simultaneous cloud and local recognition (AIASREngine) and cloud grammar recognition
 * (AICloudGrammarASREngine).
 */
@RunWith(RobolectricTestRunner.class)
public class CloudAndLocalRecognitionTest {
    private final Context context = Offline.app();

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    private static JSONObject content(Object result) throws Exception {
        return new JSONObject(((AIResult) result).getResultObject().toString()).getJSONObject("result");
    }

    @Test
    public void recognisesTheSameSpeechInTheCloudAndLocally() throws Exception {
        RecordingAsrListener listener = new RecordingAsrListener();
        AIASREngine engine = AIASREngine.getInstance();
        engine.setNetBin("asr.net.bin");
        engine.setResBin("asr.res.bin");
        engine.init(context, listener, "appKey", "secretKey");
        // Init reports two statuses, both 0, before any result arrives. Both must be taken before
        // start so that the next two outcomes are the results.
        assertEquals(0, listener.next());
        assertEquals(0, listener.next());
        Audio.microphone(Audio.silenceAndTone(300, 800));
        engine.start();

        List<JSONObject> results = new ArrayList<>();
        // The two results may arrive in either order, so they are told apart below by whether they
        // carry "post".
        results.add(content(listener.next()));
        results.add(content(listener.next()));
        // The local result names the domain of its net bin; both measured the same speech.
        JSONObject local = results.get(0).has("post") ? results.get(0) : results.get(1);
        JSONObject cloud = results.get(0).has("post") ? results.get(1) : results.get(0);
        assertEquals("test net bin", local.getJSONObject("post").getJSONObject("sem").getString("domain"));
        assertFalse(cloud.has("post"));
        // The begin and end of speech must agree within 20 ms between the two recognisers.
        assertEquals(cloud.getInt("speechBegin"), local.getInt("speechBegin"), 20);
        assertEquals(cloud.getInt("speechEnd"), local.getInt("speechEnd"), 20);
        assertTrue(listener.events.containsAll(List.of("init 0", "ready info", "begin", "end", "results")));
        engine.destory();

        // The engine works again after an init that follows the destroy.
        engine.init(context, listener, "appKey", "secretKey");
        assertEquals(0, listener.next());
        assertEquals(0, listener.next());
        Audio.microphone(Audio.silenceAndTone(300, 800));
        engine.start();
        assertTrue(listener.next() instanceof AIResult);
        engine.destory();
    }

    /** An app's grammar recognition listener that notes its callbacks. */
    private static final class GrammarListener extends Recording implements AIGrammarASRListener {
        public void onInit(int status) {
            outcomes.add(status);
        }

        public void onUpdateCompleted(int status) {
            events.add("updated " + status);
            outcomes.add("updated " + status);
        }

        public void onResults(AIResult result) {
            events.add("results");
            outcomes.add(result);
        }

        public void onRmsChanged(float rmsdB) {
        }

        public void onReadyForSpeech(SpeechReadyInfo info) {
            events.add("ready");
        }
    }

    @Test
    public void uploadsTheGrammarThenRecognises() throws Exception {
        GrammarListener listener = new GrammarListener();
        AICloudGrammarASREngine engine = AICloudGrammarASREngine.getInstance();
        File saved = new File(context.getCacheDir(), "grammar.wav");
        engine.setSaveAudioPath(saved.getPath());
        // Taking the engine again keeps what was set on it.
        AICloudGrammarASREngine.getInstance();
        engine.init(context, listener, "appKey", "secretKey");
        assertEquals(0, listener.next());

        // The grammar defines $cmd as one of two words between sentence start and end markers; a
        // completed upload reports status 0.
        engine.updateRes("$cmd = 打开 | 关闭; ( \\<s\\> $cmd \\</s\\> );");
        assertEquals("updated 0", listener.next());
        Audio.microphone(Audio.silenceAndTone(300, 800));
        engine.startASR();
        JSONObject result = content(listener.next());
        assertEquals("speech:800ms", result.getString("rec"));
        assertEquals(List.of("updated 0", "ready", "begin", "end", "results"), listener.events);
        // A WAV header takes 44 bytes, so a longer file means audio samples were saved to the path
        // set before init.
        assertTrue(saved.length() > 44);

        // A grammar of only a separator is rejected with update status -1, and the engine still
        // accepts destroy afterwards.
        engine.updateRes(" ; ");
        assertEquals("updated -1", listener.next());
        engine.destory();
    }
}
