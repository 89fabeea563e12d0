/*
 * Tests SignalProcessingEngine, the mic array's engine. Eight-channel audio, fed in or recorded,
 * must be beamformed to one channel, wake on the configured word and report a direction. The
 * capture devices must also honour channel gains. The listener queues init status, results and
 * ready as Outcomes does, while counters and the last raw buffer collect the streaming callbacks
 * for the assertions. The recorder type is a process-wide setting, so the test that changes it
 * restores it.
 */
package com.quavador.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quavador.AIResult;
import com.quavador.Audio;
import com.quavador.EngineOptions;
import com.quavador.Offline;
import com.quavador.common.AIConstant;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class SignalProcessingEngineTest {
    private final Context context = Offline.app();
    private final SignalProcessingEngine engine = SignalProcessingEngine.getInstance();
    private final List<Integer> directions = new CopyOnWriteArrayList<>();
    private final AtomicInteger beamformed = new AtomicInteger();
    private final AtomicInteger received = new AtomicInteger();
    private final AtomicReference<byte[]> lastBuffer = new AtomicReference<>();

    /** An app's listener of the mic array. */
    private final BeamformingOutcomes listener = new BeamformingOutcomes();

    private final class BeamformingOutcomes extends Outcomes implements BeamformingListener {
        @Override public void onReadyForSpeech() { queue.add("ready"); }
        /**
         * Counts raw bytes and keeps the latest buffer for peakOfChannel.
         */
        @Override public void onBufferReceived(byte[] buffer) { received.addAndGet(buffer.length); lastBuffer.set(buffer); }
        /**
         * Counts only bytesRead, the valid part of the beamformed buffer.
         */
        @Override public void onBeamformingData(byte[] buffer, int bytesRead, int wakeupNum) { beamformed.addAndGet(bytesRead); }
        @Override public void onDoaResult(int doaAngle) { directions.add(doaAngle); }
    }

    @After
    public void tearDown() {
        engine.release();
    }

    private Object next() throws InterruptedException {
        return listener.next();
    }

    /** Eight interleaved channels of the mono audio, the third one twice as loud. */
    static byte[] eightChannels(byte[] mono) {
        // Each 2-byte mono sample becomes a 16-byte frame of eight 2-byte samples, so the output
        // is eight times as long.
        byte[] out = new byte[mono.length * 8];
        for (int i = 0; i < mono.length / 2; i++) {
            // Reads the little-endian sample: the low byte is masked to 0..255 and the high byte
            // is left signed, so negative samples keep their sign.
            short s = (short) ((mono[2 * i] & 0xff) | (mono[2 * i + 1] << 8));
            for (int ch = 0; ch < 8; ch++) {
                // Channel 2 keeps the sample and the others get half, so 1000 becomes 1000 on
                // channel 2 and 500 on every other channel.
                short v = (short) (ch == 2 ? s : s / 2);
                out[16 * i + 2 * ch] = (byte) v;
                out[16 * i + 2 * ch + 1] = (byte) (v >> 8);
            }
        }
        return out;
    }

    private EngineOptions options() {
        EngineOptions options = new EngineOptions(context, false);
        options.setWords(new String[]{"ni hao xiao le"});
        return options;
    }

    @Test
    public void fedAudioIsBeamformedAndWakesInItsDirection() throws Exception {
        File dumps = new File(context.getCacheDir(), "dumps");
        dumps.mkdirs();
        EngineOptions options = options();
        options.setWorkDir(dumps.getPath());
        engine.init(listener, options);
        assertEquals(0, next());
        SignalStartParams params = new SignalStartParams();
        params.setUseCustomFeed(true);
        engine.start3(params);
        // Waits up to 1 s for the engine to run before feeding.
        for (int i = 0; i < 100 && !engine.isRunning(); i++) {
            Thread.sleep(10);
        }
        byte[] audio = eightChannels(Audio.silenceAndTone(300, 600, 500));
        for (int offset = 0; offset < audio.length; offset += 25600) {
            // copyOfRange pads a short last piece with zeros and feedData is told 25600 each time,
            // so the byte counts below hold only while the audio length is a multiple of 25600
            // bytes.
            engine.feedData(java.util.Arrays.copyOfRange(audio, offset, offset + 25600), 25600);
        }

        AIResult wakeup = (AIResult) next();
        assertEquals("ni hao xiao le", new JSONObject(wakeup.getResultObject().toString()).getString("wakeupWord"));
        // Exactly one direction, 90, is reported.
        assertEquals(List.of(90), directions);
        assertEquals(audio.length, received.get());
        // All input reaches onBufferReceived, and one-eighth of it, one channel's worth, comes out
        // beamformed.
        assertEquals(audio.length / 8, beamformed.get());
        engine.stop();
        File[] files = dumps.listFiles();
        assertEquals(2, files.length);
        for (File dump : files) {
            // The in_ dump holds the eight-channel input and the other dump holds the beamformed
            // output.
            assertEquals(dump.getName().startsWith("in_") ? audio.length : audio.length / 8, dump.length());
        }
    }

    /** The loudest sample of one channel in the latest buffer the listener got. */
    private int peakOfChannel(int channel) throws InterruptedException {
        // Clears the last buffer so that only a buffer delivered after this call is measured,
        // waiting up to 300 × 10 ms = 3 s for one.
        lastBuffer.set(null);
        for (int i = 0; i < 300 && lastBuffer.get() == null; i++) {
            Thread.sleep(10);
        }
        byte[] frames = lastBuffer.get();
        int peak = 0;
        // Starts at the channel's byte offset and steps one 16-byte frame at a time.
        for (int at = 2 * channel; at + 1 < frames.length; at += 16) {
            peak = Math.max(peak, Math.abs((short) ((frames[at] & 0xff) | (frames[at + 1] << 8))));
        }
        return peak;
    }

    /** The engine releases its recorder on its own thread, which reads the recorder type then. */
    private static void releaseAndSettle(SignalProcessingEngine recording) throws InterruptedException {
        recording.release();
        Thread.sleep(300);
    }

    /** A new engine recording through the capture device of the given type, once it is ready. */
    private SignalProcessingEngine startRecordingWith(int recorderType) throws InterruptedException {
        // The process-wide type is set before the engine is created and started.
        AIConstant.setAudioRecorderType(recorderType);
        SignalProcessingEngine recording = SignalProcessingEngine.getInstance();
        recording.init(listener, options());
        assertEquals(0, next());
        recording.start3(new SignalStartParams());
        // ready is queued by onReadyForSpeech, so the device is recording once it arrives.
        assertEquals("ready", next());
        return recording;
    }

    @Test
    public void theCaptureDevicesRecordEightChannelsScaledByTheirGains() throws Exception {
        for (int type : new int[]{AIConstant.TYPE_SPI, AIConstant.TYPE_CPLD}) {
            SignalProcessingEngine recording = startRecordingWith(type);
            // Channel 5 of the device's tone peaks at about 1000 with the default gain.
            assertEquals(1000, peakOfChannel(5), 20);

            // A gain of 3 on all eight channels should triple the peak to about 3000, within 60.
            recording.setSpiChannelGain(new byte[]{3, 3, 3, 3, 3, 3, 3, 3});
            Thread.sleep(300);
            assertEquals(3000, peakOfChannel(5), 60);
            assertTrue(beamformed.get() > 0);
            recording.stop();
            releaseAndSettle(recording);
        }
        // The common types record through Android's AudioRecord, here the silent shadow of it.
        for (int type : new int[]{AIConstant.TYPE_COMMON_CIRCLE, AIConstant.TYPE_COMMON_LINE}) {
            SignalProcessingEngine recording = startRecordingWith(type);
            assertEquals(0, peakOfChannel(1));
            releaseAndSettle(recording);
        }
        // Resets the process-wide type so that the last one set in the loop does not reach later
        // tests.
        AIConstant.setAudioRecorderType(AIConstant.TYPE_SPI);
    }

    @Test
    public void aMissingWakeupResourceFailsTheInit() throws Exception {
        EngineOptions options = options();
        options.setWakeupResBin(new File(context.getFilesDir(), "missing.bin").getPath());
        engine.init(listener, options);
        // The bad wake-up resource path fails init with status -1.
        assertEquals(-1, next());
    }
}
