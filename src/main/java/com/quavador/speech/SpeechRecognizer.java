/*
 * Runs speech recognition on a native AIEngine. All engine work happens in tasks on one WorkQueue,
 * so calls run in the order they are made, and the constructor's init task always runs first.
 * Recorder audio, or audio passed to writeAudio, goes through RecordCallback into engine.feed. The
 * engine answers through run(), whose queued task filters volume, VAD and error messages and
 * routes results to EventDispatcher. EventDispatcher posts Messages to a Handler that calls the
 * SpeechContext listener. The shared flags are initialized (set once by init), running (one
 * request at a time) and idle (lets only the first error after a start through), and recordTypes
 * maps each live recordId to its request type.
 */
package com.quavador.speech;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.quavador.AIEngine;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.AISampleRate;
import com.quavador.DeviceRegistrar;
import com.quavador.Engine;
import com.quavador.EngineConfig;
import com.quavador.Listener;
import com.quavador.audio.AudioSource;
import com.quavador.audio.AudioSourceFactory;
import com.quavador.audio.PlayerListener;
import com.quavador.config.BaseConfig;
import com.quavador.config.WakeupConfig;
import com.quavador.common.AIConstant;
import com.quavador.common.AudioWriter;
import com.quavador.common.JSONResultParser;
import com.quavador.common.Logger;
import com.quavador.common.Util;
import com.quavador.common.WorkQueue;
import com.quavador.params.BaseParams;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class SpeechRecognizer implements AIEngine.aiengine_callback, Engine, Listener {
	static final String LOG_TAG = SpeechRecognizer.class.getName();
	/**
	 * One instance serves as listener for every recorder created by start, and writeAudio feeds
	 * its onData directly, so both audio paths share the payload and timestamp handling.
	 */
	private RecordCallback recordCallback = new RecordCallback();
	private boolean vadEnabled = false; // 是否开启VAD模块
	/**
	 * -1 is the reset value set by RecordCallback.onStart before any VAD report, and notifyBuffer
	 * treats it like silence for the no-speech timeout.
	 */
	private int vadStatus = -1; // 0 - 静音或噪音; 1 - 语音有效起始位; 2 - 语音有效结束位.
	/**
	 * Maps each recordId returned by engine.start to the request's type name, guarded by
	 * synchronizing on the map itself. run() drops any callback whose id is absent, and resetState
	 * clears the map, so callbacks arriving after an error, a final result or cancel are
	 * discarded.
	 */
	private Map<String, String> recordTypes = new HashMap<String, String>();
	private long recordStartTime; // 开始录音时间
	private int silenceTimeout; // 无语音输入超时时间
	/**
	 * Reset to 0 in RecordCallback.onStart and compared with maxRecordDataSize in onData.
	 */
	private int payloadSize; // 累积传输的音频长度
	private boolean localMode = false;

	AIEngine engine;
	private AudioSource recorder;
	EventDispatcher dispatcher;
	EngineConfig config;
	private WorkQueue executor;

	private String recordId;
	private SpeechRequest params;
	/**
	 * Derived in start from recorder.getFrameLength(maxSpeechTime); a value of 0 or less turns the
	 * length check in onData off.
	 */
	private int maxRecordDataSize; // 音频增大到这个值后触发最多说话时间超出事件

	AtomicBoolean initialized = new AtomicBoolean(false);
	/**
	 * start sets it false, and notifyError flips it back with getAndSet(true), so only the first
	 * error per request stops the engine and reaches the listener. notifyResult,
	 * notifyWakeupResult and RecordCallback.onStop do nothing while it is true.
	 */
	private AtomicBoolean idle = new AtomicBoolean(true);
	/**
	 * start claims it with compareAndSet. resetState clears it, and so does stop for wakeup
	 * requests. While it is false, run() and the callbacks stop dispatching results, volume and
	 * buffers.
	 */
	private AtomicBoolean running = new AtomicBoolean(false);

	public SpeechRecognizer(SpeechContext listener,
			EngineConfig config) {
		this.config = config;
		engine = new AIEngine();
		// config is assigned first because EventDispatcher reads owner.config to pick the main
		// looper.
		dispatcher = new EventDispatcher(listener);
		if (executor == null)
			executor = new WorkQueue();
		if (executor != null) {
			// Init is queued, so the constructor returns at once and its outcome arrives only
			// through notifyInit, as listener.onStatusChanged with 0 or -1.
			executor.execute(new Runnable() {
				public final void run() {
					// The queue thread is reused, so its name is tagged for this task and restored
					// in the finally block.
					String name = Thread.currentThread().getName();
					Thread.currentThread().setName(name + " - init");
					try {
						String serialNumber;
						int code;
						// A VAD resource failure reports 70912 and onInit(-1), and initialized stays
						// false. Every later start, stop, cancel and release
						// task then only logs and returns.
						if (config == null) {
							// With no config, notifyInit(-1) is sent and initialized stays false.
							code = -1;
						} else {
							// 先判断VAD资源是否准备成功
							if (config.isVadEnabled()
									&& config.getVadResource().prepare(
											config.getContext()) == -1) {
								// Open the error gate, which a start would have opened.
								idle.set(false);
								dispatcher.notifyError(new AIError(70912,
										"VAD资源准备失败，请检查是否存放在assets目录下"));
								dispatcher.notifyInit(-1);
								return;
							}
							// This reads the engine's option 2 text before create has been called.
							// The provision resource is prepared only when that text mentions
							// "provision", and a failed preparation does not end init.
							String errorMessage = getErrorMessage(2);
							if (!TextUtils.isEmpty(errorMessage)
									&& errorMessage.contains("provision")) {
								// 判断证书（provision）资源是否准备成功
								if (!config.getProvisionResource().prepare(
										config.getContext())) {
									dispatcher.notifyError(new AIError(70913,
											"证书文件准备失败，请检查provision.file文件是否存放在assets目录下"));
								}
							}
							// 0.1 获取序列号
							serialNumber = DeviceRegistrar
									.readSerial(config.getContext());

							// 0.2 注册
							if (TextUtils.isEmpty(serialNumber)) {
								final String deviceId = Util.getDid(config
										.getContext());
								// 0.3 判断是否需要同步注册(默认异步)
								Logger.info(LOG_TAG, "deviceId = " + deviceId);

								// -1 means register in the background. Only an allowNoSerialNumber
								// of 0 in the engine's reply makes init block on a synchronous
								// register. For example, the reply {"allowNoSerialNumber":0} gives
								// 0, and the returned serial is set on the config. A missing key
								// file, an unparsable reply or any other value starts the
								// background thread instead.
								int sync_register_flag = -1;
								// The provision path is copied into this buffer, option 4 writes
								// its reply into the same bytes, and trim() strips the trailing
								// zero characters before JSON parsing.
								byte[] cmdBytes = new byte[2048];
								String filePka = config.getProvisionResource()
										.getPath(config.getContext());
								File keyFile = new File(filePka);
								if (keyFile.exists()) {
									System.arraycopy(filePka.getBytes(), 0,
											cmdBytes, 0, filePka.getBytes().length);
									AIEngine.aiengine_opt(engine.getHandle(), 4,
											cmdBytes, cmdBytes.length);
									String result = new String(cmdBytes)
											.trim();
									try {
										JSONObject resultObj = new JSONObject(
												result);
										sync_register_flag = resultObj
												.optInt("allowNoSerialNumber", -1);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								if (sync_register_flag == 0) {
									// 1.同步注册
									serialNumber = DeviceRegistrar
											.register(config.getContext(),
													config.getProductId(),
													config.getProductKey(),
													deviceId, Util.getDid(config
															.getContext()));
									Logger.info(LOG_TAG, "serial Number = " + serialNumber);
								} else {
									// 2.异步注册
									new Thread(new Runnable() {
										public void run() {
											DeviceRegistrar.register(
													config.getContext(),
													config.getProductId(),
													config.getProductKey(),
													deviceId, Util.getDid(config
															.getContext()));
											Logger.info(LOG_TAG, "register thread terminated.");
										}
									}).start();
								}
							}
							// 0.5 设置SN
							if (!TextUtils.isEmpty(serialNumber))
								config.setSerialNumber(serialNumber);

							String paramStr = null;
							if (config != null)
								paramStr = config.toString();
							Logger.info(LOG_TAG, "config" + paramStr);
							Util.logThread("init executed in thread");
							// The engine is created from the config's string form; a handle of 0
							// means failure and leaves every later start, stop, cancel and release
							// task as a no-op.
							long handle = engine.create(paramStr, config.getContext());
							Logger.debug(LOG_TAG, "AIEngine create return " + handle
									+ ".");
							if (handle == 0) {
								code = -1;
								initialized.set(false);
							} else {
								code = 0;
								initialized.set(true);
							}
						}

						dispatcher.notifyInit(code);
					} finally {
						Thread.currentThread().setName(name);
					}
				}
			});
		}
	}

	@Override
	public void start(final BaseParams baseParams) {
		if (this.executor != null) {
			this.executor.execute(new Runnable() {
				public final void run() {
					// 判断是否初始化成功
					if (!initialized.get()) {
						Logger.error(LOG_TAG,
								"引擎尚未初始化成功！请检查设置并确认onInit(int status)回调的状态码.");
						return;
					}
					String threadName = Thread.currentThread().getName();
					Thread.currentThread().setName(
							threadName + " - SpeechEngine : start");
					try {
						if (baseParams == null) {
							Logger.error("QuavaDor Error", "param is null");
							return;
						}
						// A second start while a request is running is refused. It must be
						// cancelled or finish first, because resetState is what clears running.
						if (!running.compareAndSet(false, true)) {
							Logger.warn(LOG_TAG,"语音引擎已经启动，请取消上一次操作后重新开始!");
							return;
						}
						// Opens the error gate for this request, so the first failure from here on
						// stops the recorder and cancels the engine.
						idle.set(false);
						params = (SpeechRequest) baseParams;
						String engineName = params.getEngineName();
						// Only an engine name of exactly "native" selects local mode, which the
						// wakeup handling in run() and notifyWakeupResult requires.
						localMode = engineName.equals("native") ? true : false;
						// vadEnabled changes only when the config enables VAD; otherwise it keeps
						// its previous value, false from the start.
						if (config.isVadEnabled()) {
							vadEnabled = params.isVadEnable();
						}
						Logger.info(LOG_TAG, "[LocalType = " + localMode + ", VadEnable = " + vadEnabled + "]");
						if (params.getUserId().equals("")) {
							params.setUserId(Util.getDid(config.getContext()));
						}
						if (!localMode && params.usesAudioSource()) {
							params.setAudioFile(Util.getNetworkQuality(config.getContext()));
						}
						String request = params.toString();
						Logger.info(LOG_TAG, "SpeechParams:\t" + request);
						// run() and resetState use the same lock, so the id is stored before any
						// engine callback can look it up.
						synchronized (recordTypes) {
							recordId = engine.start(request, SpeechRecognizer.this);
							// A null id reports 70902, and notifyError also resets running so a
							// new start is accepted.
							if (recordId == null) {
								dispatcher.notifyError(new AIError(70902, "无法启动语音引擎!"));
								return;
							}
							recordTypes.put(recordId, params.getTypeName());
						}
						// A new recorder is made for every request at the requested sample rate. A
						// missing device reports 70901, and a recorder that is not recording after
						// start() reports 70903.
						if (params.usesAudioSource()) {
							AudioSource audioSource;
							AISampleRate aiSampleRate = params.getSampleRate();
							audioSource = AudioSourceFactory.create(aiSampleRate);
							if (audioSource == null) {
								dispatcher.notifyError(new AIError(70901, "无法获取录音设备!"));
								recorder = null;
								return;
							}
							recorder = audioSource;
							recorder.setListener(recordCallback);
							maxRecordDataSize = recorder.getFrameLength(params.getMaxSpeechTime());
							Logger.debug(LOG_TAG, "maxRecordDataSize: " + maxRecordDataSize);
							recorder.start();
							if (!recorder.isRecording()) {
								dispatcher.notifyError(new AIError(70903, "录音失败!"));
							}
						} else if (params.isActive()) {
							// Without an audio source there is nothing to feed, so stop is queued
							// at once. Because usesAudioSource() is false, that task calls
							// engine.stop() to finish the request. A request made inactive waits for
							// the audio given to writeAudio, and for stop().
							stop();
						}
						Logger.info(LOG_TAG, "curRecordId : " + recordId + ",\tcallbackType : " + params.getTypeName());
					} finally {
						Thread.currentThread().setName(threadName);
					}
				}
			});
		}
	}

	/**
	 * notifyFinish runs at once on the caller's thread. It clears running and recordTypes before
	 * the queued task stops the recorder and cancels the engine, so callbacks already queued find
	 * no recordId and are dropped.
	 */
	@Override
	public void cancel() {
		dispatcher.notifyFinish();
		if (this.executor != null) {
			this.executor.execute(new Runnable() {
				public final void run() {
					// 判断是否初始化成功
					if (!initialized.get()) {
						Logger.error(LOG_TAG,
								"引擎尚未初始化成功！请检查设置并确认onInit(int status)回调的状态码.");
						return;
					}
					String threadName = Thread.currentThread().getName();
					Thread.currentThread().setName(
							threadName + " - SpeechEngine : cancel");
					try {
						if (recorder != null) {
							recorder.stop();
							recorder = null;
						}

						if (engine != null) {
							engine.cancel();
						}
					} finally {
						Thread.currentThread().setName(threadName);
					}
				}
			});
		}
	}

	@Override
	public void stop() {
		if (executor != null) {
			executor.execute(new Runnable() {
				public final void run() {
					// 判断是否初始化成功
					if (!initialized.get()) {
						Logger.error(LOG_TAG,
								"引擎尚未初始化成功！请检查设置并确认onInit(int status)回调的状态码.");
						return;
					}
					String threadName = Thread.currentThread().getName();
					Thread.currentThread().setName(
							threadName + " - SpeechEngine : stop");
					try {
						// A stop before any start has nothing to stop.
						if (params == null) {
							return;
						}
						String typeName = params.getTypeName();
						if (params != null
								&& TextUtils.equals(typeName,
										"LocalWakeupParams")) {
							running.set(false);
						}
						// With a recorder only the recording is stopped. RecordCallback.onStop
						// then queues engine.stop behind the buffer tasks already queued, so that
						// audio is fed first.
						if (params.usesAudioSource()) {
							if (recorder != null)
								recorder.stop();
						} else {
							engine.stop();
						}
					} finally {
						Thread.currentThread().setName(threadName);
					}
				}
			});
		}
	}

	@Override
	public void release() {
		// Nulling the listener first makes handleMessage drop every pending and later message.
		dispatcher.listener = null;
		dispatcher.notifyFinish();
		if (executor != null) {
			executor.execute(new Runnable() {
				public final void run() {
					// 判断是否初始化成功
					if (!initialized.get()) {
						Logger.error(LOG_TAG,
								"引擎尚未初始化成功！请检查设置并确认onInit(int status)回调的状态码.");
						return;
					}
					String threadName = Thread.currentThread().getName();
					Thread.currentThread().setName(
							threadName + " - SpeechEngine : release");
					try {
						if (recorder != null) {
							recorder.stop();
							recorder = null;
						}
						// After this task the engine and queue are gone, and every later start,
						// stop, cancel, release or audio callback finds executor null and does
						// nothing.
						engine.destroy();
						engine = null;
						executor.shutdown();
						executor = null;
					} finally {
						Thread.currentThread().setName(threadName);
					}
				}
			});
		}
	}

	/*
	 * Other names of these calls, which EngineSelector and RemoteEngine use: onResult2 starts,
	 * onStart stops the recording, onStop cancels and onCancel releases.
	 */

	/**
	 * Audio an app records itself, handled as the recorder's would be.
	 */
	public void writeAudio(byte[] data, int length) {
		// The bytes count toward payloadSize and the no-speech timeout, the same as recorded
		// audio.
		recordCallback.onData(data, length);
	}

	public void destroy() {
		release();
	}

	/**
	 * Another name of the engine's option 2, as getErrorMessage(2) reads it.
	 */
	public final String getVersion() {
		return engine.readOption();
	}

	@Override
	public void onResult2(BaseParams params) {
		start(params);
	}

	@Override
	public void onStart() {
		stop();
	}

	@Override
	public void onStop() {
		cancel();
	}

	@Override
	public void onCancel() {
		release();
	}

	@Override
	public String getErrorMessage(int type) {
		return engine.getErrorMessage(type);
	}

	@Override
	public int run(final byte[] recordIdBytes, final int type,final byte[] data, final int length) {
		if (this.executor != null) {
			this.executor.execute(new Runnable() {
				public final void run() {
					// trim() removes the zero padding around the id bytes before the recordTypes
					// lookup.
					String recordId = new String(recordIdBytes).trim();
					byte[] dataBytes = new byte[length];
					System.arraycopy(data, 0, dataBytes, 0, length);
					
					Logger.info(LOG_TAG, "[subCbType = " + type
							+ ", recordId = " + recordId + ", data.length() = "
							+ dataBytes.length + "]");

					String callType = null;
					synchronized (recordTypes) {
						callType = recordTypes.get(recordId);
						// An id missing from the map means the request was cancelled, failed or
						// finished, so the message is dropped.
						if (TextUtils.isEmpty(callType)) {
							Logger.warn(LOG_TAG,
									"recordid not found in type-hashmap, unknown type!");
							return;
						}
					}
					// JSON messages are first consumed if they carry volume or VAD state, then
					// checked for errors. Errors reach the listener only while running.
					if (type == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
						Logger.debug(LOG_TAG,
								"callback:" + new String(dataBytes).trim());
						if (handleVolumeAndVad(new String(dataBytes))) {
							return;
						}
						if (isErrorResponse(new String(dataBytes))) {
							if (running.get()) {
								AIError error = new AIError(Util.newUTF8String(dataBytes), recordId);
								dispatcher.notifyError(error);
							}
							return;
						}
					}
					Logger.info(LOG_TAG, "tag:" + callType);
					if (TextUtils.equals(callType, "LocalWakeupParams")) {
						// Binary messages for a wakeup request are dropped; only JSON is handled
						// here.
						if (type == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
							AIResult aiResult = new AIResult();
							Object object = null;
							if (type == AIConstant.AIENGINE_MESSAGE_TYPE_JSON)
								object = Util.newUTF8String(dataBytes);
							else
								object = dataBytes;
							aiResult.setResultObject(object);
							aiResult.setRecordId(recordId);
							aiResult.setTimestamp(System.currentTimeMillis());
							aiResult.setResultType(type);
							if (type == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
								try {
									JSONObject jsonObject = new JSONObject(aiResult.getResultObject()
											.toString());
									// getJSONObject throws when "result" is missing, and the catch
									// below then drops the message.
									JSONObject resultJson = jsonObject
											.getJSONObject("result");
									if (resultJson != null) {
										if (resultJson.has("vadState")) {
											int wakeupValue = resultJson.optInt("wakeupValue", -1);
											int vadState = resultJson.optInt("vadState", 0);
											// vadState 1 with wakeupValue below 3 only signals
											// speech start. vadState 1 with wakeupValue 3 or more,
											// vadState 0 and other states fall through to
											// notifyWakeupResult.
											if (vadState == 1 && wakeupValue < 3) {
												if (running.get()) {
													dispatcher.notifyRecordStart();// 语音起始点状态
												}
												return;
											} else if (vadState == 2) {
												if (running.get()) {
													dispatcher.notifyRecordStop();// 语音结束状态
												}

												if (TextUtils.equals(params.getTypeName(), "LocalWakeupParams") && localMode) {
													BaseConfig baseConfig = config.getBaseConfig();
													if (baseConfig != null) {
														boolean stopOnWakeup = true;
														int wakeupRetMode = 1;
														// A base config that is not a WakeupConfig keeps the
														// defaults: stop on wakeup, return mode 1.
														if (baseConfig instanceof WakeupConfig) {
															stopOnWakeup = ((WakeupConfig) baseConfig).getStopOnWakeup();
															wakeupRetMode = ((WakeupConfig) baseConfig).getWakeupRetMode();
														} 

														if (stopOnWakeup) {
															// In mode 1, a vadState of 2 with wakeupValue 4
															// cancels without sending a result, 3 sends the
															// result and anything lower sends nothing. In mode 2
															// the result is always sent, and values above 3 also
															// cancel. With stopOnWakeup false or any other mode,
															// the message falls through to the send below.
															if (wakeupRetMode == 1) {
																if (wakeupValue > 3) {
																	cancel();
																	return;
																} else if (wakeupValue == 3){
																	dispatcher.notifyWakeupResult(aiResult);
																	return;
																} else {
																	return;
																}
															} else if (wakeupRetMode == 2) {
																dispatcher.notifyWakeupResult(aiResult);
																if (wakeupValue > 3) {
																	cancel();
																}
																return;
															}
														}
													}
												}
											}
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
									return;
								}
							}
							dispatcher.notifyWakeupResult(aiResult);
						}
					} else {
						AIResult aiResult = new AIResult();
						Object object = null;
						if (type == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
							object = Util.newUTF8String(dataBytes);
						} else {
							object = dataBytes;
						}
						aiResult.setResultObject(object);
						aiResult.setRecordId(recordId);
						aiResult.setTimestamp(System.currentTimeMillis());
						aiResult.setResultType(type);

						if (type == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
							JSONResultParser resultParser = new JSONResultParser(aiResult.getResultObject().toString());
							// A JSON result is last when its eof field is 1. A binary result is
							// last when its chunk is empty, so a zero-length callback ends the
							// request.
							aiResult.setLast(resultParser.getEof() == 1);
						} else if (type == AIConstant.AIENGINE_MESSAGE_TYPE_BIN) {
							aiResult.setLast(length == 0);
						}
						if (running.get()) {
							dispatcher.notifyResult(aiResult);
						}
					}
				}
			});
		}
		return 0;
	}

	/**
	 * The whole text is lower-cased, so keys match in any case. For example,
	 * {"result":{"errId":7}} becomes "errid" inside result and counts as an error. Text that is
	 * not JSON, or a "result" that is not an object, ends in the catch and gives false.
	 */
	public static boolean isErrorResponse(String jsonStr) {
		if (TextUtils.isEmpty(jsonStr)) {
			return false;
		}
		jsonStr = jsonStr.toLowerCase(Locale.ENGLISH);
		boolean result = false;
		try {
			if (!TextUtils.isEmpty(jsonStr)) {
				JSONObject jsonObj = new JSONObject(jsonStr);
				if (jsonObj.has("errid") 
						|| jsonObj.has("error")) {
					result = true;
				} else if (jsonObj.has("result")) {
					JSONObject resultObj = jsonObj.optJSONObject("result");
					if (resultObj.has("errid")) {
						result = true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns true when the message carried volume, or a vad_status while VAD is enabled, so run()
	 * stops processing it. While not running, such messages are consumed without events.
	 */
	public final boolean handleVolumeAndVad(String res) {
		boolean flag = false;
		try {
			if (!TextUtils.isEmpty(res)) {
				JSONObject jsonObject = new JSONObject(res);
				if (jsonObject.has("volume")) {
					flag = true;
					if (!running.get()) {
						return true;
					}
					double vol = jsonObject.getDouble("volume");
					dispatcher.notifyVolume((float) vol);
				}
				if (vadEnabled) {
					if (!jsonObject.has("vad_status")) {
						return flag;
					}
					flag = true;
					if (!running.get()) {
						return true;
					}
					int vad_status = jsonObject.getInt("vad_status");
					// Speech start fires only on a 0 to 1 change, and stop() only on 1 to 2. The
					// sequence 0,1,1,2 gives one start event and one stop. A sequence that opens
					// with 1 leaves vadStatus at -1 and never fires either.
					if (vad_status == 0) {
						if (vadStatus != 0) {
							vadStatus = 0;
						}
					} else if (vad_status == 1) {
						if (vadStatus == 0) {
							vadStatus = 1;
							dispatcher.notifyRecordStart();// 语音起始点状态.
							Logger.debug(LOG_TAG,"vad_start: " + System.currentTimeMillis());
						}
					} else if (vad_status == 2 && vadStatus == 1) {
						vadStatus = 2;
						Logger.debug(LOG_TAG, "vad_end: " + System.currentTimeMillis());
						stop();
					}
				}
			}
		} catch (JSONException e) {
			// Text that is not JSON raises a RuntimeException out of run()'s queued task.
			throw new RuntimeException(e);
		}
		return flag;
	}

	/**
	 * Message codes: 1 init, 2 beginning of speech, 3 buffer, 4 end of speech, 5 error, 6 ready, 7
	 * results, 8 volume. Codes 10 and 11 are ignored.
	 */
	final class EventDispatcher {
		SpeechContext listener;
		private SpeechRecognizer owner = SpeechRecognizer.this;
		private Handler handler;
		private HandlerThread handlerThread;
		private AudioWriter audioWriter;

		public EventDispatcher(SpeechContext l) {
			listener = l;
			boolean isUnitTest = Util.isUnitTesting();
			Looper sLooper = null;
			if (isUnitTest) {
				handlerThread = new HandlerThread(
						"handlerThread-SpeechEngine");
				handlerThread.start();
				sLooper = handlerThread.getLooper();
			}

			// In unit tests the listener is called on a private HandlerThread; otherwise it is
			// called on the main thread of the config's context.
			handler = new Handler(isUnitTest ? sLooper
					: owner.config.getContext().getMainLooper()) {
				@Override
				public final void handleMessage(Message msg) {
					Logger.debug(LOG_TAG,
							"mInternalHandler handleMessage, mInternalListener == null:"
									+ (listener == null) + ",msg.what:"
									+ msg.what);

					if (listener == null) {
						return;
					}
					switch (msg.what) {
					case 1:
						listener.onStatusChanged((Integer) msg.obj);
						break;
					case 2:
						listener.onSpeechBegin();
						break;
					case 3:
						Object[] recordData = (Object[]) msg.obj;
						long duration = (Long) recordData[1]; // 录音时长
						listener.onAudioData((byte[]) recordData[0], duration);
						break;
					case 4:
						listener.onSpeechEnd();
						break;
					case 5:
						listener.onError((AIError) msg.obj);
						break;
					case 6:
						listener.onReady((SpeechReadyInfo) msg.obj);
						break;
					case 7:
						listener.onResult((AIResult) msg.obj);
						break;
					case 8:
						listener.onRmsChanged((Float) msg.obj);
						break;
					case 10:
						@SuppressWarnings("unused")
						boolean partial = msg.arg1 != 0; 
						Object obj = msg.obj;
						break;
					case 11:
						break;
					}
				}
			};
			audioWriter = new AudioWriter();
		}

		public final void notifyInit(int code) {
			Message.obtain(handler, 1, code).sendToTarget();
		}

		/**
		 * The audio file is the request's record tag. If the writer fails to open, the file is
		 * cleared in the info, so the listener sees null and only a log records the cause.
		 */
		public void notifyReadyForSpeech(SpeechReadyInfo info) {
			String audioDebugPath = info.getAudioFile(); 
			if (audioDebugPath != null) {
				try {
					audioWriter.open(new File(audioDebugPath), owner.recorder);
				} catch (Exception e) {
					info.setAudioFile(null);
					String errorMsg = e.getMessage();
					if (errorMsg == null) {
						errorMsg = "unknown exception in onReadyForSpeech";
					}
					Logger.error(LOG_TAG, errorMsg);
				}
			}
			Message.obtain(handler, 6, info).sendToTarget();
		}

		public final void notifyRecordStart() {
			Message.obtain(handler, 2)
					.sendToTarget();
		}

		public void notifyBuffer(byte[] buffer, long duration) {
			Object[] recordData = new Object[] { buffer, duration };
			Message.obtain(handler, 3, recordData)
					.sendToTarget();
			// Each buffer reaches the listener and the AudioWriter, so a debug file holds the same
			// audio the listener saw.
			audioWriter.write(buffer);
			// The no-speech check runs on every buffer. With silenceTimeout 5000 ms, VAD on and no
			// speech start yet, a buffer arriving 5200 ms after recordStartTime reports 70904. The
			// idle gate in notifyError lets only the first such error through.
			if (owner.silenceTimeout > 0 
					&& owner.vadEnabled
					&& (owner.vadStatus == 0 || owner.vadStatus == -1) 
					&& System.currentTimeMillis() - owner.recordStartTime > owner.silenceTimeout) {
				AIError error = new AIError(70904, "没有检测到语音", owner.recordId);
				owner.dispatcher.notifyError(error);
			}
		}

		public final void notifyRecordStop() {
			Message.obtain(handler, 4).sendToTarget();

			// The writer is closed only when a record tag was set, matching the open in
			// notifyReadyForSpeech.
			String tag = owner.params.getRecordTag();
			if (!TextUtils.isEmpty(tag)) {
				audioWriter.close();
			}
		}

		/**
		 * Called from the queue thread and from the recorder's own thread. getAndSet makes the
		 * first caller alone stop the recorder, cancel the engine and post the error, and a null
		 * error becomes 70900.
		 */
		public final void notifyError(AIError error) {
			if (!owner.idle.getAndSet(true)) {
				if (owner.recorder != null) {
					owner.recorder.stop();
					owner.recorder = null;
				}

				if (owner.engine != null) {
					owner.engine.cancel();
				}
				if (error == null) {
					error = new AIError(70900, "未知错误");
				}
				Logger.warn(LOG_TAG, "SpeechEngine.onError():"
						+ error.toString());
				Message.obtain(handler, 5, error).sendToTarget();
				String recordId = owner.recordId;
				resetState();
			}
		}

		public void notifyResult(AIResult aiResult) {
			if (owner.idle.get()) {
				return;
			}
			Logger.debug(LOG_TAG, aiResult.toString());
			Message.obtain(handler, 7, aiResult)
					.sendToTarget();
			// A last result ends the request: running is cleared and the map emptied, so a new
			// start is accepted and stray callbacks for this id are dropped.
			if (aiResult.isLast()) {
				String recordId = aiResult.getRecordId();
				resetState();
			}
		}

		public void notifyWakeupResult(AIResult aiResult) {
			if (owner.idle.get()) {
				return;
			}
			try {
				JSONObject jsonObject = new JSONObject(aiResult.getResultObject().toString());
				JSONObject resultJson = jsonObject.getJSONObject("result");
				if (resultJson != null) {
					if (resultJson.has("wakeupValue")) {
						// A result is posted only while running, in local mode, and when it
						// carries wakeupValue. With a WakeupConfig, 3 is posted as not last, above
						// 3 as last, and below 3 not at all; other base configs post it as not
						// last. Posting here does not reset state.
						if (running.get() && owner.localMode) {
							BaseConfig baseConfig = owner.config.getBaseConfig();
							if (baseConfig != null) {
								if (baseConfig instanceof WakeupConfig) {
									int wakeupValue = resultJson.optInt("wakeupValue", -1);
									if (wakeupValue == 3) {
										aiResult.setLast(false);
									} else if (wakeupValue > 3) {
										aiResult.setLast(true);
									} else {
										return;
									}
								} else {
									aiResult.setLast(false);
								}
							}
							Message.obtain(handler, 7, aiResult).sendToTarget();
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		public final void notifyVolume(float vol) {
			Message.obtain(handler, 8, vol).sendToTarget();
		}

		/**
		 * 本次调用的生命周期结束
		 */
		public final void notifyFinish() {
			String recordId = owner.recordId;
			resetState();
		}

		/**
		 * Clears running and recordTypes but leaves idle as it is.
		 */
		private void resetState() {
			owner.running.set(false);
			synchronized (owner.recordTypes) { owner.recordTypes.clear(); }
			Logger.info(LOG_TAG, "finish");
		}
	}

	final class RecordCallback implements PlayerListener {
		@Override
		public final void onStart() {
			if (SpeechRecognizer.this.executor != null) {
				SpeechRecognizer.this.executor.execute(new Runnable() {
					public final void run() {
						String name = Thread.currentThread().getName();
						Thread.currentThread().setName(name + " - SpeechEngine : reord started");
						try {
							// The start time is taken when this task runs, and later buffer
							// durations and the no-speech timeout are measured from it.
							recordStartTime = System.currentTimeMillis();

							SpeechReadyInfo info = new SpeechReadyInfo();
							info.setRecordId(recordId);
							info.setTimestamp(recordStartTime);
							String tag = params.getRecordTag();
							info.setAudioFile(tag);
							if (running.get()) {
								dispatcher.notifyReadyForSpeech(info);
							}
						} finally {
							Thread.currentThread().setName(name);
						}
					}
				});
			}
			// These run on the recorder's calling thread, right after queueing, and reset the
			// per-recording counters before any buffer task can run.
			silenceTimeout = params.getNoSpeechTimeout();
			payloadSize = 0;
			vadStatus = -1;
		}

		@Override
		public final void onData(byte[] buffer, final int size) {
			// The bytes are copied before queueing, so the task keeps its own data whatever the
			// caller later does with buffer.
			final byte[] buffer2 = new byte[size];
			System.arraycopy(buffer, 0, buffer2, 0, size);
			if (SpeechRecognizer.this.executor != null) {
				SpeechRecognizer.this.executor.execute(new Runnable() {
					public final void run() {
						String name = Thread.currentThread().getName();
						Thread.currentThread().setName(name + " - SpeechEngine : buffer received");
						try {
							payloadSize += size;
							// With maxRecordDataSize 320000 and 3200-byte chunks, the 101st chunk
							// brings payloadSize to 323200 and reports 70905. Later chunks are
							// still fed, but the idle gate keeps any further errors back.
							if (maxRecordDataSize > 0 && payloadSize > maxRecordDataSize) {
								Logger.debug(LOG_TAG, "payloadSize: " + payloadSize);
								AIError error = new AIError(70905, "音频时长超出阈值(" + params.getMaxSpeechTime() + "s)", recordId);
								dispatcher.notifyError(error);
							}
							
							// The time since recording started, in milliseconds, is what the
							// listener receives as the duration.
							long mTimestamp = System.currentTimeMillis() - recordStartTime;
							engine.feed(buffer2);
							if (running.get()) {
								dispatcher.notifyBuffer(buffer2, mTimestamp);
							}
						} finally {
							Thread.currentThread().setName(name);
						}
					}
				});
			}
		}

		@Override
		public final void onStop() {
			// Acts only while a request is active. The queued task signals speech end and then
			// calls engine.stop, which finishes the request once earlier buffer tasks have fed
			// their audio.
			if (!idle.get() && executor != null) {
				executor.execute(new Runnable() {
					public final void run() {
						String name = Thread.currentThread().getName();
						Thread.currentThread().setName(
								name + " - SpeechEngine : record stopped");
						try {
							if (running.get()) {
								dispatcher.notifyRecordStop();
							}
							engine.stop();
							Logger.debug(LOG_TAG, "called aiEngine.stop() in onRecordStop.");
						} finally {
							Thread.currentThread().setName(name);
						}
					}
				});
			}
		}

		@Override
		public final void onError(Exception recordError) {
			// Recorder failures arrive on the recorder's thread and go straight to notifyError as
			// 70903, carrying the exception's message.
			SpeechRecognizer.this.dispatcher.notifyError(new AIError(70903, "异常: "
					+ recordError.getMessage(), SpeechRecognizer.this.recordId));
		}
	}
}
