/*
 * Tests the local and cloud TTS engines. Every AudioTrack write is counted by a shadow listener
 * that sleeps in proportion to the bytes, so playback takes time. Completion is posted against the
 * shadowed clock, so awaitCompletion advances that clock in steps until TtsListener has seen it.
 * Expected byte counts and WAV sizes follow from the number of characters spoken. Cached and cloud
 * speech go through the shadowed MediaPlayer instead.
 */
package com.quavador.export.engines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quavador.AIError;
import com.quavador.Offline;
import com.quavador.export.listeners.AITTSListener;

import a.a.a.a.b.c;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AILocalTTSEngineTest {
    /** The stand-in synthesizes 100 ms, 3200 bytes, for each character, punctuation included. */
    private static final int BYTES_PER_CHAR = 3200;

    private final Context context = Offline.app();
    private final TtsListener listener = new TtsListener();
    private final AtomicInteger played = new AtomicInteger();
    /**
     * Runs for every write to any AudioTrack: the size is added to played, then the writer sleeps
     * data.length / 320 ms, for example 10 ms for 3200 bytes.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
        played.addAndGet(data.length);
        try {
            Thread.sleep(data.length / 320); // a track plays in real time, here ten times faster
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    };
    private AILocalTTSEngine engine;

    /**
     * ready and progress go only to events and the init status only to outcomes. Completion goes
     * to both, so awaitCompletion can watch events and then take it from the queue.
     */
    static final class TtsListener extends Recording implements AITTSListener {
        @Override public void onInit(int status) { outcomes.add(status); }
        @Override public void onReady() { events.add("ready"); }
        @Override public void onCompletion() { events.add("completion"); outcomes.add("completion"); }
        @Override public void onProgress(int current, int total, boolean finished) { events.add("progress"); }
    }

    @Before
    public void setUp() throws Exception {
        // Registered before the engine is made and removed in tearDown, so byte counts do not
        // carry over between tests.
        ShadowAudioTrack.addAudioDataListener(speaker);
        engine = AILocalTTSEngine.createInstance();
        engine.setResource("tts.zip", "tts.model");
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(speaker);
        engine.destory();
    }

    private void init() throws Exception {
        engine.init(context, listener, "appKey", "secretKey");
        assertEquals(0, listener.next());
    }

    /** The completion is posted for when the track has played what it holds, by the clock. */
    private void awaitCompletion() throws Exception {
        // Up to 100 rounds of 20 ms real sleep and 100 ms of clock, so up to 10 s of clock, ending
        // as soon as completion is in events.
        for (int i = 0; i < 100 && !listener.events.contains("completion"); i++) {
            Thread.sleep(20);
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        }
        assertEquals("completion", listener.next());
    }

    private void speakToTheEnd(String text) throws Exception {
        engine.speak(text, "u1");
        awaitCompletion();
    }

    private static int intAt(byte[] wav, int offset) {
        return ByteBuffer.wrap(wav, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    @Test
    public void speaksOntoTheAudioTrackAndSavesAWavFile() throws Exception {
        File saved = new File(context.getCacheDir(), "speech.wav");
        init();
        engine.setSavePath(saved.getPath());
        // 13 characters including the full-width comma, so 13 × 3200 = 41600 bytes are played.
        speakToTheEnd("今天天气很好，我们出去玩吧");

        assertEquals(Arrays.asList("ready", "progress", "completion"), listener.events);
        assertEquals(13 * BYTES_PER_CHAR, played.get());
        byte[] wav = Files.readAllBytes(saved.toPath());
        // A 44-byte header plus 41600 bytes gives 41644.
        assertEquals(44 + 13 * BYTES_PER_CHAR, wav.length);
        // The RIFF size at offset 4 excludes its first 8 bytes; the data size at offset 40
        // excludes the whole header.
        assertEquals(wav.length - 8, intAt(wav, 4));
        assertEquals(wav.length - 44, intAt(wav, 40));
    }

    @Test
    public void piecesOfPunctuationAloneAreNotSynthesized() throws Exception {
        File saved = new File(context.getCacheDir(), "short.wav");
        init();
        engine.setSavePath(saved.getPath());
        // Seven characters give 5 × 3200 bytes, so two of the three 。 add no audio.
        speakToTheEnd("你好。。。再见");
        assertEquals(44 + 5 * BYTES_PER_CHAR, saved.length());
    }

    @Test
    public void pauseHoldsThePlaybackUntilResumed() throws Exception {
        init();
        // 32 characters: three runs of ten, with a comma between runs.
        engine.speak("一二三四五六七八九十，一二三四五六七八九十，一二三四五六七八九十", "u4");
        // Waits up to about a second for the first bytes, so the pause lands during playback.
        for (int i = 0; i < 100 && played.get() == 0; i++) {
            Thread.sleep(10);
        }
        engine.pause();
        // The first 300 ms lets a write already under way finish; the next 300 ms must add
        // nothing.
        Thread.sleep(300);
        int paused = played.get();
        Thread.sleep(300);
        assertEquals(paused, played.get());
        engine.resume();
        awaitCompletion();
        // After resume every character is played, 32 × 3200 = 102400 bytes.
        assertEquals(32 * BYTES_PER_CHAR, played.get());
    }

    @Test
    public void aCachedTextIsPlayedFromItsFile() throws Exception {
        // Every media source reports 500 ms, and the create listener keeps the shadow of the
        // latest MediaPlayer.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer[] cachePlayer = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> cachePlayer[0] = shadow);
        // The cache is turned on before init, on a new engine made for it.
        engine = AILocalTTSEngine.createInstance();
        engine.setResource("tts.zip", "tts.model");
        engine.setUseCahce(true, 10);
        init();
        speakToTheEnd("明天见");
        int synthesized = played.get();

        // The same text again is expected to start the MediaPlayer and to write nothing more to
        // the AudioTrack.
        engine.speak("明天见", "u2");
        assertEquals(ShadowMediaPlayer.State.STARTED, cachePlayer[0].getState());
        assertEquals(synthesized, played.get());
    }

    @Test
    public void cloudSpeechIsPlayedAsMp3AndSaved() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        File saved = new File(context.getCacheDir(), "cloud.mp3");
        AICloudTTSEngine cloud = AICloudTTSEngine.createInstance();
        cloud.setSavePath(saved.getPath());
        cloud.init(context, listener, "appKey", "secretKey");
        assertEquals(0, listener.next());
        // Four characters, which the expected file size below takes as 400 ms.
        cloud.speak("你好世界", "c1");
        awaitCompletion();

        // Cloud speech gives no progress event.
        assertEquals(Arrays.asList("ready", "completion"), listener.events);
        byte[] mp3 = Files.readAllBytes(saved.toPath());
        assertEquals(12 * 144, mp3.length); // 400 ms in frames of 36 ms
        // 0xff is the first byte of an MP3 frame's sync word.
        assertEquals((byte) 0xff, mp3[0]);
        cloud.destroy();
    }

    @Test
    public void anEmptyTextOrAMissingModelFails() throws Exception {
        init();
        // A text of only punctuation gives error 72203.
        engine.speak("。。", "u3");
        assertEquals(72203, ((AIError) listener.next()).getErrId());

        AILocalTTSEngine missing = AILocalTTSEngine.createInstance();
        missing.setResource("tts.zip", "missing.model");
        missing.init(context, listener, "appKey", "secretKey");
        // A model file that is missing gives init status -1.
        assertEquals(-1, listener.next());
        missing.destory();
    }

    @Test
    public void theCacheMapEvictsTheLeastRecentlyUsed() {
        c<String, String> cache = new c<>(2);
        cache.put("a", "1");
        cache.put("b", "2");
        assertTrue(cache.h());
        cache.get("a");
        assertEquals("b", cache.g());
        cache.remove(cache.g());
        assertEquals(2, cache.i());
        assertEquals("a", cache.g());
        cache.remove("a");
        assertNull(cache.g());
    }
}
