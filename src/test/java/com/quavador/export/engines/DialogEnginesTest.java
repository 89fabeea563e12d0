/*
 * Tests three dialog engines. The cloud dialog engine answers text, mock audio or audio fed by the
 * app. The local dialog engine answers recognition results, messages and resets, and the dialog
 * resource engine answers a JSON query. The shared DialogListener records init statuses and
 * results as outcomes, read in order with next(), and ready callbacks in events. Every engine must
 * report init status 0 through the listener before it is started. result() requires each answer to
 * be a last result before unwrapping its "result" object.
 */
package com.quavador.export.engines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.Audio;
import com.quavador.Offline;
import com.quavador.export.listeners.AIDialogListener;
import com.quavador.speech.SpeechReadyInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DialogEnginesTest {
    private final Context context = Offline.app();
    private final DialogListener listener = new DialogListener();

    /** An app's dialog listener. */
    static class DialogListener extends Recording implements AIDialogListener {
        @Override public void onInit(int status) { outcomes.add(status); }
        @Override public void onResults(AIResult result) { outcomes.add(result); }
        @Override public void onRmsChanged(float rmsdB) { }
        @Override public void onReadyForSpeech() { events.add("ready"); }
        @Override public void onReadyForSpeech(SpeechReadyInfo readyInfo) { events.add("ready"); }
        @Override public void onRecordReleased() { }
    }

    /** The "result" of the next callback, which must be a last result. */
    private JSONObject result() throws Exception {
        AIResult result = (AIResult) listener.next();
        assertTrue(result.isLast());
        return new JSONObject(result.getResultObject().toString()).getJSONObject("result");
    }

    @Test
    public void cloudDialogAnswersTextWithoutTheMicrophone() throws Exception {
        AICloudDialogEngine engine = AICloudDialogEngine.createInstance();
        engine.init(context, listener, "appKey", "secretKey");
        assertEquals(0, listener.next());
        // An empty text is refused with error 70301 and a log line on the CloudDialogParams tag,
        // not with a result.
        engine.startWithText("");
        assertEquals(70301, ((AIError) listener.next()).getErrId());
        assertTrue(ShadowLog.getLogsForTag("CloudDialogParams").stream().anyMatch(log -> log.msg.equals("Invalid refText")));

        engine.startWithText("明天天气怎么样");
        assertEquals("明天天气怎么样", result().getString("input"));
        // A text turn never signals ready for speech, since no audio is captured.
        assertFalse(listener.events.contains("ready"));
        engine.destroy();
    }

    @Test
    public void cloudDialogListensWhenStartedWithRecording() throws Exception {
        AICloudDialogEngine engine = AICloudDialogEngine.createInstance();
        engine.setUseMock(true);
        // The clip is 300 ms of silence, a 500 ms tone, then 400 ms of silence, so speech should
        // begin near 300 ms, checked within 20 ms.
        engine.setData(Audio.silenceAndTone(300, 500, 400));
        engine.init(context, listener, "appKey", "secretKey");
        assertEquals(0, listener.next());
        engine.startWithRecording();
        JSONObject result = result();
        assertEquals("cn.dlg.ita", result.getString("coreType"));
        assertEquals(300, result.getInt("speechBegin"), 20);
        assertTrue(listener.events.contains("ready"));
        engine.destroy();
    }

    private static void feed(AICloudDialogEngine engine, byte[] audio) {
        // Uses the same 50 ms (1600-byte) buffering as the mixed recogniser test. copyOfRange
        // zero-pads the last buffer when the clip length is not a multiple of 1600, and
        // stopRecording closes the turn.
        for (int offset = 0; offset < audio.length; offset += 1600) {
            engine.feedData(Arrays.copyOfRange(audio, offset, offset + 1600));
        }
        engine.stopRecording();
    }

    @Test
    public void aTurnFedFromTheAnswerComesBackWhole() throws Exception {
        AICloudDialogEngine engine = AICloudDialogEngine.createInstance();
        engine.setUseCustomFeed(true);
        AtomicBoolean firstAnswer = new AtomicBoolean(true);
        DialogListener app = new DialogListener() {
            @Override public void onResults(AIResult result) {
                super.onResults(result);
                // Only the first answer starts a second turn from inside the callback; otherwise
                // each answer would start another.
                if (firstAnswer.getAndSet(false)) {
                    engine.startWithRecording();
                    feed(engine, Audio.silenceAndTone(500, 1500, 600));
                }
            }
        };
        engine.init(context, app, "appKey", "secretKey");
        assertEquals(0, app.next());
        engine.startWithRecording();
        feed(engine, Audio.silenceAndTone(300, 700, 800));
        // Each wavtime is its clip's full length: 300+700+800 = 1800 ms for the first turn and
        // 500+1500+600 = 2600 ms for the turn fed from the answer.
        assertEquals(1800, wavtime(app.next()));
        assertEquals(2600, wavtime(app.next()));
        engine.destroy();
    }

    private static int wavtime(Object result) throws Exception {
        return new JSONObject(((AIResult) result).getResultObject().toString()).getJSONObject("result").getInt("wavtime");
    }

    @Test
    public void localDialogAnswersARecognitionResultOrAMessage() throws Exception {
        AILocalDialogEngine engine = AILocalDialogEngine.createInstance();
        engine.init(context, listener, "appKey", "secretKey");
        assertEquals(0, listener.next());
        // The recognition result is echoed back under input.rec of the answer.
        engine.start(new JSONObject("{\"rec\":\"打开空调\"}"));
        assertEquals("打开空调", result().getJSONObject("input").getString("rec"));
        // reset answers with its own last result, which carries reset 1.
        engine.reset();
        assertEquals(1, result().getInt("reset"));

        // A second engine loads its resource from sds.model inside sds.zip. It is driven by a
        // message id and message data instead of a recognition result.
        AILocalDialogEngine zipped = AILocalDialogEngine.createInstance();
        zipped.setResource("sds.zip", "sds.model");
        zipped.init(context, listener, "appKey", "secretKey");
        assertEquals(0, listener.next());
        zipped.setMsgId(7);
        zipped.setMsgData(new JSONObject("{\"slot\":\"温度\"}"));
        zipped.start();
        assertEquals("温度", result().getJSONObject("input").getString("slot"));
        engine.destory();
        zipped.destory();
    }

    @Test
    public void localDialogResourcesThatAreMissingFail() throws Exception {
        AILocalDialogEngine engine = AILocalDialogEngine.createInstance();
        engine.init(context, listener, "appKey", "secretKey");
        assertEquals(0, listener.next());
        // A directory that is missing at a later init is reported to the listener of the first.
        engine.setResDir(new File(context.getFilesDir(), "missing").getPath());
        engine.init(context, listener, "appKey", "secretKey");
        // The missing directory comes back as error 70907, not as an init status.
        assertEquals(70907, ((AIError) listener.next()).getErrId());

        AILocalDialogEngine zipped = AILocalDialogEngine.createInstance();
        // A model name that is absent from the zip fails init with status -1.
        zipped.setResource("sds.zip", "missing.model");
        zipped.init(context, listener, "appKey", "secretKey");
        assertEquals(-1, listener.next());
        engine.destory();
        zipped.destory();
    }

    @Test
    public void dialogResourceJoinsTheBinaryPiecesOfItsAnswer() throws Exception {
        AILocalDialogResEngine engine = AILocalDialogResEngine.createInstance();
        engine.setResName("dlgres.bin");
        engine.init(context, listener, "appKey", "secretKey");
        assertEquals(0, listener.next());
        JSONObject addressBook = new JSONObject("{\"contacts\":[{\"name\":\"张三\",\"phone\":\"10086\"},"
                + "{\"name\":\"李四\",\"phone\":\"10010\"},{\"name\":\"王五\",\"phone\":\"95588\"}]}");
        engine.start(addressBook);
        // All three contacts come back unchanged as the answer's input, compared as serialised
        // JSON.
        assertEquals(addressBook.toString(), result().getJSONObject("input").toString());
        engine.destroy();
    }
}
