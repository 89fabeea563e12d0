/*
 * Collects an engine listener's callbacks for tests: events keeps a readable trace of names,
 * outcomes queues the values a test waits on, and next hands those values out in arrival order.
 */
package com.quavador.export.engines;

import com.quavador.AIError;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * What an app's listener received: every callback by name, in order, and the outcomes to wait for.
 */
class Recording {
    final List<String> events = new CopyOnWriteArrayList<>();
    final LinkedBlockingQueue<Object> outcomes = new LinkedBlockingQueue<>();

    public void onError(AIError error) {
        events.add("error " + error.getErrId());
        outcomes.add(error);
    }

    public void onBeginningOfSpeech() {
        events.add("begin");
    }

    public void onEndOfSpeech() {
        events.add("end");
    }

    Object next() throws InterruptedException {
        // Waits up to ten seconds; on timeout it fails with the trace so far rather than returning
        // null.
        Object outcome = outcomes.poll(10, TimeUnit.SECONDS);
        if (outcome == null) {
            throw new AssertionError("no callback; events so far: " + events);
        }
        return outcome;
    }
}
