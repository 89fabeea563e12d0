/*
 * Turns text into played speech through a state machine that runs on one work looper. Public calls
 * such as pause and release just post CommandMessages through dispatch, and the work handler owns
 * the state, the split text segments, the engine and the player. The engine synthesizes one
 * segment at a time, and EngineListener posts each result back as a feed command that appends
 * audio to the SynthesizedBlockQueue handed to the player. Player stops and errors come back as
 * commands too, while status, readiness, progress and errors reach SynthesizerListener through
 * callbackHandler on the main looper, or on a HandlerThread under unit tests.
 */
package com.quavador.factory;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.SpeechCore;
import com.quavador.audio.RecordListener;
import com.quavador.common.AIConstant;
import com.quavador.common.FileLogger;
import com.quavador.common.Initializer;
import com.quavador.common.SdkThread;
import com.quavador.common.Util;
import com.quavador.speech.SpeechEngine2;
import com.quavador.speech.SpeechListener;

import java.util.ArrayList;
import java.util.Queue;

public final class SpeechSynthesizer {

    /**
     * Read and written only inside the work handler, so every transition happens on the work
     * looper in message order; see SynthState for the allowed moves.
     */
    SynthState state = SynthState.STATE_IDLE;
    private SynthesizerListener listener;

    /**
     * Segments of the current text still to be synthesized. The head is the segment whose audio is
     * being produced, and it stays queued until its audio is enqueued (chunk mode) or its empty
     * end chunk arrives (stream mode). Replaced on each accepted MSG_START.
     */
    Queue<RefTextSegment> pendingBlocks;

    RefTextSplitter textSplitter;
    Looper looper;
    Context context;
    SynthesisParams params;
    SpeechCore config;

    /**
     * Built once on the first accepted MSG_START, together with player, and reused by later starts
     * even when they carry a different core path.
     */
    BaseProvider backend;
    RefTextCallback player;

    /**
     * Handed to the player through setSplitConfig. The feed handlers append AudioBlocks here, and
     * an AudioBlock with a null segment and null data follows the last segment.
     */
    SynthesizedBlockQueue blockQueue;
    /**
     * Created once by MSG_NEW. Every non-IDLE state implies it exists, so MSG_ERROR, which acts
     * only outside IDLE, calls cancel on it without a null check.
     */
    SpeechEngine2 engine;

    Handler callbackHandler;
    /**
     * Runs the state machine; dispatch posts to it only while looper is non-null.
     */
    private Handler workHandler;


