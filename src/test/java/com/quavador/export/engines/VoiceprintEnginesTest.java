/*
 * Exercises both voiceprint engines through the same steps: init, train on one speaker's tone,
 * generate the model, detect a matching tone and a different one, and finally raise the threshold.
 * Listener turns each callback into a queued value so that next can compare it directly, while
 * record starts and detection scores go into the trace. speak drives one recording session from
 * the shadow microphone.
 */
package com.quavador.export.engines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quavador.AIError;
import com.quavador.Audio;
import com.quavador.Offline;
import com.quavador.common.Util;
import com.quavador.export.listeners.AISVListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.util.List;

/**
 * Cloud (AICloudSVEngine) and local (AILocalSVEngine) voiceprint: train on a speaker, make the
 * model, detect. The speakers are tones: 220 Hz for one, 440 Hz for another.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceprintEnginesTest {
    private final Context context = Offline.app();
    private final Listener listener = new Listener();

    /** An app's voiceprint listener that notes its callbacks. */
    private static final class Listener extends Recording implements AISVListener {
        public void onInit(int status) {
            outcomes.add(status);
        }

        public void onBeginOfRecord() {
            events.add("record");
        }

        public void onEndOfRecord() {
        }

        public void onRmsChanged(float rmsdB) {
        }

        public void onTrain(int value) {
            outcomes.add("train " + value);
        }

        public void onGenModel(int value) {
            outcomes.add("model " + value);
        }

        /**
         * A null user id means no speaker matched and is queued as nobody; the score goes only
         * into the trace.
         */
        public void onDetect(String userId, double score) {
            events.add("score " + score);
            outcomes.add(userId == null ? "nobody" : userId);
        }
    }

    @After
    public void tearDown() {
        // Clears the shadow microphone source that speak sets.
        ShadowAudioRecord.clearSource();
    }

    /** The speaker talks into the microphone for a second; then the app stops the recording. */
    private void speak(int hz, Runnable start, Runnable stop) throws Exception {
        Audio.microphone(Audio.silenceAndToneAt(hz, 200, 1000));
        start.run();
        // Sleeps 1.4 s so that the whole clip, a second of tone after its lead-in, is heard before
        // stop.
        Thread.sleep(1400);
        stop.run();
    }

    @Test
    public void theCloudKnowsTheTrainedSpeakerAgain() throws Exception {
        AICloudSVEngine engine = AICloudSVEngine.getInstance();
        engine.init(context, listener, "appKey", "secretKey");
        assertEquals(0, listener.next());
        speak(220, () -> engine.startTrain("tom", "key"), engine::stop);
        assertEquals("train 0", listener.next());
        engine.genModel();
        assertEquals("model 0", listener.next());

        speak(220, () -> engine.startDetect("tom", "key"), engine::stop);
        assertEquals("tom", listener.next());
        speak(440, () -> engine.startDetect("tom", "key"), engine::stop);
        assertEquals("nobody", listener.next());
        // Three sessions began recording (one train and two detects); only the detections add
        // scores: 2.0 for the trained pitch and 0.0 for the other.
        assertEquals(List.of("record", "record", "score 2.0", "record", "score 0.0"), listener.events);

        // A setting stays when the app takes the engine again: near the model's pitch is not enough.
        engine.setThreshold(2f);
        // The instance is fetched again and ignored; detection still runs on engine, so the
        // threshold must survive the call.
        AICloudSVEngine.getInstance();
        // 250 Hz lies near the trained 220 Hz yet falls short of a threshold of 2.
        speak(250, () -> engine.startDetect("tom", "key"), engine::stop);
        assertEquals("nobody", listener.next());
        engine.destory();
    }

    @Test
    public void theLocalEngineKeepsAModelFileForEachSpeaker() throws Exception {
        AILocalSVEngine engine = AILocalSVEngine.getInstance();
        engine.setResBin("sv.res.bin");
        engine.init(context, listener, "appKey", "secretKey");
        assertEquals(0, listener.next());
        engine.startDetectAll();
        // No model has been made yet, so detecting every speaker fails with this message as an
        // AIError.
        assertEquals("please setSVModelDir first !", ((AIError) listener.next()).getError());

        speak(220, () -> engine.startTrain("tom"), engine::stop);
        assertEquals("train 0", listener.next());
        engine.genModel();
        assertEquals("model 0", listener.next());
        // Generating the model writes tom.aimodel into the app's resource directory.
        assertTrue(new File(Util.getResourceDir(context), "tom.aimodel").isFile());
        speak(440, () -> engine.startTrain("ann"), engine::stop);
        assertEquals("train 0", listener.next());
        engine.genModel();
        assertEquals("model 0", listener.next());

        // Detecting among all saved models finds ann by her 440 Hz tone.
        speak(440, engine::startDetectAll, engine::stop);
        assertEquals("ann", listener.next());
        // Tom's voice, checked against a list that holds only ann, matches nobody.
        speak(220, () -> engine.startDetect(new String[] {"ann"}), engine::stop);
        assertEquals("nobody", listener.next());

        // A setting stays when the app takes the engine again: near the model's pitch is not enough.
        engine.setThreshold(2f);
        AILocalSVEngine.getInstance();
        // 470 Hz, near ann's 440 Hz, is rejected at threshold 2.
        speak(470, engine::startDetectAll, engine::stop);
        assertEquals("nobody", listener.next());
        engine.destory();
    }
}
