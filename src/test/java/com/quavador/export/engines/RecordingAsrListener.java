package com.quavador.export.engines;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.export.listeners.AIASRListener;
import com.quavador.speech.SpeechReadyInfo;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * An app's listener that notes every callback by name, in order.
 */
final class RecordingAsrListener implements AIASRListener {
    final List<String> events = new CopyOnWriteArrayList<>();
    final LinkedBlockingQueue<Object> outcomes = new LinkedBlockingQueue<>();
    volatile int buffers;

    @Override
    public void onInit(int status) {
        events.add("init " + status);
        outcomes.add(status);
    }

    @Override
    public void onError(AIError error) {
        events.add("error " + error.getErrId());
        outcomes.add(error);
    }

    @Override
    public void onResults(AIResult result) {
        events.add("results");
        outcomes.add(result);
    }

    @Override
    public void onRmsChanged(float rmsdB) {
        if (!events.contains("rms")) {
            events.add("rms");
        }
    }

    @Override
    public void onReadyForSpeech() {
        events.add("ready");
    }

    @Override
    public void onReadyForSpeech(SpeechReadyInfo readyInfo) {
        events.add("ready info");
    }

    @Override
    public void onBeginningOfSpeech() {
        events.add("begin");
    }

    @Override
    public void onEndOfSpeech() {
        events.add("end");
    }

    @Override
    public void onRecordReleased() {
        events.add("released");
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
        buffers++;
    }

    /** Feeds audio in 100 ms pieces as an app does while it comes, then waits for the end of speech. */
    void feedPaced(Consumer<byte[]> feeder, byte[] audio) throws InterruptedException {
        for (int offset = 0; offset < audio.length; offset += 3200) {
            feeder.accept(Arrays.copyOfRange(audio, offset, offset + 3200));
            Thread.sleep(10);
        }
        for (int i = 0; i < 100 && !events.contains("end"); i++) {
            Thread.sleep(20);
        }
    }

    Object next() throws InterruptedException {
        Object outcome = outcomes.poll(10, TimeUnit.SECONDS);
        if (outcome == null) {
            throw new AssertionError("no callback; events so far: " + events);
        }
        return outcome;
    }
}