    /**
     * Builds the callback handler and the work handler, then posts MSG_NEW so the engine is
     * created on the work looper. The constructor returns before that message runs, but commands
     * posted afterwards are handled after it because one looper handles its messages in order.
     */
    public SpeechSynthesizer(SynthesizerListener listener, SpeechCore config) {
        this.context = config.getContext();
        this.config = config;
        this.listener = listener;
        this.textSplitter = new RefTextSplitter();

        Looper callbackLooper = this.context.getMainLooper();
        HandlerThread thread;
        // Under unit tests, callbacks run on a fresh HandlerThread rather than on the context's
        // main looper.
        if (Util.isUnitTesting()) {
            thread = new HandlerThread("handlerThread-SpeechEngine");
            thread.start();
            callbackLooper = thread.getLooper();
        }

        // Delivers callbacks to the listener on the main looper
        this.callbackHandler = new Handler(callbackLooper) {
            @Override
            public final void handleMessage(Message message) {
                super.handleMessage(message);
                // Every code posted here comes from CallbackMessage.getCode. An unmatched code
                // would make fromCode return null, and the switch would throw
                // NullPointerException.
                switch (SpeechSynthesizer.CallbackMessage.fromCode(message.what)) {
                    case MSG_INIT:
                        // The status code is boxed as an Integer by EngineListener.onInit.
                        listener.onInit((Integer) (message.obj));
                        break;
                    case MSG_SPEAK_READY:
                        listener.onReady();
                        break;
                    case MSG_COMPLETED:
                        listener.onCompletion();
                        break;

                    case MSG_ERROR:
                        listener.onError((AIError) message.obj);
                        break;

                    case MSG_BUFFER_PROGRESS: {
                        Object[] progress = (Object[]) message.obj;
                        ((Integer) progress[0]).intValue();
                        ((Integer) progress[1]).intValue();
                        ((Integer) progress[2]).intValue();

                        break;
                    }
                    case MSG_SPEAK_PROGRESS: {
                        Object[] progress = (Object[]) message.obj;
                        // The array comes from PlaybackListener.onParamsChanged, so current, total
                        // and finished receive its sessionId, engineType and vadStart, in that
                        // order.
                        int current = (int) progress[0];
                        int total = (int) progress[1];
                        boolean finished = (boolean) progress[2];
                        listener.onProgress(current, total, finished);
                        break;
                    }
                    default:
                        break;
                }
            }
        };

        // A dedicated thread per instance is used when the config asks for one or under unit
        // tests. Otherwise the work handler shares the SdkThread looper, which MSG_RELEASE never
        // quits.
        if (this.config.useDedicatedThread() || Util.isUnitTesting()) {
            thread = new HandlerThread(this.config.getTag() + " msg handle th");
            thread.start();
            this.looper = thread.getLooper();
        } else {
            this.looper = SdkThread.getInstance().getLooper();
        }

        // Runs the synthesizer state machine
        this.workHandler = new Handler(this.looper) {
            @Override
            public final void handleMessage(Message message) {
                super.handleMessage(message);
                SpeechSynthesizer.CommandMessage current = SpeechSynthesizer.CommandMessage.fromCode(message.what);
                FileLogger.debug("SpeechSynthesizer", ">>>>>>Event: " + current.name());
                FileLogger.debug("SpeechSynthesizer", "[Current]:" + SpeechSynthesizer.this.state.name());
                switch (current) {
                    // Posted only by the constructor; moves IDLE to INITIALIZED and creates the
                    // engine if it is missing.
                    case MSG_NEW:
                        if (SpeechSynthesizer.this.state == SpeechSynthesizer.SynthState.STATE_IDLE) {
                            if (SpeechSynthesizer.this.engine == null) {
                                SpeechSynthesizer.this.engine = new SpeechEngine2();
                                SpeechSynthesizer.this.engine.initEngine(new SpeechSynthesizer.EngineListener(), SpeechSynthesizer.this.config);
                            }

                            FileLogger.debug("SpeechSynthesizer", "transfer:" + SpeechSynthesizer.this.state + " to:" + SpeechSynthesizer.SynthState.STATE_INITIALIZED);
                            SpeechSynthesizer.this.state = SpeechSynthesizer.SynthState.STATE_INITIALIZED;
                        } else {
                            FileLogger.warn("SpeechSynthesizer", "Invalid State：" + SpeechSynthesizer.this.state.name() + " when MSG: " + current.name());
                        }
                        break;
                    case MSG_START:
                        // Accepted only from INITIALIZED (reached after MSG_NEW, a completion or
                        // an error) or from STOPPED. In any other state the new params are dropped
                        // with a warning.
                        if (SpeechSynthesizer.this.state != SpeechSynthesizer.SynthState.STATE_INITIALIZED && SpeechSynthesizer.this.state != SpeechSynthesizer.SynthState.STATE_STOPPED) {
                            FileLogger.warn("SpeechSynthesizer", "Invalid State：" + SpeechSynthesizer.this.state.name() + " when MSG: " + current.name());
                        } else {
                            // This same params object is reused for every segment. setText
                            // overwrites its text with each segment before start4, so the caller's
                            // object ends up holding the last started segment's text.
                            SpeechSynthesizer.this.params = (SynthesisParams) message.obj;
                            Initializer.init();
                            SpeechSynthesizer.this.pendingBlocks = SpeechSynthesizer.this.textSplitter.split(SpeechSynthesizer.this.params.getText(), SpeechSynthesizer.this.params.getCorePath());
                            // With no segments, MSG_ERROR is posted while the state is still
                            // INITIALIZED or STOPPED. That branch then stops any player, cancels
                            // the engine, sets INITIALIZED and passes error 72203 to the listener.
                            if (SpeechSynthesizer.this.pendingBlocks.isEmpty()) {
                                SpeechSynthesizer.this.dispatch(CommandMessage.MSG_ERROR, new AIError(72203, "无效的合成文本"));
                                break;
                            }

                            Initializer.init();
                            if (SpeechSynthesizer.this.backend == null) {
                                if ("cloud".equals(SpeechSynthesizer.this.params.getCorePath())) {
                                    SpeechSynthesizer.this.backend = new CloudBackend();
                                } else if ("native".equals(SpeechSynthesizer.this.params.getCorePath())) {
                                    SpeechSynthesizer.this.backend = new DefaultEngineFactory();
                                }

                                // The player is wired to the block queue and to PlaybackListener
                                // before init. Init uses the speed and sample rate of this first
                                // start only.
                                SpeechSynthesizer.this.player = SpeechSynthesizer.this.backend.createPlayer();
                                if (SpeechSynthesizer.this.blockQueue == null) {
                                    SpeechSynthesizer.this.blockQueue = new SynthesizedBlockQueue();
                                }

                                SpeechSynthesizer.this.player.setSplitConfig(SpeechSynthesizer.this.blockQueue);
                                SpeechSynthesizer.this.player.setListener(new SpeechSynthesizer.PlaybackListener());
                                SpeechSynthesizer.this.player.init(SpeechSynthesizer.this.context, SpeechSynthesizer.this.params.getSpeed(), SpeechSynthesizer.this.params.getSampleRate().getValue());

                            }

                            // The session name is set again on every start, so it follows the
                            // current params.
                            SpeechSynthesizer.this.player.setName(SpeechSynthesizer.this.params.getSessionId());
                            SpeechSynthesizer.this.player.setVolume(SpeechSynthesizer.this.params.getSpeed());
                            // The player starts before any audio for the segments has been
                            // enqueued.
                            SpeechSynthesizer.this.player.start();
                            // peek rather than poll: the head must stay queued, because the feed
                            // handlers tie incoming audio to it and poll it themselves.
                            RefTextSegment headerBlock = (RefTextSegment) SpeechSynthesizer.this.pendingBlocks.peek();
                            Initializer.init();
                            // If the first segment has no text, nothing is synthesized, yet the
                            // state still moves to STARTED.
                            if (headerBlock != null && !TextUtils.isEmpty(headerBlock.getText())) {
                                SpeechSynthesizer.this.params.setText(headerBlock.getText());
                                SpeechSynthesizer.this.engine.start4(SpeechSynthesizer.this.params);
                            }

                            FileLogger.debug("SpeechSynthesizer", "transfer:" + SpeechSynthesizer.this.state + " to:" + SpeechSynthesizer.SynthState.STATE_STARTED);
                            SpeechSynthesizer.this.state = SpeechSynthesizer.SynthState.STATE_STARTED;
                        }
                        break;
                    case MSG_STOP:
                        // Stop is accepted from STARTED or PAUSED. pendingBlocks is left as it is
                        // until the next accepted MSG_START replaces it.
                        if (SpeechSynthesizer.this.state == SpeechSynthesizer.SynthState.STATE_STARTED || SpeechSynthesizer.this.state == SpeechSynthesizer.SynthState.STATE_PAUSED) {
                            if (SpeechSynthesizer.this.player != null) {
                                SpeechSynthesizer.this.player.stop();
                            }

                            if (SpeechSynthesizer.this.engine != null) {
                                SpeechSynthesizer.this.engine.cancel();
                            }

                            FileLogger.debug("SpeechSynthesizer", "transfer:" + SpeechSynthesizer.this.state + " to:" + SpeechSynthesizer.SynthState.STATE_STOPPED);
                            SpeechSynthesizer.this.state = SpeechSynthesizer.SynthState.STATE_STOPPED;
                        } else {
                            FileLogger.warn("SpeechSynthesizer", "Invalid State：" + SpeechSynthesizer.this.state.name() + " when MSG: " + current.name());
                        }
                        break;
                    case MSG_RESUME:
                        // Only a paused session resumes; a resume in any other state is logged and
                        // ignored.
                        if (SpeechSynthesizer.this.state == SpeechSynthesizer.SynthState.STATE_PAUSED) {
                            if (SpeechSynthesizer.this.player != null) {
                                SpeechSynthesizer.this.player.resume();
                            }

                            FileLogger.debug("SpeechSynthesizer", "transfer:" + SpeechSynthesizer.this.state + " to:" + SpeechSynthesizer.SynthState.STATE_STARTED);
                            SpeechSynthesizer.this.state = SpeechSynthesizer.SynthState.STATE_STARTED;
                        } else {
                            FileLogger.warn("SpeechSynthesizer", "Invalid State：" + SpeechSynthesizer.this.state.name() + " when MSG: " + current.name());
                        }
                        break;
                    case MSG_PAUSE:
                        // Pausing only affects the player. The engine keeps synthesizing, and the
                        // feed handlers still accept audio in PAUSED, so blocks keep queuing.
                        if (SpeechSynthesizer.this.state == SpeechSynthesizer.SynthState.STATE_STARTED) {
                            if (SpeechSynthesizer.this.player != null) {
                                SpeechSynthesizer.this.player.pause();
                            }

                            FileLogger.debug("SpeechSynthesizer", "transfer:" + SpeechSynthesizer.this.state + " to:" + SpeechSynthesizer.SynthState.STATE_PAUSED);
                            SpeechSynthesizer.this.state = SpeechSynthesizer.SynthState.STATE_PAUSED;
                        } else {
                            FileLogger.warn("SpeechSynthesizer", "Invalid State：" + SpeechSynthesizer.this.state.name() + " when MSG: " + current.name());
                        }
                        break;
                    case MSG_RELEASE:
                        // Accepted from any state except IDLE, and frees the player before the
                        // engine.
                        if (SpeechSynthesizer.this.state != SpeechSynthesizer.SynthState.STATE_IDLE) {
                            if (SpeechSynthesizer.this.player != null) {
                                SpeechSynthesizer.this.player.release();
                            }

                            if (SpeechSynthesizer.this.engine != null) {
                                SpeechSynthesizer.this.engine.release();
                            }

                            // Only a dedicated looper is quit. Looper.quit drops messages still
                            // queued behind this one, and nulling looper makes dispatch drop every
                            // later command, including events from the listeners.
                            if (SpeechSynthesizer.this.config.useDedicatedThread()) {
                                this.getLooper().quit();
                                SpeechSynthesizer.this.looper = null;
                            }

                            FileLogger.debug("SpeechSynthesizer", "transfer:" + SpeechSynthesizer.this.state + " to:" + SpeechSynthesizer.SynthState.STATE_IDLE);
                            SpeechSynthesizer.this.state = SpeechSynthesizer.SynthState.STATE_IDLE;
                        } else {
                            FileLogger.warn("SpeechSynthesizer", "Invalid State：" + SpeechSynthesizer.this.state.name() + " when MSG: " + current.name());
                        }
                        break;
                    case MSG_SETUP_VOLUME:
                        // Volume is applied only once a player exists, so a setVolume before the
                        // first accepted start is dropped rather than kept for later.
                        if (SpeechSynthesizer.this.state != SpeechSynthesizer.SynthState.STATE_IDLE && SpeechSynthesizer.this.player != null) {
                            float[] gain = (float[]) message.obj;
                            SpeechSynthesizer.this.player.setGain(gain[0], gain[1]);
                        }
                        break;
                    case MSG_ERROR:
                        // Errors from the engine, from the player or from an empty split all land
                        // here. Outside IDLE they stop the player, cancel the engine and return to
                        // INITIALIZED so that a new start is accepted, and then the AIError goes
                        // to the listener.
                        if (SpeechSynthesizer.this.state != SpeechSynthesizer.SynthState.STATE_IDLE) {
                            if (SpeechSynthesizer.this.player != null) {
                                SpeechSynthesizer.this.player.stop();
                            }

                            SpeechSynthesizer.this.engine.cancel();
                            FileLogger.debug("SpeechSynthesizer", "transfer:" + SpeechSynthesizer.this.state + " to:" + SpeechSynthesizer.SynthState.STATE_INITIALIZED);
                            SpeechSynthesizer.this.state = SpeechSynthesizer.SynthState.STATE_INITIALIZED;
                            Message.obtain(SpeechSynthesizer.this.callbackHandler, SpeechSynthesizer.CallbackMessage.MSG_ERROR.getCode(), message.obj).sendToTarget();
                        }
                        break;
                    case MSG_FEED_DATA_BY_STREAM:
                        // Stream mode: chunks that arrive outside STARTED and PAUSED are dropped
                        // silently, unlike the chunk-mode branch, which warns.
                        if (SpeechSynthesizer.this.state == SynthState.STATE_STARTED || SpeechSynthesizer.this.state == SynthState.STATE_PAUSED) {
                            byte[] pcm = (byte[]) message.obj;
                            // An empty chunk marks the end of the current text segment
                            if (pcm.length == 0) {
                                // Example with segments A and B: chunks a1 and a2 are queued as
                                // blocks tied to A. The empty chunk polls A and starts B, and
                                // after B's empty chunk nothing remains, so the end marker is
                                // enqueued.
                                SpeechSynthesizer.this.pendingBlocks.poll();
                                RefTextSegment headerBlock = (RefTextSegment) SpeechSynthesizer.this.pendingBlocks.peek();
                                if (headerBlock != null && !TextUtils.isEmpty(headerBlock.getText())) {
                                    SpeechSynthesizer.this.params.setText(headerBlock.getText());
                                    SpeechSynthesizer.this.engine.start4(SpeechSynthesizer.this.params);
                                } else {
                                    AudioBlock continuationBlock = new AudioBlock((RefTextSegment) null, (byte[]) null);
                                    SpeechSynthesizer.this.blockQueue.enqueue(continuationBlock);
                                    SpeechSynthesizer.this.player.setEnabled(true);
                                }
                            } else {
                                // A non-empty chunk is tied to the head segment without removing
                                // it; if no segment remains, the chunk is dropped.
                                RefTextSegment continuationBlock1 = (RefTextSegment) SpeechSynthesizer.this.pendingBlocks.peek();
                                if (continuationBlock1 != null) {
                                    AudioBlock audioBlock = new AudioBlock(continuationBlock1, pcm);
                                    SpeechSynthesizer.this.blockQueue.enqueue(audioBlock);
                                    SpeechSynthesizer.this.player.setEnabled(false);
                                }
                            }
                        }
                        break;
                    case MSG_FEED_DATA_BY_CHUNK:
                        if (SpeechSynthesizer.this.state != SpeechSynthesizer.SynthState.STATE_STARTED && SpeechSynthesizer.this.state != SpeechSynthesizer.SynthState.STATE_PAUSED) {
                            FileLogger.warn("SpeechSynthesizer", "Invalid State：" + SpeechSynthesizer.this.state.name() + " when MSG: " + current.name());
                        } else {
                            // Chunk mode: the whole segment's audio arrives as one array, so the
                            // head is polled at once. With segments A and B, A's array polls A and
                            // starts B; B's array polls B, finds nothing left and enqueues the end
                            // marker.
                            RefTextSegment headerBlock = (RefTextSegment) SpeechSynthesizer.this.pendingBlocks.poll();
                            if (headerBlock != null) {
                                AudioBlock continuationBlock = new AudioBlock(headerBlock, (byte[]) message.obj);
                                SpeechSynthesizer.this.blockQueue.enqueue(continuationBlock);
                                SpeechSynthesizer.this.player.setEnabled(false);
                            }

                            RefTextSegment continuationBlock1 = (RefTextSegment) SpeechSynthesizer.this.pendingBlocks.peek();
                            // A remaining segment with empty text also ends the session with the
                            // end marker, and the segments after it are never synthesized.
                            if (continuationBlock1 != null && !TextUtils.isEmpty(continuationBlock1.getText())) {
                                SpeechSynthesizer.this.params.setText(continuationBlock1.getText());
                                SpeechSynthesizer.this.engine.start4(SpeechSynthesizer.this.params);
                            } else {
                                AudioBlock continuationBlock2 = new AudioBlock((RefTextSegment) null, (byte[]) null);
                                SpeechSynthesizer.this.blockQueue.enqueue(continuationBlock2);
                                SpeechSynthesizer.this.player.setEnabled(true);
                            }
                        }
                        break;
                    case MSG_COMPLETED:
                        // Completion is posted when the player stops and only counts in STARTED.
                        // There it reports onCompletion and returns to INITIALIZED so that another
                        // start is accepted; in PAUSED or STOPPED it is only logged.
                        if (SpeechSynthesizer.this.state == SpeechSynthesizer.SynthState.STATE_STARTED) {
                            Message.obtain(SpeechSynthesizer.this.callbackHandler, SpeechSynthesizer.CallbackMessage.MSG_COMPLETED.getCode(), null).sendToTarget();
                            FileLogger.debug("SpeechSynthesizer", "transfer:" + SpeechSynthesizer.this.state + " to:" + SpeechSynthesizer.SynthState.STATE_INITIALIZED);
                            SpeechSynthesizer.this.state = SpeechSynthesizer.SynthState.STATE_INITIALIZED;
                        } else {
                            FileLogger.warn("SpeechSynthesizer", "Invalid State：" + SpeechSynthesizer.this.state.name() + " when MSG: " + current.name());
                        }
                        break;
                    default:
                        break;
                }

                FileLogger.debug("SpeechSynthesizer", "[Next]:\t" + SpeechSynthesizer.this.state.name());
            }
        };

        this.dispatch(CommandMessage.MSG_NEW, null);
    }

