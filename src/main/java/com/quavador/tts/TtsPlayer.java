/*
 * Plays synthesized speech by one of two paths chosen by engineType. For "native", it streams
 * 16-bit mono PCM at 16 kHz through an AudioTrack: each writeAudio chunk is posted to a dedicated
 * handler thread, which writes it to the track. For "cloud", it saves each chunk as a numbered
 * .mp3 in the cache directory and enqueues it on an AudioPlayer. setEngineType must come first,
 * and startPlay must run before writeAudio, since startPlay creates the track, thread and handler
 * or the AudioPlayer; for any other engineType the playback methods do nothing. writtenBytes and
 * pendingWrites are shared by the caller and the play thread, feed progress reports, and decide
 * when the last chunk ends playback.
 */
package com.quavador.tts;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.quavador.common.FileLogger;
import com.quavador.playback.AudioPlayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class TtsPlayer {
    
    String tag = TtsPlayer.class.getName();
    
    /**
     * Read for isFinished and getState; the play thread sets its state to STOPPED_STATE once the
     * last chunk drains.
     */
    TTSPlayer callback;

    TTSPlayerListener listener;

    /**
     * Mono 16-bit audio takes two bytes per frame, so sampleRate << 1 is 32000 bytes per second,
     * used to turn byte counts into seconds.
     */
    int sampleRate = 16000;

    /**
     * Null until a native startPlay, and again after release.
     */
    AudioTrack audioTrack = null;

    private Context context;

    private PlaybackListener positionListener = null;

    Handler playHandler;

    private HandlerThread playThread;

    /**
     * The track is created with twice this size, and the play thread feeds it pieces of at most
     * this size.
     */
    int minBufferSize = 0;

    Handler listenerHandler;

    /**
     * Bytes queued since the last start, drain or release, counted in writeAudio.
     */
    long writtenBytes = 0;

    /**
     * Native: chunks queued and not yet fully written. Cloud: the running number that names each
     * cache file.
     */
    int pendingWrites;

    private String engineType;

    private AudioPlayer cloudEngine = null;

    private ByteArrayOutputStream buffer;

    /**
     * Kept so a track created by a later startPlay gets the same gain.
     */
    private float leftVolume = 1.0f;

    private float rightVolume = 1.0f;

    /**
     * Reports progress in whole seconds each time a second of audio has played, since startPlay
     * sets the notification period to sampleRate frames.
     */
    final class PlaybackListener implements AudioTrack.OnPlaybackPositionUpdateListener {

        private TtsPlayer owner;

        /**
         * Set by stop and release so an old track's notifications report nothing.
         */
        boolean cancelled;

        PlaybackListener() {
            this.owner = TtsPlayer.this;
            this.cancelled = false;
        }

        @Override
        public final void onMarkerReached(AudioTrack track) {
        }

        @Override
        public final void onPeriodicNotification(AudioTrack track) {
            if (owner.listener != null) {
                if (cancelled) {
                    return;
                }
                // The head position counts frames, so dividing by 16000 gives whole seconds
                // played; 40000 frames give 2.
                int current = track.getPlaybackHeadPosition()
                        / owner.sampleRate;
                // For example, 96000 written bytes / 32000 give a max of 3 seconds.
                int max = (int) (owner.writtenBytes / (owner.sampleRate << 1));
                // The final max-of-max report is left to the play thread, which posts it when
                // playback completes.
                if (owner.callback.isFinished() && current == max) {
                    return;
                }
                owner.listener.onProgress(current, max,
                        owner.callback.isFinished());
            }
        }
    }

    public TtsPlayer(Context context, TTSPlayer callback,
            Handler listenerHandler) {
        this.context = context;
        this.callback = callback;
        this.listenerHandler = listenerHandler;
    }

    public final void setCallback(TTSPlayerListener listener) {
        this.listener = listener;
    }

    public final void setEngineType(String engineType) {
        this.engineType = engineType;
    }

    /**
     * stream is the platform stream type for the new AudioTrack, or the AudioPlayer's stream type
     * for cloud.
     */
    public final void startPlay(int stream) {
        if ("native".equals(engineType)) {
            // A previous track is released first, which also quits its thread and clears the
            // counters.
            if (audioTrack != null) {
                release();
            }
            minBufferSize = AudioTrack.getMinBufferSize(sampleRate,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            audioTrack = new AudioTrack(stream, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, minBufferSize << 1,
                    AudioTrack.MODE_STREAM);
            FileLogger.debug(tag, "use Stream: " + stream + ", " + " min AudioTrack Buffer size = " + minBufferSize);
            // A period of sampleRate frames means one onPeriodicNotification per second of audio.
            audioTrack.setPositionNotificationPeriod(sampleRate);
            audioTrack.setStereoVolume(leftVolume, rightVolume);
            positionListener = new PlaybackListener();
            audioTrack.setPlaybackPositionUpdateListener(positionListener);

            // A thread can remain without a track, for example after stop quits its looper but
            // keeps the reference, so it is quit here before a new one is made.
            if (playThread != null) {
                playThread.quit();
                playThread = null;
            }

            playThread = new HandlerThread("TTSPlayThread");
            playThread.start();
            playHandler = new Handler(playThread.getLooper()) {
                @Override
                public final void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    byte[] data = (byte[]) msg.obj;
                    // Such a message returns without counting down pendingWrites, but writeAudio
                    // never queues an empty or null chunk.
                    if (data == null || data.length == 0) {
                        return;
                    }

                    ByteArrayInputStream bai = new ByteArrayInputStream(data);
                    int size = 0;

                    byte[] buffer = new byte[minBufferSize];
                    // The track this message plays on: release() may null or free the field
                    // meanwhile, and a freed track reads as stopped, so nothing is written to it.
                    final AudioTrack audioTrack = TtsPlayer.this.audioTrack;
                    try {
                        // The chunk is read in pieces of at most minBufferSize bytes, and the
                        // track state is checked before each piece is written.
                        while ((size = bai.read(buffer)) != -1) {
                            if (audioTrack == null) {
                                return;
                            }
                            
                            // While the track is paused or stopped, the worker blocks on
                            // playHandler until callback reports IDLE_STATE. resume() notifies on
                            // the same monitor. Then it writes what it had read.
                            switch (audioTrack.getPlayState()) {
                            case AudioTrack.PLAYSTATE_PAUSED:
                            case AudioTrack.PLAYSTATE_STOPPED:
                                synchronized (playHandler) {
                                    while (callback.getState() != TTSPlayer.IDLE_STATE) {
                                        try {
                                            playHandler.wait();
                                        } catch (InterruptedException e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                }
                            case AudioTrack.PLAYSTATE_PLAYING:
                                // A blocking stream write returns once the track takes the piece,
                                // so the thread is paced by playback.
                                audioTrack.write(buffer, 0, size);
                                break;
                            }
                        }
                        
                        boolean drained;
                        // Counted down under the same lock writeAudio counts up with; drained
                        // means this message was the last one queued.
                        synchronized (TtsPlayer.this) {
                            pendingWrites--;
                            drained = pendingWrites <= 0;
                        }
                        // Completion happens only when nothing is queued and the callback reports
                        // that no more text is coming; otherwise later chunks continue the stream.
                        if (drained && callback.isFinished()) {
                            callback.state = TTSPlayer.STOPPED_STATE;
                            audioTrack.stop();
                            
                            if (listener != null) {
                                final int max = (int) (writtenBytes / (sampleRate << 1));
                                // This estimates the bytes not yet heard: written bytes minus two
                                // bytes per played frame. For 64000 written and 30000 frames
                                // played, 4000 remain, giving 4000*1000/32000 = 125 ms, capped at
                                // 1000 ms.
                                long remainBufferSize = writtenBytes
                                        - (audioTrack.getPlaybackHeadPosition() << 1);
                                long predictTimeMS = 0;
                                if (remainBufferSize > 0) {                                    
                                    predictTimeMS = remainBufferSize * 1000 / (sampleRate << 1);
                                    if (predictTimeMS > 1000) {
                                        predictTimeMS = 1000;
                                    }
                                }
                                FileLogger.info(tag, "TTS Player will complete, remainBufferSize=" + 
                                         remainBufferSize + ", predictTimeMS=" + predictTimeMS);
                                // The final progress and onCompleted are delayed on
                                // listenerHandler by the estimate, so they arrive about when the
                                // tail stops sounding.
                                listenerHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onProgress(max, max,
                                                callback.isFinished());
                                        listener.onCompleted();
                                    }
                                }, predictTimeMS);
                            }
                            // The counters are cleared for the next utterance.
                            pendingWrites = 0;
                            writtenBytes = 0;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            };
            
            // onPrepared is sent before play starts, while the thread can already accept chunks.
            if (listener != null) {
                listener.onPrepared();
            }
            audioTrack.play();
            pendingWrites = 0;
            writtenBytes = 0;
        } else if ("cloud".equals(engineType)) {
            // A new AudioPlayer is made on each start, and resetting pendingWrites restarts file
            // names at 1.mp3.
            cloudEngine = new AudioPlayer(callback, listener);
            cloudEngine.setStreamType(stream);
            pendingWrites = 0;
        }
    }

    /**
     * The gain of each channel, for the track playing now and those that later plays start.
     */
    public final void setVolume(float left, float right) {
        leftVolume = left;
        rightVolume = right;
        if (audioTrack != null) {
            audioTrack.setStereoVolume(left, right);
        }
    }

    /**
     * Only a paused track is restarted and the waiting play thread notified; the woken thread goes
     * on only if callback already reports IDLE_STATE, and otherwise it waits again.
     */
    public final void resume() {
        if ("native".equals(engineType)) {
            if (playHandler == null) {
                return;
            }

            try {
                if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
                    audioTrack.play();
                    synchronized (playHandler) {
                        try {
                            playHandler.notify();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED) {
                    // A stopped track is not restarted here; only a new startPlay plays again.
                    FileLogger.info(tag, "player is stoped");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if ("cloud".equals(engineType)) {
            if (cloudEngine != null) {
                cloudEngine.start();
            }
        }
    }
    
    /**
     * Native returns the AudioTrack play-state constant, PLAYSTATE_STOPPED when no track exists;
     * cloud and any other type return 0.
     */
    public final int getState() {
        if ("native".equals(engineType)) {
            if (audioTrack == null) {
                return AudioTrack.PLAYSTATE_STOPPED;
            }
            return audioTrack.getPlayState();
        } else if ("cloud".equals(engineType)) {
            
        }
        return 0;
    }

    public final void pause() {
        if ("native".equals(engineType)) {
            try {
                if (audioTrack == null) {
                    return;
                }

                // Only a playing track is paused; the play thread sees PAUSED at its next piece
                // and waits on playHandler.
                if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                    audioTrack.pause();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if ("cloud".equals(engineType)) {
            if (cloudEngine != null) {
                cloudEngine.pause();
            }
        }
    }

    public final void stop() {
        if ("native".equals(engineType)) {
            try {
                // Progress reports are cancelled first, even when no track exists.
                if (positionListener != null) {
                    positionListener.cancelled = true;
                }
                if (audioTrack == null) {
                    return;
                }

                audioTrack.stop();
                if (playThread != null) {
                    // Quitting the looper drops chunks still queued; a chunk being written when
                    // this happens keeps running, and the thread reference stays for startPlay to
                    // quit.
                    playThread.getLooper().quit();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if ("cloud".equals(engineType)) {
            try {
                if (cloudEngine == null) {
                    return;
                }

                // The cloud player is stopped only while it is playing.
                if (cloudEngine.isPlaying()) {
                    cloudEngine.stop();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void release() {
        if ("native".equals(engineType)) {
            try {
                if (audioTrack == null) {
                    return;
                }

                // The track is stopped, freed and nulled; its listener is cancelled and the
                // counters and thread are cleared, so only a new startPlay plays again.
                audioTrack.stop();
                audioTrack.release();
                audioTrack = null;

                if (positionListener != null) {
                    positionListener.cancelled = true;
                    positionListener = null;
                }
                
                pendingWrites = 0;
                writtenBytes = 0;

                if (playThread != null) {
                    playThread.quit();
                    playThread = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if ("cloud".equals(engineType)) {
            if (cloudEngine != null) {
                cloudEngine.release();
            }
        }
    }

    public final void writeAudio(byte[] buff) {
        if ("native".equals(engineType)) {
            if (playHandler == null || buff == null || buff.length == 0) {
                return;
            }
            // Counted before the message is queued; this total drives the progress max and the
            // remaining-time estimate.
            // The play thread counts down at the same time, so the count changes under a lock.
            synchronized (this) {
                // For example, two chunks of 32000 bytes make writtenBytes 64000, a progress max
                // of 2 seconds.
                writtenBytes += buff.length;
                pendingWrites++;
            }
            try {
                // The message carries the same array, and the play thread reads it later, so the
                // caller must not change it after this call.
                Message msg = Message.obtain(playHandler, 0, buff);
                msg.sendToTarget();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if ("cloud".equals(engineType)) {
            if (buff == null || buff.length == 0) {
                return;
            }
            
            if (buffer == null) {
                buffer = new ByteArrayOutputStream();
            }
            
            pendingWrites++;
            
            // The first chunk after a start goes to 1.mp3, the next to 2.mp3, and so on.
            File file = new File(context.getCacheDir(), pendingWrites + ".mp3");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // The chunk is staged in buffer, written out whole, then reset in finally, so each
                // file holds only its own chunk.
                buffer.write(buff);
                buffer.writeTo(out);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    buffer.reset();
                    buffer.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            
            // Without a prior cloud startPlay the file is written but not queued for playback.
            if (cloudEngine != null) {
                cloudEngine.enqueue(file);
            }
        }
    }
}
