/*
 * Feeds wake-up engine JSON strings, one at a time, to WakeupResultHandler and
 * RecognitionResultHandler and checks the exact sequence of listener calls. A single Calls object
 * implements both listener interfaces and writes each call, with its argument or the result's
 * isLast, to a shared list. The tests compare the whole trace, so a message that should produce no
 * call fails the test if it produces one.
 */
package com.quavador;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * How the engine's wake-up JSON is read: VAD state, wake-up value and recognition result.
 */
public class WakeupRoutingTest {
    /**
     * Shared by every callback of Calls, in the order the handler makes them.
     */
    private final List<String> calls = new ArrayList<>();

    private final class Calls implements WakeupResultHandler.WakeupListener, RecognitionResultHandler.RecognitionListener {
        @Override public void onVadEnd() { calls.add("vad end"); }
        @Override public void onWakeup(int nCmd) { calls.add("wakeup " + nCmd); }
        @Override public void onWakeup2(int nCmd) { calls.add("wakeup2 " + nCmd); }
        @Override public void onVadBegin() { calls.add("vad begin"); }
        @Override public void onPartialResult(AIResult result) { calls.add("partial last=" + result.isLast()); }
        @Override public void onFinalResult(AIResult result) { calls.add("final last=" + result.isLast()); }
    }

    /**
     * Wraps a body in the envelope the handlers read: recordId r1 and a result object holding the
     * body.
     */
    private static String result(String body) {
        return "{\"recordId\":\"r1\",\"result\":{" + body + "}}";
    }

    @Test
    public void aWakeupSessionReadsStateThenValue() {
        WakeupResultHandler handler = new WakeupResultHandler(new Calls());
        handler.handleResult(result("\"vadState\":1"));
        handler.handleResult(result("\"vadState\":2"));
        handler.handleResult(result("\"vadState\":2,\"wakeupValue\":5"));
        handler.handleResult(result("\"wakeupValue\":3,\"wakeupWord\":\"w\""));
        handler.handleResult(result("\"wakeupValue\":4"));
        handler.handleResult(result("\"rec\":\"\""));
        // Six messages yield these five calls, in this order; the trace has no vad begin.
        assertEquals(Arrays.asList("vad end", "wakeup 3", "wakeup 5", "partial last=false", "partial last=true"), calls);
    }

    @Test
    public void aWakeupThenRecognitionSessionEndsWithTheRecognition() {
        RecognitionResultHandler handler = new RecognitionResultHandler(new Calls());
        handler.handleResult(result("\"vadState\":1"));
        handler.handleResult(result("\"vadState\":2,\"wakeupValue\":4"));
        handler.handleResult(result("\"wakeupValue\":4"));
        handler.handleResult(result("\"rec\":\"\""));
        // A message with no result object, which the test expects to give the final result marked
        // last.
        handler.handleResult("{\"recordId\":\"r1\"}");
        assertEquals(Arrays.asList("vad begin", "wakeup2 4", "partial last=false", "final last=true"), calls);
    }
}