    /**
     * Initializer.init runs on the calling thread. The params are handled later on the work looper
     * and are ignored unless the state is INITIALIZED or STOPPED.
     */
    public final void start2(SynthesisParams params) {
        Initializer.init();
        this.dispatch(CommandMessage.MSG_START, params);
    }

    public final void pause() {
        this.dispatch(CommandMessage.MSG_PAUSE, null);
    }

    public final void resume() {
        this.dispatch(CommandMessage.MSG_RESUME, null);
    }

    public final void stop() {
        this.dispatch(CommandMessage.MSG_STOP, null);
    }

    public final void release() {
        this.dispatch(CommandMessage.MSG_RELEASE, null);
    }

    /**
     * Packed as {left, right} and applied as player gain on the work looper.
     */
    public final void setVolume(float left, float right) {
        this.dispatch(CommandMessage.MSG_SETUP_VOLUME, new float[]{left, right});
    }

    // Commands are dropped once the work looper has been released
    private void dispatch(CommandMessage command, Object params) {
        // looper is nulled only by MSG_RELEASE on a dedicated thread; while it is set, the message
        // is posted with params as its obj.
        if (this.looper != null) {
            Message.obtain(this.workHandler, command.getCode(), params).sendToTarget();
        }

    }

    /**
     * Allowed moves: NEW takes IDLE to INITIALIZED. START takes INITIALIZED or STOPPED to STARTED.
     * PAUSE and RESUME switch between STARTED and PAUSED. STOP takes STARTED or PAUSED to STOPPED.
     * COMPLETED takes STARTED to INITIALIZED. ERROR takes any non-IDLE state to INITIALIZED.
     * RELEASE takes any non-IDLE state to IDLE.
     */
    public enum SynthState {
        STATE_IDLE,
        STATE_INITIALIZED,
        STATE_STARTED,
        STATE_STOPPED,
        STATE_PAUSED
    }

