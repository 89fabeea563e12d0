/*
 * Drives AIRecognizerDialog end to end on a Robolectric activity. Each test sets what the shadowed
 * microphone will hear with Audio.microphone, shows the dialog, and then pumps the main looper
 * until the listener has recorded enough callbacks. The listener turns each callback into a
 * string, or keeps the AIResult itself, in one list, so a test can assert on the order of init,
 * result, error, cancel and dismiss. Dialog text is read by view tag to check the title, error
 * text and button label at each stage.
 */
package com.quavador.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.Audio;
import com.quavador.Offline;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AIRecognizerDialogTest {
    /**
     * Written by the callbacks and read by the test thread while it polls, so a copy-on-write list
     * is used.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private final AIRecognizerListener listener = new AIRecognizerListener() {
        public void onError(AIError error) {
            events.add("error " + error.getErrId());
        }

        public void onResults(AIResult result) {
            events.add(result);
        }

        public void onInit(int status) {
            events.add("init " + status);
        }

        public void onCancel() {
            events.add("cancel");
        }

        public void onDismiss() {
            events.add("dismiss");
        }
    };
    private AIRecognizerDialog recognizer;
    private Dialog dialog;

    @Before
    public void setUp() {
        // As on a device, the dialog hears the engine on the main thread.
        ShadowBuild.setFingerprint("device");
        Offline.app();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        recognizer = AIRecognizerDialog.getInstance();
        // Bound to a fresh activity and to this test's listener before each test.
        recognizer.init(activity, listener, "appKey", "productId");
    }

    @After
    public void tearDown() {
        recognizer.destory();
        ShadowAudioRecord.clearSource();
    }

    /** Runs the main thread until the listener has heard this many callbacks. */
    private void await(int count) throws InterruptedException {
        // Gives up after 10 s and fails with the events seen so far. It idles the main looper
        // every 10 ms so that posted callbacks run.
        for (long end = System.currentTimeMillis() + 10000; events.size() < count; Thread.sleep(10)) {
            assertTrue("events so far: " + events, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String text(String tag) {
        // Finds the TextView by tag in the dialog's decor view, so dialog must be assigned first.
        return ((TextView) dialog.getWindow().getDecorView().findViewWithTag(tag)).getText().toString();
    }

    @Test
    public void recognisesWhatIsSaidAndClosesWithTheResult() throws Exception {
        // 300 ms of silence, then 800 ms of tone, so speech is expected from about 300 to 1100 ms
        // (300 + 800), within 20 ms.
        Audio.microphone(Audio.silenceAndTone(300, 800));
        recognizer.show();
        dialog = ShadowDialog.getLatestDialog();
        // The title is already set right after show, before init has reported.
        assertEquals("初始化引擎", text("quavador_asr_title_tv"));
        await(1);
        assertEquals("init 0", events.get(0));

        // Three events are expected: init, then the result, then dismiss.
        await(3);
        JSONObject result = new JSONObject(((AIResult) events.get(1)).getResultObject().toString()).getJSONObject("result");
        assertEquals(300, result.getInt("speechBegin"), 20);
        assertEquals(1100, result.getInt("speechEnd"), 20);
        assertEquals("speech:800ms", result.getString("rec"));
        assertEquals("dismiss", events.get(2));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void silenceShowsTheNoSpeechErrorAndCancelClosesTheDialog() throws Exception {
        Audio.microphone(new byte[0]);
        // With empty audio, the 500 ms no-speech timeout is expected to give error 70904 right
        // after init.
        recognizer.setNoSpeechTimeOut(500);
        recognizer.show();
        dialog = ShadowDialog.getLatestDialog();
        await(2);
        assertEquals(Arrays.asList("init 0", "error 70904"), events);
        assertEquals("出错了", text("quavador_asr_title_tv"));
        assertEquals("你说什么？我没听清……", text("quavador_error_tv"));
        assertEquals("再说一次", text("quavador_end_btn"));

        // Clicking cancel adds cancel and then dismiss, and hides the dialog.
        dialog.getWindow().getDecorView().findViewWithTag("quavador_cancel_btn").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("init 0", "error 70904", "cancel", "dismiss"), events);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theDoneButtonEndsTheRecordingWithItsResult() throws Exception {
        // 200 ms of silence, then 5000 ms of tone, so speech is still going when the button is
        // pressed.
        Audio.microphone(Audio.silenceAndTone(200, 5000));
        recognizer.show();
        dialog = ShadowDialog.getLatestDialog();
        // Waits up to 10 s, idling the looper, until the end button shows its listening-state
        // label.
        for (long end = System.currentTimeMillis() + 10000; !text("quavador_end_btn").equals("说完了"); Thread.sleep(10)) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("可以说话了", text("quavador_asr_title_tv"));
        // 600 ms takes the audio well past the tone's start at 200 ms, so the speech state and
        // volume have had time to show.
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
        // While the speaker talks, the volume shows and the button can end the speech.
        View done = dialog.getWindow().getDecorView().findViewWithTag("quavador_end_btn");
        assertTrue(done.isEnabled());
        assertEquals(View.VISIBLE, dialog.getWindow().getDecorView().findViewWithTag("quavador_volume_logo").getVisibility());

        done.performClick();
        await(3);
        JSONObject result = new JSONObject(((AIResult) events.get(1)).getResultObject().toString()).getJSONObject("result");
        assertEquals(200, result.getInt("speechBegin"), 20);
        // The click ends the recording well before the 5200 ms of audio run out, so wavtime stays
        // under 2000.
        assertTrue(result.getInt("wavtime") < 2000);
    }
}
