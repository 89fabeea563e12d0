/*
 * Drives the cloud recognition engine end to end under Robolectric. It removes the active network,
 * initialises the engine with a listener that prints every callback, feeds three seconds of
 * synthetic PCM in 100 ms chunks, and then waits for a final callback. Two latches order the
 * steps: start waits for onInit, and destroy waits for either onResults or onError, since both
 * release the same latch.
 */
package com.quavador.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.robolectric.RuntimeEnvironment;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.export.engines.AICloudASREngine;
import com.quavador.export.listeners.AIASRListener;
import com.quavador.speech.SpeechReadyInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * An app-like use of cloud recognition: it makes one second of silence around a one-second tone,
 * feeds it to the engine and prints what its listener receives. Run it with
 * {@code mvn -q test -Dtest=CloudAsrExample -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudAsrExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Clears the active network in Robolectric's ConnectivityManager shadow, so Util.isOnline
        // returns false and Util.getNetworkQuality returns "ogg" during the run.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        CountDownLatch initialised = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        AICloudASREngine engine = AICloudASREngine.createInstance();
        // Set before init, so the engine takes its audio from the feedData calls below.
        engine.setUseCustomFeed(true);
        engine.init(context, new AIASRListener() {
            @Override public void onInit(int status) { System.out.println("onInit " + status); initialised.countDown(); }
            @Override public void onError(AIError error) { System.out.println("onError " + error); done.countDown(); }
            @Override public void onResults(AIResult result) { System.out.println("onResults " + result.getResultObject()); done.countDown(); }
            @Override public void onRmsChanged(float rmsdB) { System.out.println("onRmsChanged " + rmsdB); }
            @Override public void onReadyForSpeech() { System.out.println("onReadyForSpeech"); }
            @Override public void onReadyForSpeech(SpeechReadyInfo readyInfo) { System.out.println("onReadyForSpeech " + readyInfo); }
            @Override public void onBeginningOfSpeech() { System.out.println("onBeginningOfSpeech"); }
            @Override public void onEndOfSpeech() { System.out.println("onEndOfSpeech"); }
            @Override public void onRecordReleased() { System.out.println("onRecordReleased"); }
            @Override public void onBufferReceived(byte[] buffer) { }
        }, "example-app-key", "example-secret-key");
        // The await result is ignored: after ten seconds without onInit, the run carries on and
        // calls start anyway.
        initialised.await(10, TimeUnit.SECONDS);
        engine.start();
        // Thirty chunks make three seconds. Chunks 10 to 19 carry the tone (1 s to 2 s), and the
        // rest stay zero, since a new array starts zeroed.
        for (int chunk = 0; chunk < 30; chunk++) {
            byte[] pcm = new byte[3200]; // 100 ms of 16 kHz 16-bit mono
            boolean tone = chunk >= 10 && chunk < 20;
            for (int i = 0; tone && i < pcm.length / 2; i++) {
                // The sample index counts from the start of the stream, so the sine keeps its
                // phase across chunks. At chunk 10, i 0, the index is 16000, giving sin(2π·440) =
                // 0. An amplitude of 8000 stays well inside the short range.
                short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * (chunk * 1600 + i) / 16000.0));
                // Little-endian 16-bit: the low byte comes first, then the high byte.
                pcm[2 * i] = (byte) sample;
                pcm[2 * i + 1] = (byte) (sample >> 8);
            }
            engine.feedData(pcm);
            Thread.sleep(20); // audio arrives as it is spoken
        }
        engine.stopRecording();
        // Either onResults or onError releases this latch, and again a timeout is not checked
        // before destroy.
        done.await(10, TimeUnit.SECONDS);
        engine.destroy();
    }
}