    /**
     * Message.what codes for the work handler. They overlap the CallbackMessage codes, which is
     * harmless because the two sets go to different handlers.
     */
    public enum CommandMessage {
        MSG_NEW(1),
        MSG_START(2),
        MSG_STOP(3),
        MSG_PAUSE(4),
        MSG_RESUME(5),
        MSG_RELEASE(6),
        MSG_ERROR(7),
        MSG_FEED_DATA_BY_CHUNK(8),
        MSG_FEED_DATA_BY_STREAM(9),
        MSG_COMPLETED(10),
        MSG_SETUP_VOLUME(11);

        private int code;

        private CommandMessage(int code) {
            this.code = code;
        }

        public final int getCode() {
            return this.code;
        }

        /**
         * Linear scan over values(); returns null for an unknown code.
         */
        public static CommandMessage fromCode(int code) {
            CommandMessage[] all;
            int length = (all = values()).length;

            for (int index = 0; index < length; ++index) {
                CommandMessage value;
                if (code == (value = all[index]).code) {
                    return value;
                }
            }

            return null;
        }
    }

    /**
     * Message.what codes for callbackHandler.
     */
    public enum CallbackMessage {
        MSG_INIT(0),

        MSG_SPEAK_READY(1),
        MSG_COMPLETED(2),
        MSG_ERROR(3),
        MSG_BUFFER_PROGRESS(4),
        MSG_SPEAK_PROGRESS(5);

