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
import com.quavador.DnnWakeupProcessor;
import com.quavador.ErrorChecker;
import com.quavador.LocalWakeupAsrProcessor;
import com.quavador.LocalWakeupProcessor;
import com.quavador.ProvisionHelper;
import com.quavador.SpeechCore;
import com.quavador.common.AIConstant;
import com.quavador.common.AITimer;
import com.quavador.common.FileLogger;
import com.quavador.common.Initializer;
import com.quavador.common.JSONResultParser;
import com.quavador.common.SdkThread;
import com.quavador.common.Util;
import com.quavador.audio.AudioRecorder;
import com.quavador.audio.RecordCallback;
import com.quavador.audio.Recorder;
import com.quavador.audio.SimulatedRecorder;
import com.quavador.vad.VadHelper;
import com.quavador.vad.VadListener;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Stack;
import java.util.TimerTask;

/**
 * A state machine driven by EngineMessage on one looper thread, so the state field and the
 * handler-side fields are only touched there. Listener callbacks are posted through
 * callbackHandler, to the main looper outside unit tests.
 */
public class SpeechEngine2 implements AIEngine.aiengine_callback, RecordCallback,
		VadListener, LocalWakeupAsrProcessor.Callback, LocalWakeupProcessor.Callback {

	final static String TAG = SpeechEngine2.class.getSimpleName();

	/**
	 * {@link EngineMessage} define all the internal events used to drive state machine.
	 * The internal state machine define by {@link EngineState}
	 *
	 */
	public enum EngineMessage {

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

		MSG_RECORDER_START(14, -1),

		MSG_RECORDER_RECEIVE_DATA(15, -1),

		MSG_WAKEUP_RESULT(16, -1),

		MSG_WAKEUP_VAD_START(17, -1),

		MSG_WAKEUP_VAD_END(18, -1),

		MSG_WAKEUP_REC_VAD_START(19, -1),

		MSG_WAKEUP_REC_VAD_END(20, -1),

		MSG_WAKEUP_REC_RESULT(21, -1),

		MSG_SET_NETWORK(22, -1);

		private int code;

		/**
		 * Group 1 marks the client commands. Group -1 marks the recorder, VAD, engine and error
		 * events that clearMessages drops when a session ends, so commands the client already
		 * queued survive the reset.
		 */
		private int group;

		EngineMessage(int code, int group) {
			this.code = code;
			this.group = group;
		}

		public final int getCode() {
			return code;
		}

		/**
		 * Returns null for an unknown code. Both handlers switch on the result, so every code
		 * posted to them must come from these enums.
		 */
		public static EngineMessage fromCode(int code) {
			for (EngineMessage msg : values()) {
				if (code == msg.code) {
					return msg;
				}
			}
			return null;
		}

		public final int getGroup() {
			return group;
		}
	}

	/**
	 * 录音回调关联的消息
	 *
	 */
	public enum CallbackMessage {

		MSG_INIT(1),

		MSG_BEGINNING_OF_SPEECH(2),

		MSG_END_OF_SPEECH(3),

		MSG_BUFFER_RECEIVED(4),

		MSG_RECORED_RELEASED(5),

		MSG_ERROR(6),

		MSG_READY_FOR_SPEECH(7),

		MSG_RESULTS(8),

		MSG_RMS_CHANGED(9),

		MSG_RECORED_STOPPED(10);

		private int code;

		CallbackMessage(int code) {
			this.code = code;
		}

		public final int getCode() {
			return code;
		}

		public static CallbackMessage fromCode(int code) {
			for (CallbackMessage msg : values()) {
				if (code == msg.code) {
					return msg;
				}
			}
			return null;
		}

	}

	/**
	 * 引擎内部状态
	 *
	 */
	public enum EngineState {

		STATE_IDLE,
		STATE_NEWED,
		STATE_RUNNING,
		STATE_STOPPED,
		STATE_ERROR,

	}

	Handler handler;

	Looper looper;

	private Handler callbackHandler;

	private LocalWakeupAsrProcessor localAsrWakeupHandler;

	private DnnWakeupProcessor dnnWakeupHandler;

	private LocalWakeupProcessor localWakeupParamsHandler;

	EngineParams params;

	SpeechCore config;
	AIEngine engine;
	SpeechListener listener;

	Context context;

	Queue<Message> pendingMessages = new LinkedList<Message>();

	EngineState state = EngineState.STATE_IDLE;

	/** 录音对象 */
	Recorder recorder;

	/** 每次start时会生成一个新的 sessionId */
	long sessionId;

	/** VAD helper */
	private VadHelper vadHelper;

	/** recordId与QueryType简单映射的关系缓存，回调时需要 */
	Map<String, String> recordIdTypes = new HashMap<String, String>();

	/** 无语音输入检测 */
	SpeechTimeoutTask speechTimeoutTask = null;

	/**
	 * 设置录音回调上下文，根据参数情况初始化引擎
	 *
	 * @param listener
	 * @param config
	 */
	public final void setListener(final SpeechListener listener, SpeechCore config) {
		this.listener = listener;
		this.config = config;
		this.context = config.getContext();

		if (this.context == null) {
			FileLogger.error("QuavaDor Error", "context equaling null is not allowed !!!!");
		}

		vadHelper = new VadHelper(this);
		new ErrorChecker();
		localWakeupParamsHandler = new LocalWakeupProcessor(this);
		dnnWakeupHandler = new DnnWakeupProcessor(this);
		localAsrWakeupHandler = new LocalWakeupAsrProcessor(this);

		if (this.config.hasOwnHandlerThread()) {
			HandlerThread ht = new HandlerThread(this.config.getName() + " msg handle th");
			ht.start();
			looper = ht.getLooper();
		} else {
			looper = SdkThread.getInstance().getLooper();
		}

		handler = new Handler(looper) {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				final EngineMessage message = EngineMessage.fromCode(msg.what);

				// The data and volume events come once per audio buffer, so they are kept out of
				// the debug log.
				if (message != EngineMessage.MSG_RECORDER_RECEIVE_DATA && message != EngineMessage.MSG_VOLUME_CHANGED) {
					FileLogger.debug(TAG, ">>>>>>Event: " + message.name());
					FileLogger.debug(TAG, "[Current]:" + state.name());
				}

				switch (message) {
				case MSG_NEW:
					if (state == EngineState.STATE_IDLE) {
						engine = new AIEngine();
						final int result = prepareEngine(config, engine);
						if (result == 0) {
							state = EngineState.STATE_NEWED;
						}
						sendCallbackMessage(CallbackMessage.MSG_INIT, result);
					} else {
						logInvalidState(message);
					}
					break;

				case MSG_START:

					// Cast before the state check because the STOPPED branch below needs to know
					// whether this start carries audio input.
					EngineParams startParams = (EngineParams) msg.obj;

					if (state == EngineState.STATE_NEWED) {
						params = startParams;
						if (params.hasAudioInput()) {
							state = EngineState.STATE_RUNNING;
							if (params.isFeedMode()) {
								applyParams(params, engine);
							} else {
								if (recorder == null) {
									recorder = createRecorder();
								}
								startRecorder();
							}
						} else {
							applyParams(params, engine);
							stopEngine(engine);
							state = EngineState.STATE_STOPPED;
						}
					} else if (state == EngineState.STATE_STOPPED && !startParams.hasAudioInput()) {
						/**
						 * 如果引擎未返回结果，此时再次识别，把该次识别消息缓存起来
						 */
						Message m = Message.obtain();
						// A copy is queued because the Looper recycles the dispatched Message
						// after handleMessage returns. flushPendingMessages replays it once a
						// final result or an error brings the engine back to STATE_NEWED.
						m.what = msg.what;
						m.obj = msg.obj;
						pendingMessages.add(m);
					} else {
						logInvalidState(message);
					}
					break;

				case MSG_CANCEL:
					if (state == EngineState.STATE_RUNNING || state == EngineState.STATE_STOPPED
							|| state == EngineState.STATE_NEWED) {
						cancelEngine(engine);
						recordIdTypes.clear();
						stopRecorder();
						clearMessages();
						state = EngineState.STATE_NEWED;
					} else {
						logInvalidState(message);
					}
					break;

				case MSG_ERROR:
					// In IDLE the error is still forwarded, which covers a failed prepareEngine.
					// In NEWED or ERROR it is only logged and does not reach the listener.
					if (state != EngineState.STATE_IDLE) {
						if (state != EngineState.STATE_RUNNING && state != EngineState.STATE_STOPPED) {
							logInvalidState(message);
							break;
						}
						cancelEngine(engine);
						recordIdTypes.clear();
						stopRecorder();
						// Dropping the recorder makes the next start create a fresh one.
						recorder = null;
						clearMessages();
						state = EngineState.STATE_NEWED;
						flushPendingMessages();
					}
					sendCallbackMessage(CallbackMessage.MSG_ERROR, msg.obj);
					break;

				case MSG_STOP:
					// In recorder mode the state stays RUNNING here. The later
					// MSG_RECORDER_STOPPED moves it to STOPPED and stops the engine. Feed mode has
					// no recorder callback, so it does both at once.
					if (state == EngineState.STATE_RUNNING) {
						stopRecorder();
						if (params.isFeedMode()) {
							state = EngineState.STATE_STOPPED;
							stopEngine(engine);
						}
					} else {
						logInvalidState(message);
					}
					break;

				case MSG_RELEASE:
					if (state != EngineState.STATE_IDLE) {
						if (state == EngineState.STATE_RUNNING) {
							stopRecorder();
						}
						if (recorder != null) {
							recorder.release();
						}
						if (speechTimeoutTask != null) {
							speechTimeoutTask.cancel();
						}
						if (engine != null) {
							engine.destroy();
						}
						state = EngineState.STATE_IDLE;

						// Only a thread this engine started is quit; the shared SdkThread looper
						// stays alive. With looper null, sendEngineMessage drops every later
						// message.
						if (config.hasOwnHandlerThread()) {
							getLooper().quit();
							looper = null;
						}

					} else {
						logInvalidState(message);
					}
					break;
				case MSG_SET_NETWORK:
					if (state != EngineState.STATE_IDLE) {
						String netJson = (String) msg.obj;
						if (engine != null && !TextUtils.isEmpty(netJson)) {
							engine.setNetwork(netJson.getBytes());
						}
					} else {
						logInvalidState(message);
					}
					break;

				case MSG_RECORDER_START:
					/** 判断session是否过期 */
					if (sessionId != (Long) msg.obj) {
						FileLogger.warn(TAG, "AudioRecord callback event: MSG_RECORD_START invalid " + "because session is expired.");
						break;
					}

					// In recorder mode the engine is started only here, once the recorder reports
					// it has begun, rather than in MSG_START.
					if (state == EngineState.STATE_RUNNING || state == EngineState.STATE_STOPPED) {
						applyParams(params, engine);
						if (params.isNoSpeechTimeoutEnabled()) {
							/** 无说话超时 */
							startSpeechTimeout();
						}
						sendCallbackMessage(CallbackMessage.MSG_READY_FOR_SPEECH, null);
					} else {
						logInvalidState(message);
					}
					break;

				case MSG_RECORDER_RECEIVE_DATA:
					FileLogger.verbose(TAG, "received buffer received <== ");
					Object[] arr = (Object[]) msg.obj;
					// Buffers from feed() carry session 0. They pass the check below only while no
					// recorder session has set sessionId to another value.
					long s = (Long) arr[0];
					byte[] buffer = (byte[]) arr[1];
					FileLogger.verbose(TAG, "received buffer received <== 1");
					if (sessionId != s) {
						FileLogger.warn(TAG, "AudioRecord callback event: MSG_RECORD_RECEIVE_DATA invalid "
								+ "because session is expired.");
						break;
					}
					FileLogger.verbose("TAG", "MSG_RECORDER_RECEIVED_DATA  state:" + state.name());
					if (state == EngineState.STATE_RUNNING) {
						FileLogger.verbose(TAG, "received buffer received <== 2");
						if (engine != null) {
							engine.feed(buffer);
						}

						FileLogger.verbose(TAG, "received buffer received <== 3");
						sendCallbackMessage(CallbackMessage.MSG_BUFFER_RECEIVED, buffer);
						FileLogger.verbose(TAG, "received buffer received <== 4");
					} else {
						logInvalidState(message);
					}
					FileLogger.verbose(TAG, "received buffer received end <==> ");
					break;

				case MSG_RECORDER_STOPPED:
					/** 判断session是否过期 */
					if (sessionId != (Long) msg.obj) {
						FileLogger.warn(TAG, "AudioRecord callback event: MSG_RECORD_STOPPED invalid "
								+ "because session is expired.");
						break;
					}
					if (speechTimeoutTask != null) {
						speechTimeoutTask.cancel();
					}

					/**
					 * 本地 唤醒和内置asr的唤醒录音继续
					 */
					if (state == EngineState.STATE_RUNNING
							&& !TextUtils.equals(params.getType(), "LocalWakeupParams")
							&& !TextUtils.equals(params.getType(), "LocalWakeupLocalASRParams")) {
						state = EngineState.STATE_STOPPED;
						stopEngine(engine);
					} else {
						logInvalidState(message);
					}

					break;

				case MSG_WAKEUP_VAD_START:
				case MSG_WAKEUP_REC_VAD_START:
				case MSG_VAD_START:
					if (state == EngineState.STATE_RUNNING) {
						// 无说话超时检测，检测到 vad_begin后说话超时就无效
						if (speechTimeoutTask != null) {
							speechTimeoutTask.cancel();
						}
						sendCallbackMessage(CallbackMessage.MSG_BEGINNING_OF_SPEECH, null);
					} else {
						logInvalidState(message);
					}
					break;

				case MSG_WAKEUP_VAD_END:
				case MSG_WAKEUP_REC_VAD_END:
					if (state == EngineState.STATE_RUNNING) {
						sendCallbackMessage(CallbackMessage.MSG_END_OF_SPEECH, null);
					} else {
						logInvalidState(message);
					}
					break;
				case MSG_VAD_END:
					if (state == EngineState.STATE_RUNNING) {
						// Without stopOnVadEnd the session keeps running after speech ends, and
						// only the callback is sent.
						if (params.isStopOnVadEnd()) {
							stopEngine(engine);
							stopRecorder();
							state = EngineState.STATE_STOPPED;
						}
						sendCallbackMessage(CallbackMessage.MSG_END_OF_SPEECH, null);
					} else {
						logInvalidState(message);
					}
					break;

				case MSG_VOLUME_CHANGED:
					if (state == EngineState.STATE_RUNNING) {
						sendCallbackMessage(CallbackMessage.MSG_RMS_CHANGED, msg.obj);
					} else {
						logInvalidState(message);
					}
					break;

				case MSG_AIENGINE_RESULT: {
					if (state != EngineState.STATE_RUNNING && state != EngineState.STATE_STOPPED) {
						logInvalidState(message);
						break;
					}
					AIResult result = (AIResult) msg.obj;
					sendCallbackMessage(CallbackMessage.MSG_RESULTS, result);
					// Only a RUNNING engine still needs stop; in STOPPED it was already stopped. A
					// result that is not last leaves the state STOPPED, so any flushed start is
					// queued again.
					if (result.isLast()) {
						if (state == EngineState.STATE_RUNNING) {
							stopEngine(engine);
						}
						stopRecorder();
						clearMessages();
						state = EngineState.STATE_NEWED;
					}

					flushPendingMessages();
					break;
				}

				case MSG_WAKEUP_RESULT:
					if (state != EngineState.STATE_RUNNING && state != EngineState.STATE_STOPPED) {
						logInvalidState(message);
						break;
					}

					AIResult wakeupResult = (AIResult) msg.obj;

					// Both plain wakeup types end the session on a wakeup result only when
					// stopOnVadEnd is set; otherwise listening continues. The local-ASR wakeup
					// ends only on its last result.
					boolean noscore = TextUtils.equals(params.getType(), "LocalWakeupParams")
							|| TextUtils.equals(params.getType(), "LocalWakeupDnnParams");
					noscore &= params.isStopOnVadEnd();

					boolean localAsr = TextUtils.equals(params.getType(),
							"LocalWakeupLocalASRParams");

					localAsr &= wakeupResult.isLast();

					if (noscore || localAsr) {
						stopRecorder();
						clearMessages();
						state = EngineState.STATE_NEWED;
					}

					sendCallbackMessage(CallbackMessage.MSG_RESULTS, wakeupResult);
					break;

				case MSG_WAKEUP_REC_RESULT: {
					if (state != EngineState.STATE_RUNNING && state != EngineState.STATE_STOPPED) {
						logInvalidState(message);
						break;
					}
					AIResult result = (AIResult) msg.obj;

					// This result always ends the session, but engine.stop is called only for the
					// last one.
					if (result.isLast()) {
						stopEngine(engine);
					}

					sendCallbackMessage(CallbackMessage.MSG_RESULTS, result);
					stopRecorder();
					clearMessages();
					state = EngineState.STATE_NEWED;

					break;
				}
				default:
					break;
				}
				if (message != EngineMessage.MSG_RECORDER_RECEIVE_DATA && message != EngineMessage.MSG_VOLUME_CHANGED) {
					FileLogger.debug(TAG, "[Next]:\t" + state.name());
				}
			}
		};

		// Under unit tests there is no main looper to serve callbacks, so they run on a dedicated
		// thread.
		final boolean unitTesting = Util.isUnitTesting();
		Looper mainLooper = context.getMainLooper();
		if (unitTesting) {
			mainLooper = getHandlerThreadLooper();
		}
		callbackHandler = new Handler(mainLooper) {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				CallbackMessage message = CallbackMessage.fromCode(msg.what);
				switch (message) {
				case MSG_INIT:
					SpeechEngine2.this.listener.onInit((int) msg.obj);
					break;
				case MSG_BEGINNING_OF_SPEECH:
					SpeechEngine2.this.listener.onBeginningOfSpeech();
					break;

				case MSG_BUFFER_RECEIVED:
					byte[] buffer = (byte[]) msg.obj;
					SpeechEngine2.this.listener.onBufferReceived(buffer);
					break;

				case MSG_END_OF_SPEECH:
					SpeechEngine2.this.listener.onEndOfSpeech();
					break;
				case MSG_RECORED_STOPPED:
					SpeechEngine2.this.listener.onRecorderStopped();
					break;
				case MSG_RECORED_RELEASED:
					break;
				case MSG_ERROR:
					SpeechEngine2.this.listener.onError((AIError) msg.obj);
					break;
				case MSG_READY_FOR_SPEECH:
					SpeechEngine2.this.listener.onReadyForSpeech();
					break;
				case MSG_RESULTS:
					SpeechEngine2.this.listener.onResults((AIResult) msg.obj);
					break;
				case MSG_RMS_CHANGED:
					SpeechEngine2.this.listener.onRmsChanged((float) msg.obj);
					break;
				default:
					break;
				}

			}
		};

		sendEngineMessage(EngineMessage.MSG_NEW, null);
	}

	/**
	 * Starts a new thread on each call, and the thread is never quit.
	 */
	private Looper getHandlerThreadLooper() {
		final HandlerThread handlerThread = new HandlerThread("handlerThread-SpeechEngine");
		handlerThread.start();
		return handlerThread.getLooper();
	}

	/**
	 * 设置录音回调
	 *
	 * @param listener
	 */
	public final void setListener(final SpeechListener listener) {
		this.listener = listener;
	}

	/**
	 * 设置识别参数，并开始识别
	 *
	 * @param params
	 */
	public final void start4(EngineParams params) {

		if (handler != null) {
			sendEngineMessage(EngineMessage.MSG_START, params);
		} else {
			FileLogger.error(TAG, "must init engine before call start!");
		}

	}

	/**
	 * 停止录音，并交给引擎进行识别
	 */
	public final void stop() {
		if (handler != null) {
			sendEngineMessage(EngineMessage.MSG_STOP, null);
		} else {
			FileLogger.error(TAG, "must init engine before call stop!");
		}
	}

	/**
	 * 取消本次识别（包括停止录音和引擎）
	 */
	public final void cancel() {
		if (handler != null) {
			sendEngineMessage(EngineMessage.MSG_CANCEL, null);
		} else {
			FileLogger.error(TAG, "must init engine before call cancel!");
		}
	}

	/**
	 * 内部停止录音，释放资源。
	 */
	public final void release() {
		if (handler != null) {
			sendEngineMessage(EngineMessage.MSG_RELEASE, null);
		} else {
			FileLogger.error(TAG, "must init engine before call release!");
		}
	}

	/**
	 * 传递录音至引擎
	 *
	 * @param buffer
	 */
	public final void feed(byte[] buffer) {
		if (handler != null) {

			// Session 0 matches the default sessionId, so fed data is accepted unless a recorder
			// session has changed it.
			Object[] arr = {0L, buffer,};

			sendEngineMessage(EngineMessage.MSG_RECORDER_RECEIVE_DATA, arr);
		} else {
			FileLogger.error(TAG, "must init engine before call feed!");
		}
	}

	/**
	 * engine is set only when MSG_NEW is handled, so this is valid only after that.
	 */
	public final String getParam(int key) {
		return engine.getParam(key);
	}

	public final void setNetwork(String s) {
		if (handler != null) {
			sendEngineMessage(EngineMessage.MSG_SET_NETWORK, s);
		} else {
			FileLogger.error(TAG, "must init engine before call opt!");
		}
	}

	/**
	 * Returns the native engine handle.
	 */
	public final long getTimestamp() {
		return engine.getHandle();
	}

	/** 把待处理的请求交给handler */
	protected final void flushPendingMessages() {
		// Messages are reversed through a stack because each sendMessageAtFrontOfQueue goes ahead
		// of the previous one. With pending A, B, B is pushed to the front first, then A, leaving
		// A, B ahead of the rest in their original order.
		Stack<Message> stack = new Stack<Message>();
		while (!pendingMessages.isEmpty()) {
			stack.push(pendingMessages.remove());
		}

		while (!stack.isEmpty()) {
			handler.sendMessageAtFrontOfQueue(stack.pop());
		}
	}

	/** 发送内部引擎消息 */
	private void sendEngineMessage(EngineMessage message, Object obj) {
		// After release has quit an owned looper, messages are silently dropped.
		if (looper != null) {
			Message m = Message.obtain(handler, message.getCode(), obj);
			m.sendToTarget();
		}
	}

	/** 发送消息回调消息 */
	private void sendCallbackMessage(CallbackMessage message, Object obj) {
		Message m = Message.obtain(callbackHandler, message.getCode(), obj);
		m.sendToTarget();
	}

	@Override
	public final void onRecordStart(long sessionId) {
		sendEngineMessage(EngineMessage.MSG_RECORDER_START, sessionId);
	}

	@Override
	public final void onBufferReceived(long sessionId, byte[] buffer,
									   int size) {
		// Copies exactly size bytes, so the queued message owns its data once this call returns
		// and trailing bytes of the buffer are excluded.
		byte[] copy = new byte[size];
		System.arraycopy(buffer, 0, copy, 0, size);
		Object[] arr = {sessionId, copy};
		FileLogger.verbose(TAG, "send buffer received ==> ");
		sendEngineMessage(EngineMessage.MSG_RECORDER_RECEIVE_DATA, arr);
	}

	@Override
	public final void onRecordStop(long sessionId) {
		// The listener is told the recorder stopped even if the engine side later rejects the
		// event as stale.
		sendEngineMessage(EngineMessage.MSG_RECORDER_STOPPED, sessionId);
		sendCallbackMessage(CallbackMessage.MSG_RECORED_STOPPED, null);
	}

	@Override
	public final void onFinished() {
		sendEngineMessage(EngineMessage.MSG_RECORDER_RELEASED, null);
		sendCallbackMessage(CallbackMessage.MSG_RECORED_RELEASED, null);
	}

	@Override
	public final void onError(AIError error) {
		sendEngineMessage(EngineMessage.MSG_ERROR, error);
	}

	@Override
	public int run(byte[] id, int type, final byte[] data, int size) {

		// Called from the engine. The lock pairs with applyParams, which holds it across
		// engine.start. A callback arriving during start waits until its record id has been
		// registered.
		String sessionId = new String(id).trim();
		final byte[] buffer = new byte[size]; // use a modifiable buffer
		System.arraycopy(data, 0, buffer, 0, size);
		FileLogger.debug(TAG, "size():" + size);
		String queryType;
		synchronized (recordIdTypes) {
			queryType = recordIdTypes.get(sessionId);

			// For an unknown record id only error JSON is acted on; anything else is discarded.
			if (TextUtils.isEmpty(queryType)) {
				FileLogger.warn(TAG, "recordid not found in recordId-queryType map, unknown type!");
				if (type == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
					if (ErrorChecker.isError(Util.newUTF8String(buffer))) {
						sendEngineMessage(EngineMessage.MSG_ERROR,
								new AIError(Util.newUTF8String(buffer), sessionId));
					}
				}
				/** 没有找到对应的queryType */
				return -1;
			}
		}

		if (type == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
			FileLogger.debug(TAG, "callback:" + new String(buffer).trim());
			// if callback is a text result

			String jsonStr = Util.newUTF8String(buffer);
			// VAD events are handled by vadHelper and not treated as results. This applies only
			// when the session has audio input.
			if (params.hasAudioInput() && vadHelper.consume(jsonStr)) {
				return -1;
			}

			if (ErrorChecker.isError(jsonStr)) {
				sendEngineMessage(EngineMessage.MSG_ERROR, new AIError(Util.newUTF8String(buffer), sessionId));
				return -1;
			}

			if (TextUtils.equals(queryType, "LocalWakeupParams")) {
				Initializer.init();
				localWakeupParamsHandler.process(jsonStr);
			} else if (TextUtils.equals(queryType, "LocalWakeupLocalASRParams")) {
				Initializer.init();
				localAsrWakeupHandler.process(jsonStr);
			} else if (TextUtils.equals(queryType, "LocalWakeupDnnParams")) {
				dnnWakeupHandler.process(jsonStr);
			} else {
				Initializer.init();
				AIResult aiResult = AIResult.bundleResults(type, sessionId, buffer);
				JSONResultParser parser = new JSONResultParser(aiResult.getResultObject().toString());
				// An eof value of 1 marks the final result, which resets the state to NEWED.
				aiResult.setLast(parser.getEof() == 1);
				sendEngineMessage(EngineMessage.MSG_AIENGINE_RESULT, aiResult);
			}
		} else if (type == AIConstant.AIENGINE_MESSAGE_TYPE_BIN) {
			Initializer.init();
			AIResult aiResult = AIResult.bundleResults(type, sessionId, buffer);
			// An empty binary payload is the end marker.
			aiResult.setLast(size == 0);
			sendEngineMessage(EngineMessage.MSG_AIENGINE_RESULT, aiResult);
		}

		return 0;

	}

	@Override
	public final void onVadStart() {
		sendEngineMessage(EngineMessage.MSG_VAD_START, null);
	}

	@Override
	public final void onVadEnd() {
		Initializer.init();
		sendEngineMessage(EngineMessage.MSG_VAD_END, null);
	}

	@Override
	public final void onRmsChanged(float rmsdb) {
		sendEngineMessage(EngineMessage.MSG_VOLUME_CHANGED, rmsdb);
	}

	@Override
	public final void onWakeupVadStart() {
		sendEngineMessage(EngineMessage.MSG_WAKEUP_VAD_START, null);
	}

	@Override
	public final void onWakeupVadEnd(int silenceDuration) {
		sendEngineMessage(EngineMessage.MSG_WAKEUP_VAD_END, null);
	}

	@Override
	public final void onWakeupResult(AIResult r) {
		Initializer.init();
		sendEngineMessage(EngineMessage.MSG_WAKEUP_RESULT, r);
	}

	@Override
	public final void onRecVadStart() {
		sendEngineMessage(EngineMessage.MSG_WAKEUP_REC_VAD_START, null);
	}

	@Override
	public final void onRecVadEnd(int status) {
		// Status above 4 sends true, 4 sends false, and anything below 4 is ignored.
		if (status > 4) {
			sendEngineMessage(EngineMessage.MSG_WAKEUP_REC_VAD_END, true);
		} else if (status == 4) {
			sendEngineMessage(EngineMessage.MSG_WAKEUP_REC_VAD_END, false); //挂断
		}
	}

	@Override
	public final void onRecResult(AIResult aiResult) {
		Initializer.init();
		sendEngineMessage(EngineMessage.MSG_WAKEUP_REC_RESULT, aiResult);
	}

	/**
	 * 根据参数情况创建录音对象
	 *
	 * @return 录音对象
	 */
	final Recorder createRecorder() {
		// A simulated recorder is built from the params, while the real one comes from
		// AudioRecorder.getInstance with the params' audio format.
		Recorder recorder = params.isSimulatedRecorder()
				? SimulatedRecorder.create(params)
				: AudioRecorder.getInstance(params.getSampleRate(), params.getChannelConfig(), params.getAudioFormat());
		recorder.setListener(this);
		return recorder;
	}

	private int prepareEngine(SpeechCore config, AIEngine engine) {

		if (config != null) {
			String[] assets = config.getAssets();

			if (assets != null && assets.length > 0) {
				for (String s : assets) {
					Util.copyResource(context, s);
				}
			}

			Util.copyResource(context, config.getResourceName());

			config.setResourcePath(Util.getResourceDir(context) + File.separator + config.getResourceName());

			if (config.isVadEnabled()) {
				if (config.getVadResource().prepare(context) == -1) {
					sendEngineMessage(EngineMessage.MSG_ERROR,
							new AIError(70912, "VAD资源准备失败，请检查是否存放在assets目录下"));
					return -1;
				}
			}

			// -1 reports an error, but engine creation still goes ahead; 1 is passed to
			// ProvisionHelper.
			int res = config.getProvision().prepare(context);
			if (res == -1) {
				sendEngineMessage(EngineMessage.MSG_ERROR,
						new AIError(70913, "证书文件准备失败，请检查provision.file文件是否存放在assets目录下"));
			} else if (res == 1) {
				ProvisionHelper.handle(context);
			}

			final String cfgStr = config == null ? null : config.toString();

			FileLogger.debug(TAG, "config" + cfgStr);
			long aiEngineHdl = engine.create(cfgStr, context);
			FileLogger.debug(TAG, "AIEngine create return " + aiEngineHdl + ".");

			// Success means a non-zero native handle. Only then is 0 returned, which moves MSG_NEW
			// to STATE_NEWED.
			if (aiEngineHdl != 0L) {
				final byte[] buffer = Util.getIMEI(context).getBytes();
				AIEngine.aiengine_opt(this.engine.getHandle(),
						3,
						buffer, buffer.length);
				return 0;
			}
		}

		return -1; // Creating engine failed
	}

	/** 根据参数情况设置引擎。 */
	private void applyParams(EngineParams params, AIEngine engine) {

		// With the native recorder type, network quality is never set.
		boolean nativeRecord = params.getRecorderType().equals("native");

		// An empty device id is filled in from Util.getDid, which changes the caller's params
		// object.
		if (params.getDeviceId().equals("")) {
			/** 给引擎设置 did */
			params.setDeviceId(Util.getDid(context));
		}

		if (!nativeRecord && params.hasAudioInput()) {
			/**  根据网络状态设置参数 */
			params.setNetworkQuality(Util.getNetworkQuality(context));
		}
		/** 设置 serialNum 文件路径 */
		params.setSerialNumberPath(Util.getResourceDir(context)
				+ File.separator + ".serialNum");
		final String cfxStr = params.toString();
		FileLogger.debug(TAG, "SpeechParams:\t" + cfxStr);
		synchronized (recordIdTypes) {
			Initializer.init();
			// The record id returned here keys recordIdTypes. run() uses it to route each callback
			// by query type.
			String recordId = engine.start(cfxStr, this);
			FileLogger.debug(TAG, "recordId:" + recordId);

			if (recordId == null) {
				sendEngineMessage(EngineMessage.MSG_ERROR,
						new AIError(70902,
								"无法启动引擎!"));
				return;
			}
			recordIdTypes.put(recordId, params.getType());
		}
	}

	private void startRecorder() {
		if (recorder != null) {
			// A simulated recorder is rebuilt on every start; a real recorder is reused.
			if (recorder instanceof SimulatedRecorder) {
				recorder = createRecorder();
			}
			// hashCode is the owner token; stopRecorder passes the same value. The returned
			// session id is what the stale-event checks compare against.
			sessionId = recorder.start(hashCode(), this);
		}
	}

	private void stopRecorder() {
		if (recorder != null && recorder.isRecording()) {
			FileLogger.debug(TAG, "detect recording , stop recorder!");
			recorder.stop(hashCode());
		}
	}

	private static void stopEngine(AIEngine engine) {
		if (engine != null) {
			Initializer.init();
			engine.stop();
		}

	}

	private static void cancelEngine(AIEngine engine) {
		if (engine != null) {
			engine.cancel();
		}
	}

	/** 清除分组为-1的消息 */
	private void clearMessages() {
		for (EngineMessage msg : EngineMessage.values()) {
			if (msg.getGroup() == -1) {
				if (handler.hasMessages(msg.code)) {
					handler.removeMessages(msg.code);
					FileLogger.debug(TAG, "clear message: " + msg.name());
				}
			}
		}
	}

	/**
	 * 启动无语音输入检测
	 */
	private void startSpeechTimeout() {
		// A fresh task is made each time because a cancelled TimerTask cannot be scheduled again.
		// A timeout of zero or less schedules nothing.
		if (speechTimeoutTask != null) {
			speechTimeoutTask.cancel();
		}
		speechTimeoutTask = new SpeechTimeoutTask();
		try {
			if (params.getNoSpeechTimeout() > 0) {
				FileLogger.warn(TAG, "no Speech timeout:" + params.getNoSpeechTimeout());
				AITimer.getInstance().schedule(speechTimeoutTask, params.getNoSpeechTimeout());
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	private void logInvalidState(EngineMessage message) {
		FileLogger.warn(TAG, "Invalid State：" + state.name() + " when MSG: " + message.name());
	}

	final class SpeechTimeoutTask extends TimerTask {

		@Override
		public final void run() {
			// Runs on the timer thread, so the error goes through the engine queue. It is handled
			// like any other error there, and a VAD start before it fires cancels it.
			sendEngineMessage(EngineMessage.MSG_ERROR, new AIError(70904, "没有检测到语音"));

			FileLogger.warn(TAG, "no speech timeout!");
		}
	}
}
