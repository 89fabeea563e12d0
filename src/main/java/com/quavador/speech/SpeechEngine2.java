/*
 * Drives a native speech engine through a state machine that runs on one looper thread. Public
 * calls and callbacks from the recorder, the native engine, the VAD parser and the two wakeup
 * handlers are all turned into messages on engineHandler. They are handled one at a time there,
 * moving state between IDLE, NEWED, RUNNING and STOPPED, and listener events are posted to
 * callbackHandler. init must run first, because it builds both handlers and queues MSG_NEW;
 * start4, stop, cancel, feed and release only post messages. recordIdToType is shared with the
 * native callback thread under its own lock, and the engineHandler monitor links recorder release
 * to stopRecorder.
 */
package com.quavador.speech;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.quavador.AIEngine;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.DeviceRegistrar;
import com.quavador.EngineConfig;
import com.quavador.JsonUtils;
import com.quavador.RecognitionResultHandler;
import com.quavador.WakeupResultHandler;
import com.quavador.common.AIConstant;
import com.quavador.common.AITimer;
import com.quavador.common.FileLogger;
import com.quavador.common.JSONResultParser;
import com.quavador.common.SdkThread;
import com.quavador.common.Util;
import com.quavador.resource.WakeupRecAudioConfig;
import com.quavador.playback.AudioSource;
import com.quavador.playback.FeedListener;
import com.quavador.playback.RecorderBuilder;
import com.quavador.playback.SimulatedRecorder;
import com.quavador.vad.VadListener;
import com.quavador.vad.VadResultParser;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Stack;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SpeechEngine2
implements AIEngine.aiengine_callback, FeedListener, RecognitionResultHandler.RecognitionListener, VadListener, WakeupResultHandler.WakeupListener
{
  static final String LOG_TAG = SpeechEngine2.class.getSimpleName();
  EngineConfig config;
  Context context;
  Handler callbackHandler;
  Handler engineHandler;
  SpeechListener listener;
  SpeechRequest params;
  /**
   * Maps each record id returned by AIEngine.start to the request's params name; run() uses it to
   * route callbacks. It is read on the native callback thread and written on the engine thread, so
   * every access holds its monitor.
   */
  Map<String, String> recordIdToType = new HashMap<>();
  /** Starts that came while the engine still owed a result, replayed once the session ends. */
  Queue<Message> pendingMessages = new LinkedList<Message>();
  /**
   * Read and written only inside engineHandler.handleMessage, so transitions never race with each
   * other.
   */
  EngineState state = EngineState.STATE_IDLE;
  /**
   * Replaced on each startNoSpeechTimer, because a cancelled TimerTask cannot be scheduled again.
   */
  NoSpeechTask noSpeechTask = null;
  AIEngine engine;
  private VadResultParser recordListener;
  /**
   * Non-null only between createRecorder and stopRecorder, which nulls it after stopping.
   */
  AudioSource recorder;
  /** Set by onComplete under engineHandler's lock, so stopRecorder does not wait for a release already seen. */
  boolean recorderReleased = false;
  private WakeupResultHandler wakeupHandler;
  private RecognitionResultHandler localWakeup;
  
  /**
   * Fires on the shared AITimer thread, so it only posts MSG_ERROR and lets the engine thread do
   * the cleanup that the error handler performs.
   */
  final class NoSpeechTask extends TimerTask
  {
    private SpeechEngine2 engine = SpeechEngine2.this;
    
    NoSpeechTask() {}
    
    @Override
    public final void run()
    {
      Message.obtain(engine.engineHandler, EngineMessage.MSG_ERROR.getCode(), new AIError(70904, "\u6ca1\u6709\u68c0\u6d4b\u5230\u8bed\u97f3")).sendToTarget();
      FileLogger.warn(SpeechEngine2.LOG_TAG, "no speech timeout!");
    }
  }
  
  /** Messages delivered to the listener on the callback thread. */
  public static enum ListenerMessage
  {
    MSG_INIT(1),
    MSG_BEGINNING_OF_SPEECH(2),
    MSG_END_OF_SPEECH(3),
    MSG_BUFFER_RECEIVED(4),
    MSG_RECORED_RELEASED(5),
    MSG_ERROR(6),
    MSG_READY_FOR_SPEECH(7),
    MSG_RESULTS(8),
    MSG_RMS_CHANGED(9);
    
    private int value;
    
    private ListenerMessage(int paramInt)
    {
      this.value = paramInt;
    }
    
    public final int getValue()
    {
      return this.value;
    }
    
    /**
     * Linear search over the constants; an unknown value gives null.
     */
    public static ListenerMessage fromValue(int paramInt)
    {
      for (ListenerMessage listenerMessage : values())
      {
        if (paramInt == listenerMessage.value) {
          return listenerMessage;
        }
      }
      return null;
    }
  }
  
  /** Messages handled on the engine thread; an engine flag of -1 marks messages dropped on reset. */
  public static enum EngineMessage
  {
    /**
     * The second argument is the engine flag: the five control messages carry 1 and survive
     * clearMessages, and all others carry -1.
     */
    MSG_NEW(1, 1),
    MSG_START(2, 1),
    MSG_CANCEL(3, 1),
    MSG_STOP(4, 1),
    MSG_RELEASE(5, 1),
    MSG_RECORDER_STOPPED(6, -1),
    MSG_RECORDER_RELEASED(7, -1),
    MSG_VAD_START(9, -1),
    MSG_VAD_END(10, -1),
    MSG_VOLUME_CHANGED(11, -1),
    MSG_ERROR(12, -1),
    MSG_AIENGINE_RESULT(13, -1),
    MSG_RECORD_START(14, -1),
    MSG_RECORD_RECEIVE_DATA(15, -1),
    MSG_WAKEUP_RESULT(16, -1),
    MSG_WAKEUP_VAD_START(17, -1),
    MSG_WAKEUP_VAD_END(18, -1),
    MSG_WAKEUP_REC_VAD_START(19, -1),
    MSG_WAKEUP_REC_VAD_END(20, -1),
    MSG_WAKEUP_REC_RESULT(21, -1);
    
    private int code;
    private int engineFlag;
    
    private EngineMessage(int paramInt, int paramInt2)
    {
      this.code = paramInt;
      this.engineFlag = paramInt2;
    }
    
    public final int getCode()
    {
      return this.code;
    }
    
    public final int getEngineFlag()
    {
      return this.engineFlag;
    }
    
    /**
     * Linear search; a code that matches no constant gives null.
     */
    public static EngineMessage fromCode(int paramInt)
    {
      for (EngineMessage engineMessage : values())
      {
        if (paramInt == engineMessage.code) {
          return engineMessage;
        }
      }
      return null;
    }
  }
  
  public static enum EngineState
  {
    STATE_IDLE,
    STATE_NEWED,
    STATE_RUNNING,
    STATE_STOPPED,
    STATE_ERROR
  }
  
  /** Native engine callback; dispatches results by the query type registered for the record id. */
  @Override
  public int run(byte[] paramArrayOfByte1, int paramInt1, byte[] paramArrayOfByte2, int paramInt2)
  {
    // Runs on the native engine's thread, so it never touches state directly: results are wrapped
    // in messages for engineHandler. Only the first paramInt2 bytes of the payload are copied. An
    // id that is missing from the map, for example after forgetRecordIds, returns -1, so callbacks
    // from a cancelled session are dropped.
    String recordId = new String(paramArrayOfByte1).trim();
    byte[] data = new byte[paramInt2];
    System.arraycopy(paramArrayOfByte2, 0, data, 0, paramInt2);
    String queryType;
    // Holding this lock keeps the lookup atomic with startEngine's put and forgetRecordIds' clear.
    synchronized (recordIdToType)
    {
      queryType = recordIdToType.get(recordId);
      if (TextUtils.isEmpty(queryType))
      {
        FileLogger.warn(LOG_TAG, "recordid not found in recordId-queryType map, unknown type!");
        return -1;
      }
    }
    if (paramInt1 == AIConstant.AIENGINE_MESSAGE_TYPE_JSON)
    {
      FileLogger.debug(LOG_TAG, "callback:" + new String(data).trim());
      String json = Util.newUTF8String(data);
      // With cloud enabled, JSON that the VAD parser claims (parseResult returns true) goes no
      // further and is not treated as a result or error.
      if (params.isCloudEnabled())
      {
        if (recordListener.parseResult(json)) {
          return -1;
        }
      }
      if (JsonUtils.isErrorJson(json))
      {
        Message.obtain(engineHandler, EngineMessage.MSG_ERROR.getCode(), new AIError(Util.newUTF8String(data), recordId)).sendToTarget();
        return -1;
      }
      // Routing follows the query type registered at start. Wakeup results go to WakeupResultHandler
      // and the two wakeup-plus-ASR types go to RecognitionResultHandler. Every other type becomes an AIResult.
      if (TextUtils.equals(queryType, "LocalWakeupParams"))
      {
        this.wakeupHandler.handleResult(json);
      }
      else if (!TextUtils.equals(queryType, "LocalWakeupLocalASRParams")
          && !TextUtils.equals(queryType, "LocalWakeupCloudASRParams"))
      {
        AIResult result = AIResult.bundleResults(paramInt1, recordId, data);
        // A JSON result is final only when its eof field equals 1; that flag later decides whether
        // MSG_AIENGINE_RESULT ends the session.
        result.setLast(new JSONResultParser(result.getResultObject().toString()).getEof() == 1);
        Message.obtain(this.engineHandler, EngineMessage.MSG_AIENGINE_RESULT.getCode(), result).sendToTarget();
        FileLogger.info(LOG_TAG, result.getResultObject().toString());
      }
      else
      {
        this.localWakeup.handleResult(json);
      }
    }
    else if (paramInt1 == AIConstant.AIENGINE_MESSAGE_TYPE_BIN)
    {
      AIResult result = AIResult.bundleResults(paramInt1, recordId, data);
      // A binary chunk is final only when it is empty: paramInt2 of 0 marks the end, any other
      // length is a partial chunk.
      result.setLast(paramInt2 == 0);
      Message.obtain(this.engineHandler, EngineMessage.MSG_AIENGINE_RESULT.getCode(), result).sendToTarget();
      FileLogger.info(LOG_TAG, result.getResultObject().toString());
    }
    return 0;
  }
  
  /**
   * The handlers are built in order: engineHandler first, then callbackHandler. MSG_NEW is posted
   * last, because its handling posts to callbackHandler, which must already exist.
   */
  public final void init(SpeechListener paramSpeechListener, EngineConfig paramEngineConfig)
  {
    this.listener = paramSpeechListener;
    this.config = paramEngineConfig;
    this.context = this.config.getContext();
    if (this.context == null)
    {
      FileLogger.error("QuavaDor Error", "context equaling null is not allowed !!!!");
    }
    // The three helpers are handed this, so their events come back through the listener methods
    // below and become engine messages.
    this.recordListener = new VadResultParser(this);
    this.wakeupHandler = new WakeupResultHandler(this);
    this.localWakeup = new RecognitionResultHandler(this);
    Looper localLooper;
    // With the extra flag the engine gets a private looper thread named after the extra value;
    // otherwise it shares the SDK thread's looper, which MSG_RELEASE must not quit.
    if (this.config.isExtraFlag())
    {
      HandlerThread handlerThread = new HandlerThread(this.config.getExtra() + " msg handle th");
      handlerThread.start();
      localLooper = handlerThread.getLooper();
    }
    else
    {
      localLooper = SdkThread.getInstance().getLooper();
    }
    this.engineHandler = new Handler(localLooper)
    {
      @Override
      public final void handleMessage(Message paramAnonymousMessage)
      {
        super.handleMessage(paramAnonymousMessage);
        // fromCode yields the enum constant for message.what; every message posted here uses a
        // defined code.
        EngineMessage localEngineMessage = EngineMessage.fromCode(paramAnonymousMessage.what);
        if (isLoggable(localEngineMessage))
        {
          FileLogger.debug(LOG_TAG, ">>>>>>Event: " + localEngineMessage.name());
          FileLogger.debug(LOG_TAG, "[Current]:" + state.name());
        }
        switch (localEngineMessage)
        {
          case MSG_NEW:
            if (state == EngineState.STATE_IDLE)
            {
              engine = new AIEngine();
              // createEngine returns 0 on success. Any other value leaves the state IDLE, so a
              // later MSG_NEW can try again; the value goes to onInit either way.
              int ret = createEngine(config, engine);
              if (ret == 0) {
                state = EngineState.STATE_NEWED;
              }
              Message.obtain(callbackHandler, ListenerMessage.MSG_INIT.getValue(), Integer.valueOf(ret)).sendToTarget();
            }
            else
            {
              logInvalidState(localEngineMessage);
            }
            break;
          // params is read when this message is handled, not when start4 was called, so a later
          // start4 replaces the request that an earlier queued start will use.
          case MSG_START:
            if (state == EngineState.STATE_NEWED)
            {
              // When the request is finished, the engine starts at once and no recorder is
              // created. Otherwise the engine starts only on MSG_RECORD_START, after the recorder
              // reports that it has started. A disabled request (text, no audio) has no recorder.
              if (params.isEnabled())
              {
                state = EngineState.STATE_RUNNING;
                if (params.isFinished()) {
                  startEngine(params, engine);
                } else {
                  // The recorder's onStart later posts MSG_RECORD_START, which starts the engine;
                  // until then RUNNING has no record id.
                  recorder = createRecorder();
                }
              }
              else
              {
                // Without audio the engine is started and stopped immediately, so results arrive
                // while the state is STOPPED.
                startEngine(params, engine);
                stopEngine(engine);
                state = EngineState.STATE_STOPPED;
              }
            }
            else if ((state == EngineState.STATE_STOPPED) && (!params.isEnabled()))
            {
              // If the engine has not returned its result yet, this start is kept and replayed by
              // flushPendingMessages once the session is back in NEWED.
              pendingMessages.add(Message.obtain(paramAnonymousMessage));
            }
            else
            {
              logInvalidState(localEngineMessage);
            }
            break;
          case MSG_CANCEL:
            // Cancel works in NEWED too, so it can always be sent; in IDLE or ERROR it is only
            // logged.
            if ((state == EngineState.STATE_RUNNING) || (state == EngineState.STATE_STOPPED) || (state == EngineState.STATE_NEWED))
            {
              // Cleanup order: the engine first, then the ids are forgotten so its late callbacks
              // are dropped, then the timer, the recorder, and last the queued data messages,
              // which may still hold events of this session.
              cancelEngine(engine);
              forgetRecordIds();
              cancelNoSpeechTimer();
              stopRecorder();
              clearMessages();
              state = EngineState.STATE_NEWED;
              // A start parked before the cancel is cancelled with it.
              pendingMessages.clear();
            }
            else
            {
              logInvalidState(localEngineMessage);
            }
            break;
          // In IDLE an error is forwarded without cleanup; this covers errors posted by
          // createEngine during MSG_NEW, such as the VAD resource failure. In NEWED the error is
          // logged and dropped by the break, so the listener is not told.
          case MSG_ERROR:
            if (state != EngineState.STATE_IDLE)
            {
              if ((state != EngineState.STATE_RUNNING) && (state != EngineState.STATE_STOPPED))
              {
                logInvalidState(localEngineMessage);
                break;
              }
              cancelEngine(engine);
              forgetRecordIds();
              cancelNoSpeechTimer();
              stopRecorder();
              clearMessages();
              state = EngineState.STATE_NEWED;
              // After the reset a start parked while STOPPED is replayed ahead of anything else in
              // the queue.
              flushPendingMessages();
            }
            Message.obtain(callbackHandler, ListenerMessage.MSG_ERROR.getValue(), paramAnonymousMessage.obj).sendToTarget();
            break;
          case MSG_STOP:
            if (state == EngineState.STATE_RUNNING)
            {
              stopRecorder();
              // If the request is not finished, the engine is stopped later, when the recorder's
              // onStop posts MSG_RECORDER_STOPPED and moves RUNNING to STOPPED.
              if (params.isFinished())
              {
                state = EngineState.STATE_STOPPED;
                stopEngine(engine);
              }
            }
            else
            {
              logInvalidState(localEngineMessage);
            }
            break;
          case MSG_RELEASE:
            if (state != EngineState.STATE_IDLE)
            {
              if (state == EngineState.STATE_RUNNING) {
                stopRecorder();
              }
              cancelNoSpeechTimer();
              destroyEngine(engine);
              state = EngineState.STATE_IDLE;
              // Only the private looper made in init is quit; the shared SDK looper keeps running.
              if (config.isExtraFlag()) {
                getLooper().quit();
              }
            }
            else
            {
              logInvalidState(localEngineMessage);
            }
            break;
          case MSG_RECORD_START:
            // STOPPED is accepted too, because the recorder can report its start after stop has
            // already been handled.
            if ((state == EngineState.STATE_RUNNING) || (state == EngineState.STATE_STOPPED))
            {
              startEngine(params, engine);
              // The no-speech timer runs only for device requests; it is cancelled when VAD
              // reports speech start or when the recorder is released.
              if (params.isDeviceEnabled()) {
                startNoSpeechTimer();
              }
              Message.obtain(callbackHandler, ListenerMessage.MSG_READY_FOR_SPEECH.getValue()).sendToTarget();
            }
            else
            {
              logInvalidState(localEngineMessage);
            }
            break;
          case MSG_RECORD_RECEIVE_DATA:
            // Data from feed() and from the recorder both arrive here and are fed only while
            // RUNNING; after stop it is logged and dropped.
            if (state == EngineState.STATE_RUNNING)
            {
              feedEngine(engine, (byte[]) paramAnonymousMessage.obj);
              Message.obtain(callbackHandler, ListenerMessage.MSG_BUFFER_RECEIVED.getValue(), paramAnonymousMessage.obj).sendToTarget();
            }
            else
            {
              logInvalidState(localEngineMessage);
            }
            break;
          case MSG_RECORDER_STOPPED:
            if (state == EngineState.STATE_RUNNING)
            {
              state = EngineState.STATE_STOPPED;
              stopEngine(engine);
            }
            else
            {
              logInvalidState(localEngineMessage);
            }
            break;
          case MSG_RECORDER_RELEASED:
            // This message has flag -1, so a release notice still queued when clearMessages runs
            // is removed and onRecordReleased is not called for it.
            cancelNoSpeechTimer();
            Message.obtain(callbackHandler, ListenerMessage.MSG_RECORED_RELEASED.getValue()).sendToTarget();
            break;
          // Three speech-start events share one path: the no-speech timeout is cancelled and
          // onBeginningOfSpeech fires.
          case MSG_WAKEUP_VAD_START:
          case MSG_WAKEUP_REC_VAD_START:
          case MSG_VAD_START:
            if (state == EngineState.STATE_RUNNING)
            {
              cancelNoSpeechTimer();
              Message.obtain(callbackHandler, ListenerMessage.MSG_BEGINNING_OF_SPEECH.getValue()).sendToTarget();
            }
            else
            {
              logInvalidState(localEngineMessage);
            }
            break;
          case MSG_VAD_END:
            if (state == EngineState.STATE_RUNNING)
            {
              // With stopOnVad the recorder is stopped here; its onStop then posts
              // MSG_RECORDER_STOPPED, which stops the engine.
              if (params.isStopOnVad()) {
                stopRecorder();
              }
              Message.obtain(callbackHandler, ListenerMessage.MSG_END_OF_SPEECH.getValue()).sendToTarget();
            }
            else
            {
              logInvalidState(localEngineMessage);
            }
            break;
          case MSG_WAKEUP_VAD_END:
          case MSG_WAKEUP_REC_VAD_END:
            if (state == EngineState.STATE_RUNNING)
            {
              // A null obj counts as true. onWakeup(5) sends true (5 > 3); onWakeup(2) sends
              // false, so only onEndOfSpeech fires.
              boolean speechEnded = paramAnonymousMessage.obj != null ? ((Boolean) paramAnonymousMessage.obj).booleanValue() : true;
              // Unlike MSG_VAD_END, this resets the whole session to NEWED by cancelling the
              // engine rather than stopping it, and it replays no pending start.
              if (speechEnded && params.isStopOnVad())
              {
                cancelEngine(engine);
                forgetRecordIds();
                stopRecorder();
                clearMessages();
                state = EngineState.STATE_NEWED;
              }
              Message.obtain(callbackHandler, ListenerMessage.MSG_END_OF_SPEECH.getValue()).sendToTarget();
            }
            else
            {
              logInvalidState(localEngineMessage);
            }
            break;
          case MSG_VOLUME_CHANGED:
            if (state == EngineState.STATE_RUNNING)
            {
              Message.obtain(callbackHandler, ListenerMessage.MSG_RMS_CHANGED.getValue(), paramAnonymousMessage.obj).sendToTarget();
            }
            else
            {
              logInvalidState(localEngineMessage);
            }
            break;
          case MSG_AIENGINE_RESULT:
            if ((state == EngineState.STATE_RUNNING) || (state == EngineState.STATE_STOPPED))
            {
              AIResult localAIResult = (AIResult) paramAnonymousMessage.obj;
              // Partial results leave the state as it is; only the last result ends the session.
              if (localAIResult.isLast())
              {
                // In STOPPED the engine was already stopped by MSG_STOP or MSG_RECORDER_STOPPED,
                // so it is stopped again only from RUNNING.
                if (state == EngineState.STATE_RUNNING) {
                  stopEngine(engine);
                }
                stopRecorder();
                clearMessages();
                state = EngineState.STATE_NEWED;
                flushPendingMessages();
              }
              // Handed on after the cleanup, which would remove what the app feeds from it.
              Message.obtain(callbackHandler, ListenerMessage.MSG_RESULTS.getValue(), localAIResult).sendToTarget();
            }
            else
            {
              logInvalidState(localEngineMessage);
            }
            break;
          case MSG_WAKEUP_RESULT:
            // Wakeup partial results are forwarded without any change of state.
            if ((state == EngineState.STATE_RUNNING) || (state == EngineState.STATE_STOPPED))
            {
              AIResult localAIResult = (AIResult) paramAnonymousMessage.obj;
              Message.obtain(callbackHandler, ListenerMessage.MSG_RESULTS.getValue(), localAIResult).sendToTarget();
            }
            else
            {
              logInvalidState(localEngineMessage);
            }
            break;
          case MSG_WAKEUP_REC_RESULT:
            if ((state == EngineState.STATE_RUNNING) || (state == EngineState.STATE_STOPPED))
            {
              // The final wakeup-plus-ASR result cancels the engine and forgets its ids before the
              // result is forwarded, so no later callback of this session is routed.
              engine.cancel();
              forgetRecordIds();
              AIResult localAIResult = (AIResult) paramAnonymousMessage.obj;
              Message.obtain(callbackHandler, ListenerMessage.MSG_RESULTS.getValue(), localAIResult).sendToTarget();
              stopRecorder();
              clearMessages();
              state = EngineState.STATE_NEWED;
            }
            else
            {
              logInvalidState(localEngineMessage);
            }
            break;
          default:
            break;
        }
        if (isLoggable(localEngineMessage)) {
          FileLogger.debug(LOG_TAG, "[Next]:\t" + state.name());
        }
      }
    };
    boolean unitTesting = Util.isUnitTesting();
    // Listener callbacks normally run on the app's main thread; under unit tests a private handler
    // thread is used instead.
    Looper callbackLooper = this.context.getMainLooper();
    if (unitTesting)
    {
      HandlerThread handlerThread = new HandlerThread("handlerThread-SpeechEngine");
      handlerThread.start();
      callbackLooper = handlerThread.getLooper();
    }
    this.callbackHandler = new Handler(callbackLooper)
    {
      @Override
      public final void handleMessage(Message paramAnonymousMessage)
      {
        super.handleMessage(paramAnonymousMessage);
        ListenerMessage localListenerMessage = ListenerMessage.fromValue(paramAnonymousMessage.what);
        // Each case unboxes obj to the type its sender put in: Integer for init, byte[] for
        // buffers, AIError, AIResult or Float.
        switch (localListenerMessage)
        {
          case MSG_INIT:
            listener.onInit(((Integer) paramAnonymousMessage.obj).intValue());
            return;
          case MSG_BEGINNING_OF_SPEECH:
            listener.onBeginningOfSpeech();
            return;
          case MSG_BUFFER_RECEIVED:
            listener.onBufferReceived((byte[]) paramAnonymousMessage.obj);
            return;
          case MSG_END_OF_SPEECH:
            listener.onEndOfSpeech();
            return;
          case MSG_RECORED_RELEASED:
            listener.onRecordReleased();
            return;
          case MSG_ERROR:
            listener.onError((AIError) paramAnonymousMessage.obj);
            return;
          case MSG_READY_FOR_SPEECH:
            listener.onReadyForSpeech();
            return;
          case MSG_RESULTS:
            listener.onResults((AIResult) paramAnonymousMessage.obj);
            return;
          case MSG_RMS_CHANGED:
            listener.onRmsChanged(((Float) paramAnonymousMessage.obj).floatValue());
            break;
          default:
            break;
        }
      }
    };
    // Engine creation runs on the engine thread; the result reaches the listener through onInit.
    Message.obtain(this.engineHandler, EngineMessage.MSG_NEW.getCode()).sendToTarget();
  }
  
  /**
   * Stores the request, then posts MSG_START; without init, engineHandler is null and the call is
   * only logged.
   */
  public final void start4(SpeechRequest paramSpeechRequest)
  {
    this.params = paramSpeechRequest;
    if (this.engineHandler != null)
    {
      Message.obtain(this.engineHandler, EngineMessage.MSG_START.getCode()).sendToTarget();
      return;
    }
    FileLogger.error(LOG_TAG, "must init engine before call start!");
  }
  
  /** The name that the grammar and dialog resource engines give init. */
  public final void initEngine(SpeechListener paramSpeechListener, EngineConfig paramEngineConfig)
  {
    // Same steps as init: both handlers are built and MSG_NEW is queued.
    init(paramSpeechListener, paramEngineConfig);
  }

  /**
   * Takes effect for events that callbackHandler handles after this call, since the handler reads
   * the field each time.
   */
  public final void setListener(SpeechListener paramSpeechListener)
  {
    this.listener = paramSpeechListener;
  }
  
  public final void stop()
  {
    if (this.engineHandler != null)
    {
      Message.obtain(this.engineHandler, EngineMessage.MSG_STOP.getCode()).sendToTarget();
      return;
    }
    FileLogger.error(LOG_TAG, "must init engine before call stop!");
  }
  
  public final void cancel()
  {
    if (this.engineHandler != null)
    {
      Message.obtain(this.engineHandler, EngineMessage.MSG_CANCEL.getCode()).sendToTarget();
      return;
    }
    FileLogger.error(LOG_TAG, "must init engine before call cancel!");
  }
  
  public final void release()
  {
    if (this.engineHandler != null)
    {
      Message.obtain(this.engineHandler, EngineMessage.MSG_RELEASE.getCode()).sendToTarget();
      return;
    }
    FileLogger.error(LOG_TAG, "must init engine before call release!");
  }
  
  /**
   * Goes through the same message as recorder audio, so app-fed bytes are used only while RUNNING
   * and are dropped by clearMessages on a reset.
   */
  public final void feed(byte[] paramArrayOfByte)
  {
    if (this.engineHandler != null)
    {
      Message.obtain(this.engineHandler, EngineMessage.MSG_RECORD_RECEIVE_DATA.getCode(), paramArrayOfByte).sendToTarget();
      return;
    }
    FileLogger.error(LOG_TAG, "must init engine before call feed!");
  }
  
  /**
   * Reads from the current engine object, which exists only once MSG_NEW has been handled.
   */
  public final String getEngineInfo(int paramInt)
  {
    return this.engine.readOption();
  }
  
  /**
   * Unlike feed, this calls the engine directly on the caller's thread, bypassing the state
   * machine; null or empty text is ignored.
   */
  public final void feedText(String paramString)
  {
    if ((this.engine != null) && (!TextUtils.isEmpty(paramString))) {
      this.engine.feedText(paramString.getBytes());
    }
  }
  
  @Override
  public final void onStart()
  {
    // Recorder callbacks arrive on the recorder's thread, so each one only posts to engineHandler.
    Message.obtain(this.engineHandler, EngineMessage.MSG_RECORD_START.getCode()).sendToTarget();
  }
  
  @Override
  public final void onAudioData(byte[] paramArrayOfByte, int paramInt)
  {
    // Copies the first paramInt bytes so the message owns its data, apart from later writes to the
    // caller's array.
    byte[] buffer = new byte[paramInt];
    System.arraycopy(paramArrayOfByte, 0, buffer, 0, paramInt);
    Message.obtain(this.engineHandler, EngineMessage.MSG_RECORD_RECEIVE_DATA.getCode(), buffer).sendToTarget();
  }
  
  @Override
  public final void onStop()
  {
    Message.obtain(this.engineHandler, EngineMessage.MSG_RECORDER_STOPPED.getCode()).sendToTarget();
  }
  
  @Override
  public final void onComplete()
  {
    // wakes up stopRecorder(), which waits for the recorder to be released
    synchronized (this.engineHandler)
    {
      // Set under the same monitor that stopRecorder waits on, so a release that happens before
      // the wait begins is not missed.
      this.recorderReleased = true;
      this.engineHandler.notifyAll();
    }
    // The listener is told through MSG_RECORDER_RELEASED, unless clearMessages removes it first.
    Message.obtain(this.engineHandler, EngineMessage.MSG_RECORDER_RELEASED.getCode()).sendToTarget();
  }
  
  @Override
  public final void onError(AIError paramAIError)
  {
    Message.obtain(this.engineHandler, EngineMessage.MSG_ERROR.getCode(), paramAIError).sendToTarget();
  }
  
  @Override
  public final void onSpeechStart()
  {
    Message.obtain(this.engineHandler, EngineMessage.MSG_VAD_START.getCode()).sendToTarget();
  }
  
  @Override
  public final void onSpeechEnd()
  {
    Message.obtain(this.engineHandler, EngineMessage.MSG_VAD_END.getCode()).sendToTarget();
  }
  
  @Override
  public final void onVolumeChange(float paramFloat)
  {
    Message.obtain(this.engineHandler, EngineMessage.MSG_VOLUME_CHANGED.getCode(), Float.valueOf(paramFloat)).sendToTarget();
  }
  
  @Override
  public final void onVadEnd()
  {
    // onVadEnd posts MSG_WAKEUP_VAD_START, which the engine thread handles as beginning of speech.
    Message.obtain(this.engineHandler, EngineMessage.MSG_WAKEUP_VAD_START.getCode()).sendToTarget();
  }
  
  @Override
  public final void onWakeup(int paramInt)
  {
    // The Boolean is paramInt > 3; it decides in MSG_WAKEUP_VAD_END whether a stopOnVad request
    // resets the session.
    Message.obtain(this.engineHandler, EngineMessage.MSG_WAKEUP_VAD_END.getCode(), Boolean.valueOf(paramInt > 3)).sendToTarget();
  }
  
  @Override
  public final void onPartialResult(AIResult paramAIResult)
  {
    Message.obtain(this.engineHandler, EngineMessage.MSG_WAKEUP_RESULT.getCode(), paramAIResult).sendToTarget();
  }
  
  @Override
  public final void onVadBegin()
  {
    Message.obtain(this.engineHandler, EngineMessage.MSG_WAKEUP_REC_VAD_START.getCode()).sendToTarget();
  }
  
  @Override
  public final void onWakeup2(int paramInt)
  {
    // Values above 4 send true and 4 sends false; smaller values send nothing, so onWakeup2(3) has
    // no effect.
    if (paramInt > 4)
    {
      Message.obtain(this.engineHandler, EngineMessage.MSG_WAKEUP_REC_VAD_END.getCode(), Boolean.valueOf(true)).sendToTarget();
      return;
    }
    if (paramInt == 4) {
      Message.obtain(this.engineHandler, EngineMessage.MSG_WAKEUP_REC_VAD_END.getCode(), Boolean.valueOf(false)).sendToTarget();
    }
  }
  
  @Override
  public final void onFinalResult(AIResult paramAIResult)
  {
    Message.obtain(this.engineHandler, EngineMessage.MSG_WAKEUP_REC_RESULT.getCode(), paramAIResult).sendToTarget();
  }
  
  /**
   * Runs on the engine thread during MSG_NEW, before AIEngine.create. It resolves a serial number
   * from storage or by registration and writes it into the config, which createEngine serialises
   * next.
   */
  private boolean registerDevice(final EngineConfig paramEngineConfig, AIEngine paramAIEngine)
  {
    String module = getEngineInfo(2);
    FileLogger.info(LOG_TAG, "module:" + module);
    // Only a module string that contains provision triggers copying the provision file; a copy
    // result of 1 deletes the stored serial, so the lookup below finds none and registers again.
    if ((!TextUtils.isEmpty(module)) && (module.contains("provision")))
    {
      int ret = paramEngineConfig.getProvisionFile().copyProvision(this.context);
      if (ret == -1)
      {
        Message.obtain(this.engineHandler, EngineMessage.MSG_ERROR.getCode(),
            new AIError(70913,
            "\u8bc1\u4e66\u6587\u4ef6\u51c6\u5907\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5provision.file\u6587\u4ef6\u662f\u5426\u5b58\u653e\u5728assets\u76ee\u5f55\u4e0b"))
            .sendToTarget();
        return false;
      }
      if (ret == 1) {
        DeviceRegistrar.deleteSerial(this.context);
      }
    }
    String serialNumber = DeviceRegistrar.readSerial(this.context);
    if (TextUtils.isEmpty(serialNumber))
    {
      final String deviceId = Util.getDid(this.context);
      FileLogger.info(LOG_TAG, "deviceId = " + deviceId);
      int allowNoSerialNumber = -1;
      // The native option call takes the file path in this 2048-byte buffer and writes the
      // provision JSON back into it; trim removes the trailing zero bytes.
      byte[] buffer = new byte[2048];
      String provisionPath = paramEngineConfig.getProvisionFile().getPath(this.context);
      if (new File(provisionPath).exists())
      {
        byte[] pathBytes = provisionPath.getBytes();
        System.arraycopy(pathBytes, 0, buffer, 0, pathBytes.length);
        // option 8 reads the provision file into the buffer as JSON
        AIEngine.aiengine_opt(paramAIEngine.getHandle(), 8, buffer, buffer.length);
        String provisionJson = new String(buffer).trim();
        try
        {
          // A missing key, unreadable JSON or a missing file leaves -1, which takes the background
          // registration path.
          allowNoSerialNumber = new JSONObject(provisionJson).optInt("allowNoSerialNumber", -1);
        }
        catch (JSONException localJSONException)
        {
          localJSONException.printStackTrace();
        }
      }
      // With 0 the registration runs synchronously on the engine thread and its serial is used
      // now; any other value registers on a separate thread and the serial stays empty for this
      // creation.
      if (allowNoSerialNumber == 0)
      {
        serialNumber = DeviceRegistrar.register(this.context, paramEngineConfig.getAppKey(), paramEngineConfig.getSecretKey(), deviceId, Util.getDid(this.context));
        FileLogger.info(LOG_TAG, "serial Number = " + serialNumber);
      }
      else
      {
        new Thread(new Runnable()
        {
          @Override
          public final void run()
          {
            DeviceRegistrar.register(SpeechEngine2.this.context, paramEngineConfig.getAppKey(), paramEngineConfig.getSecretKey(), deviceId, Util.getDid(SpeechEngine2.this.context));
            FileLogger.info(LOG_TAG, "register thread terminated.");
          }
        }).start();
      }
    }
    if (!TextUtils.isEmpty(serialNumber))
    {
      paramEngineConfig.setSerialNumber(serialNumber);
      // A wakeup-plus-ASR config wraps a second EngineConfig, which needs the same serial number
      // written into it.
      if (paramEngineConfig.getNativeConfig() instanceof WakeupRecAudioConfig)
      {
        WakeupRecAudioConfig wrapper = (WakeupRecAudioConfig) paramEngineConfig.getNativeConfig();
        EngineConfig wrappedConfig = wrapper.getAsrConfig();
        wrappedConfig.setSerialNumber(serialNumber);
        wrapper.setAsrConfig(wrappedConfig);
      }
    }
    return true;
  }
  
  /** Frequent audio and volume messages are not logged. */
  private static boolean isLoggable(EngineMessage paramEngineMessage)
  {
    // Used both before and after a transition, so the state trace skips these two message types.
    return (paramEngineMessage != EngineMessage.MSG_RECORD_RECEIVE_DATA) && (paramEngineMessage != EngineMessage.MSG_VOLUME_CHANGED);
  }
  
  /**
   * Returns 0 only when a config is given, its VAD resource (if enabled) is prepared, and the
   * native create yields a non-zero handle; otherwise -1. A VAD failure also posts MSG_ERROR,
   * which is forwarded while the state is still IDLE.
   */
  private int createEngine(EngineConfig paramEngineConfig, AIEngine paramAIEngine)
  {
    if (paramEngineConfig != null)
    {
      // The keywords and the lua script are copied into the resource directory.
      paramEngineConfig.prepare();
      if ((paramEngineConfig.isVadEnabled()) && (paramEngineConfig.getVadEngine().prepare(this.context) == -1))
      {
        Message.obtain(this.engineHandler, EngineMessage.MSG_ERROR.getCode(),
            new AIError(70912,
            "VAD\u8d44\u6e90\u51c6\u5907\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u662f\u5426\u5b58\u653e\u5728assets\u76ee\u5f55\u4e0b"))
            .sendToTarget();
        return -1;
      }
      // The device serial must be settled before the config is turned into JSON on the next line.
      registerDevice(paramEngineConfig, paramAIEngine);
      String configJson = paramEngineConfig.toString();
      FileLogger.info(LOG_TAG, "config" + configJson);
      long handle = paramAIEngine.create(configJson, this.context);
      FileLogger.debug(LOG_TAG, "AIEngine create return " + handle + ".");
      if (handle != 0L) {
        return 0;
      }
    }
    return -1;
  }
  
  private void logInvalidState(EngineMessage paramEngineMessage)
  {
    FileLogger.warn(LOG_TAG, "Invalid State\uff1a" + this.state.name() + " when MSG: " + paramEngineMessage.name());
  }
  
  private void startEngine(SpeechRequest paramSpeechRequest, AIEngine paramAIEngine)
  {
    // A device id of native skips the network-quality audio type for cloud requests.
    boolean isNative = paramSpeechRequest.getDeviceId().equals("native");
    if (paramSpeechRequest.getAppId().equals("")) {
      paramSpeechRequest.setUserId(Util.getDid(this.context));
    }
    if ((!isNative) && (paramSpeechRequest.isCloudEnabled())) {
      paramSpeechRequest.setAudioType(Util.getNetworkQuality(this.context));
    }
    String requestJson = paramSpeechRequest.toString();
    FileLogger.info(LOG_TAG, "SpeechParams:\t" + requestJson);
    // The lock is held across start and put, so a callback for the new id that arrives on the
    // native thread waits until the id is mapped instead of being dropped as unknown.
    synchronized (this.recordIdToType)
    {
      String recordId = paramAIEngine.start(requestJson, this);
      if (recordId == null)
      {
        // On a null record id an error is posted and the state stays as it is; the MSG_ERROR
        // handler then resets it to NEWED.
        Message.obtain(this.engineHandler, EngineMessage.MSG_ERROR.getCode(), new AIError(70902, "\u65e0\u6cd5\u542f\u52a8\u8bed\u97f3\u5f15\u64ce!")).sendToTarget();
        return;
      }
      // The params name stored here is the query type that run() compares against the wakeup type
      // names.
      this.recordIdToType.put(recordId, paramSpeechRequest.getParamsName());
    }
  }
  
  /**
   * A recording request is replayed by SimulatedRecorder; otherwise a live recorder is built from
   * the request's sample rate, channel count and sample bits.
   */
  private AudioSource createRecorder()
  {
    AudioSource audioSource;
    if (this.params.isRecording()) {
      audioSource = SimulatedRecorder.create(this.params);
    } else {
      audioSource = RecorderBuilder.create(this.params.getSampleRate(), this.params.getChannelCount(), this.params.getSampleBits());
    }
    // The listener is set before start so the first onStart and audio callbacks reach this object.
    audioSource.setListener(this);
    audioSource.start();
    return audioSource;
  }
  
  private static void stopEngine(AIEngine paramAIEngine)
  {
    if (paramAIEngine != null) {
      paramAIEngine.stop();
    }
  }
  
  private static void cancelEngine(AIEngine paramAIEngine)
  {
    if (paramAIEngine != null) {
      paramAIEngine.cancel();
    }
  }
  
  /** Stops a running recorder and waits up to 4.5s for its release notification. */
  private void stopRecorder()
  {
    if ((this.recorder != null) && (this.recorder.isRunning()))
    {
      FileLogger.debug(LOG_TAG, "detect recording , stop recorder!");
      // Cleared before stop() so only a release caused by this stop can end the wait below.
      this.recorderReleased = false;
      this.recorder.stop();
      // Nulled at once so later calls see no recorder and do not stop or wait again.
      this.recorder = null;
      synchronized (this.engineHandler)
      {
        long startTime = System.currentTimeMillis();
        try
        {
          // wait releases the monitor, letting onComplete take it, set the flag and notify; if the
          // flag is already set there is no wait.
          if (!this.recorderReleased)
              this.engineHandler.wait(4500L);
        }
        catch (InterruptedException localInterruptedException)
        {
          localInterruptedException.printStackTrace();
        }
        // Only a wait of at least 4500 ms is logged as a timeout; an earlier wake-up continues
        // silently.
        if (System.currentTimeMillis() - startTime >= 4500L) {
          FileLogger.warn(LOG_TAG, "wait recorder release timeout !");
        }
      }
    }
  }
  
  /** 把待处理的请求交给handler */
  protected final void flushPendingMessages()
  {
    Stack<Message> stack = new Stack<Message>();
    while (!this.pendingMessages.isEmpty()) {
      stack.push(this.pendingMessages.remove());
    }
    while (!stack.isEmpty()) {
      this.engineHandler.sendMessageAtFrontOfQueue(stack.pop());
    }
  }
  
  /**
   * Removes only messages with engine flag -1 (data, VAD, recorder, result and error events), so
   * control messages such as START or STOP queued by the app survive a reset.
   */
  private void clearMessages()
  {
    for (EngineMessage engineMessage : EngineMessage.values())
    {
      if ((engineMessage.getEngineFlag() == -1) && (this.engineHandler.hasMessages(engineMessage.getCode())))
      {
        this.engineHandler.removeMessages(engineMessage.getCode());
        FileLogger.info(LOG_TAG, "clear message: " + engineMessage.name());
      }
    }
  }
  
  /**
   * Forgets the session's record ids, under the lock that run() reads them with, so the session's
   * late callbacks are dropped.
   */
  private void forgetRecordIds()
  {
    synchronized (this.recordIdToType)
    {
      this.recordIdToType.clear();
    }
  }
  
  /**
   * Cancelling a task that has already run or was never scheduled has no effect, so this is safe
   * to call on every reset path.
   */
  private void cancelNoSpeechTimer()
  {
    if (this.noSpeechTask != null) {
      this.noSpeechTask.cancel();
    }
  }
  
  private static void destroyEngine(AIEngine paramAIEngine)
  {
    if (paramAIEngine != null) {
      paramAIEngine.delete();
    }
  }
  
  /**
   * A new task is created even when the interval is 0 or below, but it is scheduled only for a
   * positive interval, in milliseconds per Timer.schedule.
   */
  private void startNoSpeechTimer()
  {
    if (this.noSpeechTask != null) {
      this.noSpeechTask.cancel();
    }
    this.noSpeechTask = new NoSpeechTask();
    try
    {
      if (this.params.getInterval() > 0) {
        AITimer.getInstance().schedule(this.noSpeechTask, this.params.getInterval());
      }
    }
    catch (IllegalStateException localIllegalStateException)
    {
      // Timer.schedule throws IllegalStateException when the timer or task has been cancelled; it
      // is logged and no timeout will fire.
      localIllegalStateException.printStackTrace();
    }
  }
  
  /**
   * With a null engine the bytes are dropped silently.
   */
  private static void feedEngine(AIEngine paramAIEngine, byte[] paramArrayOfByte)
  {
    if (paramAIEngine != null) {
      paramAIEngine.feed(paramArrayOfByte);
    }
  }
}