        private int code;

        private CallbackMessage(int code) {
            this.code = code;
        }

        public final int getCode() {
            return this.code;
        }

        /**
         * Same linear lookup as CommandMessage.fromCode.
         */
        public static CallbackMessage fromCode(int code) {
            CallbackMessage[] all;
            int length = (all = values()).length;

            for (int index = 0; index < length; ++index) {
                CallbackMessage value;
                if (code == (value = all[index]).code) {
                    return value;
                }
            }

            return null;
        }
    }

    /**
     * Receives engine output and turns binary results into feed commands; the mode depends on the
     * core path and streaming flag of the current params.
     */
    final class EngineListener implements SpeechListener {

        /**
         * Frames of the segment being synthesized in chunk mode, kept until the last one arrives.
         * Cleared on error, on cancel and after each merge.
         */
        private ArrayList<byte[]> bufferedFrames;

        @Override
        public void onInit(int statusCode) {
            Message.obtain(SpeechSynthesizer.this.callbackHandler, SpeechSynthesizer.CallbackMessage.MSG_INIT.getCode(), statusCode).sendToTarget();
        }

        @Override
        public void onError(AIError error) {
            // Dropping partial frames keeps them from being prepended to the next segment's audio.
            this.bufferedFrames.clear();
            SpeechSynthesizer.this.dispatch(CommandMessage.MSG_ERROR, error);
        }

