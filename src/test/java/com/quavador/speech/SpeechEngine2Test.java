/*
 * Drives SpeechEngine2 directly through run, its native callback, to check how messages are routed
 * by record id. Each test starts from the session begun in startSession on custom-fed audio, whose
 * record id is read out of engine.recordIdToType. The test then feeds JSON as the native side
 * would and reads what reaches the Outcomes listener, in order. The tests expect run to return 0
 * when a message is taken and -1 when it is dropped or ends the session.
 */
package com.quavador.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.Audio;
import com.quavador.EngineConfig;
import com.quavador.Offline;
import com.quavador.common.AIConstant;
import com.quavador.params.CloudAsrParams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * How the core routes what the native engine calls back with, by record id and content.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechEngine2Test {
    private final SpeechEngine2 engine = new SpeechEngine2();
    /**
     * Record id of the session begun in startSession, or null if none appeared while polling.
     */
    private String recordId;

    /**
     * Collects what the engine reports: next() takes outcomes in the order they came, and
     * queue.poll with a timeout checks that nothing came.
     */
    private final Outcomes listener = new Outcomes();

    @Before
    public void startSession() throws Exception {
        EngineConfig config = new EngineConfig(Offline.app(), true);
        engine.init(listener, config);
        // init reports its status through the listener, and 0 is expected; taking it here keeps it
        // out of every test's reads.
        assertEquals(0, next());
        CloudAsrParams params = new CloudAsrParams();
        params.setUseCustomFeed(true);
        engine.start4(params);
        // The id shows up in recordIdToType some time after start4, so it is polled up to 100
        // times, 20 ms apart, about 2 s in all, and read under the map's monitor.
        for (int i = 0; i < 100 && recordId == null; i++) {
            Thread.sleep(20);
            synchronized (engine.recordIdToType) {
                recordId = engine.recordIdToType.keySet().stream().findFirst().orElse(null);
            }
        }
    }

    @After
    public void release() {
        engine.release();
        // The recorder shadow's audio source is static, so clearing it keeps one test's microphone
        // audio out of the next.
        ShadowAudioRecord.clearSource();
    }

    private Object next() throws InterruptedException {
        return listener.next();
    }

    private int deliver(String id, String json) {
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        // Both are encoded as UTF-8 and the byte count is passed, so the length counts bytes, not
        // characters; run's return value is handed back.
        return engine.run(id.getBytes(StandardCharsets.UTF_8), AIConstant.AIENGINE_MESSAGE_TYPE_JSON, data, data.length);
    }

    @Test
    public void resultsOfOtherRecordsAreDropped() throws Exception {
        // An id the engine never issued gives -1, and the 300 ms poll gives any stray dispatch
        // time to show up before null is asserted.
        assertEquals(-1, deliver("not-a-record", "{\"eof\":1,\"result\":{\"rec\":\"x\"}}"));
        assertEquals(null, listener.queue.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void aResultIsLastOnlyWithEofOne() throws Exception {
        // eof 0 marks a partial result: it is delivered, isLast is false, and it carries the
        // session's record id.
        assertEquals(0, deliver(recordId, "{\"eof\":0,\"result\":{\"rec\":\"partial\"}}"));
        AIResult partial = (AIResult) next();
        assertFalse(partial.isLast());
        assertEquals(recordId, partial.getRecordId());
        assertEquals(0, deliver(recordId, "{\"eof\":1,\"result\":{\"rec\":\"final\"}}"));
        AIResult last = (AIResult) next();
        assertTrue(last.isLast());
        assertTrue(last.getResultObject().toString().contains("final"));
    }

    /** A request that the engine starts and stops at once, as grammar and dialog requests are. */
    private static SpeechRequest withoutRecording() {
        SpeechRequest request = new SpeechRequest();
        request.setEnabled(false);
        return request;
    }

    @Test
    public void aStartWhileAResultIsOwedWaitsForIt() throws Exception {
        // The setUp session is cancelled first so that it owes nothing. The two starts come back
        // to back, and both must end with a last result under distinct ids, so the second start
        // does not take the place of the first's result.
        engine.cancel();
        engine.start4(withoutRecording());
        engine.start4(withoutRecording());
        AIResult first = (AIResult) next();
        AIResult second = (AIResult) next();
        assertTrue(first.isLast() && second.isLast());
        assertFalse(first.getRecordId().equals(second.getRecordId()));
    }

    @Test
    public void anErrorJsonEndsTheSessionWithItsId() throws Exception {
        // Error JSON returns -1 and reaches the listener as an AIError with its errId and text.
        assertEquals(-1, deliver(recordId, "{\"recordId\":\"" + recordId + "\",\"errId\":70200,\"error\":\"server unreachable\"}"));
        AIError error = (AIError) next();
        assertEquals(70200, error.getErrId());
        assertEquals("server unreachable", error.getError());
        // The reset forgets the record, so what it still sends is dropped.
        assertEquals(-1, deliver(recordId, "{\"eof\":1,\"result\":{}}"));
    }

    @Test
    public void aCancelledMicrophoneSessionsNoSpeechTimerStaysOutOfTheNext() throws Exception {
        engine.cancel();
        Audio.microphone(new byte[0]);
        CloudAsrParams microphone = new CloudAsrParams();
        microphone.setDeviceEnabled(true);
        // Empty microphone audio with a 300 ms no-speech timeout, cancelled after 100 ms. The fed
        // session started next must hear nothing for 600 ms, twice the timeout, so an old timer
        // firing would show up as an outcome.
        microphone.setNoSpeechTimeOut(300);
        engine.start4(microphone);
        Thread.sleep(100);
        engine.cancel();
        CloudAsrParams fed = new CloudAsrParams();
        fed.setUseCustomFeed(true);
        engine.start4(fed);
        assertEquals(null, listener.queue.poll(600, TimeUnit.MILLISECONDS));
    }
}