        @Override
        public void onResults(AIResult result) {
            if (result.getResultType() == AIConstant.AIENGINE_MESSAGE_TYPE_BIN) {
                // Native streaming forwards each chunk; otherwise chunks are collected until the last one
                if (TextUtils.equals(SpeechSynthesizer.this.params.getCorePath(), "native") && SpeechSynthesizer.this.params.isStreamingEnabled()) {
                    byte[] pcm = (byte[]) result.getResultObject();
                    SpeechSynthesizer.this.dispatch(CommandMessage.MSG_FEED_DATA_BY_STREAM, pcm);
                } else {
                    this.bufferedFrames.add((byte[]) result.getResultObject());
                    if (result.isLast()) {
                        // Frames are merged into one array. For frames of 3200 and 1600 bytes,
                        // byteSize is 4800, and the second frame is copied at offset 3200.
                        int byteSize = 0;

                        for (byte[] frame : this.bufferedFrames) {
                            byteSize += frame.length;
                        }

                        byte[] RawFrames = new byte[byteSize];
                        int segmentLen = 0;

                        for (byte[] frame : this.bufferedFrames) {
                            System.arraycopy(frame, 0, RawFrames, segmentLen, frame.length);
                            segmentLen += frame.length;
                        }

                        this.bufferedFrames.clear();
                        SpeechSynthesizer.this.dispatch(CommandMessage.MSG_FEED_DATA_BY_CHUNK, RawFrames);
                    }
                }
            }

        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onReadyForSpeech() {
        }

        @Override
        public void onRmsChanged(float energy) {
        }

        @Override
        public void onRawDataReceived(byte[] buffer) {
        }

        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onCancel() {
            // Chunks of a segment that a stop cut off are not part of the next session.
            this.bufferedFrames.clear();
        }


        EngineListener() {
            this.bufferedFrames = new ArrayList();
        }
    }

    /**
     * Maps player events: start becomes onReady for the listener, stop becomes MSG_COMPLETED, and
     * errors take the same MSG_ERROR path as engine errors.
     */
    final class PlaybackListener implements RecordListener {
        public PlaybackListener() {
        }

        @Override
        public void onStart() {
            Message.obtain(SpeechSynthesizer.this.callbackHandler, CallbackMessage.MSG_SPEAK_READY.getCode(), (Object) null).sendToTarget();
        }

        @Override
        public void onStop() {
            SpeechSynthesizer.this.dispatch(CommandMessage.MSG_COMPLETED, (Object) null);
        }

        @Override
        public void onError(AIError error) {
            SpeechSynthesizer.this.dispatch(CommandMessage.MSG_ERROR, error);
        }

        @Override
        public void onParamsChanged(int sessionId, int engineType, boolean vadStart) {
            Object[] progress = new Object[]{sessionId, engineType, vadStart};
            Message.obtain(SpeechSynthesizer.this.callbackHandler, CallbackMessage.MSG_SPEAK_PROGRESS.getCode(), progress).sendToTarget();
        }
    }
}
