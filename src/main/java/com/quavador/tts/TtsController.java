/*
 * Splits a text into short pieces, sends them one at a time to the synthesis engine and forwards
 * the audio to AudioPlayer. start loads the text and sends the first piece. Engine results reach
 * speechListener, which gathers a piece's audio in audioBuffer and starts the player on the first
 * result. On a piece's last result it writes the audio to the player, may append it to the save
 * file, and asks speakPending for the next piece. The busy and inFlight flags let pause, resume
 * and stop break into this chain. When the text runs out, finishSynthesis sets finished, which
 * PlayHandler checks before reporting completion.
 */
package com.quavador.tts;

import android.content.Context;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.quavador.EngineConfig;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.client.EngineSelector;
import com.quavador.common.Logger;
import com.quavador.common.Util;
import com.quavador.speech.SpeechContext;
import com.quavador.speech.SpeechReadyInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TtsController {

	enum PlayState {
		IDLE, PAUSE, STOPED
	}

	/**
	 * PlayHandler also writes this field, setting it to STOPPED when playback ends.
	 */
	public PlayState state = STOPPED;
	public static final PlayState IDLE = PlayState.IDLE;
	private static PlayState PAUSE = PlayState.PAUSE;
	public static final PlayState STOPPED = PlayState.STOPED;

	private String tag = TtsController.class.getName();
	private TtsListener listener;
	private String mode = "native";

	private String punctuation = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？\n]";
	private StringBuilder textBuffer = new StringBuilder();
	private StringBuilder stringBuilder = new StringBuilder();
	private Pattern pattern = Pattern
			.compile("[，。；？！?;!]|(\\.\\s)|(\\,\\s)");
	/**
	 * Longest piece in characters; start sets 40 for native and 50 for cloud mode.
	 */
	private int maxLen = 40;

	private AudioPlayer player;
	private EngineSelector engineClient;
	private SpeechContext speechListener = new SpeechContext() {

		@Override
		public final void onSpeechBegin() {

		}

		@Override
		public final void onRmsChanged(float rmsdB) {

		}

		@Override
		public final void onStatusChanged(int percent) {

			if (null != listener)
				listener.onProgress(percent);
		}

		@Override
		public final void onResult(AIResult result) {

			// Results arriving after stop or release are dropped, since both set state to STOPPED
			// first.
			if (state != STOPPED && textBuffer != null) {
				Logger.info(tag,
						"TTSPlayer data length = "
								+ ((byte[]) result.getResultObject()).length);
				if (result.isLast()) {

					if (null != player) {
						byte[] totalBuffer = audioBuffer.toByteArray();
						// Only the first result of the text keeps its 44-byte header in
						// audioBuffer, so for the first piece the header is stripped here; later
						// pieces already hold raw samples.
						if (totalBuffer.length > 44) {
							// RIFF格式取0,1,2,3位
							if (totalBuffer[0] == 0x52
									&& totalBuffer[1] == 0x49
									&& totalBuffer[2] == 0x46
									&& totalBuffer[3] == 0x46) {

								byte[] audioData = new byte[totalBuffer.length - 44];
								System.arraycopy(totalBuffer, 44, audioData, 0,
										audioData.length);
								player.writeAudio(audioData);

							} else {
								player.writeAudio(totalBuffer);
							}
						} else if (totalBuffer.length > 0
								&& totalBuffer.length <= 44) {
							player.writeAudio(totalBuffer);
						}
					}

					if (!TextUtils.isEmpty(savePath)) {
						// The saved bytes keep the first piece's header, so the file holds one
						// header followed by the raw samples of all pieces, and fixWavHeader
						// patches its sizes at the end.
						saveAudio(audioBuffer.toByteArray());
					}

					try {
						audioBuffer.reset();
						audioBuffer.flush();
					} catch (IOException e) {
						e.printStackTrace();
					}

					// Cleared before speakPending so that it sends the next piece; if pause has
					// set busy, speakPending(false) leaves the chain halted until resume.
					inFlight = false;
					speakPending(!busy);
				} else {
					if ("native".equals(mode)) {
						byte[] audio = null;
						// The first result is kept whole, header included; later results lose a
						// 44-byte prefix when their first four bytes match the signature.
						if (firstChunk) {
							audio = ((byte[]) result.getResultObject());
							if (0 < audio.length) {
								appendAudio(audio);
							}
						} else {
							audio = (byte[]) result.getResultObject();
							if (audio.length > 44) {
								if (audio[0] == 0x52 && audio[1] == 0x49
										&& audio[2] == 0x46 && audio[3] == 0x46) {
									byte[] audioData = new byte[audio.length - 44];
									System.arraycopy(audio, 44, audioData, 0,
											audioData.length);
									appendAudio(audioData);
								} else {
									appendAudio(audio);
								}
							} else if (audio.length > 0) {
								appendAudio(audio);
							}
						}
					} else if ("cloud".equals(mode)) {
						byte[] audio = (byte[]) result.getResultObject();
						if (audio.length > 0) {
							appendAudio(audio);
						}
					}

					if (firstChunk) {
						firstChunk = false;
						if (null != player) {
							// The player is built on the first result, before any audio reaches
							// writeAudio, which in native mode needs the play thread to exist.
							player.start();
						}
					}
				}
			}

		}

		@Override
		public final void onError(AIError error) {

			if (null != listener)
				listener.onError(error);
		}

		@Override
		public final void onReady(SpeechReadyInfo readyInfo) {

		}

		@Override
		public final void onAudioData(byte[] arg0, long arg1) {

		}

		@Override
		public final void onSpeechEnd() {

		}
	};

	/**
	 * True after pause, stop or release, so that the last result of the piece in flight does not
	 * send another; a speakPending(true) call clears it.
	 */
	private boolean busy = false;
	/** A piece has gone to the engine and its last result has not come yet. */
	private boolean inFlight = false;

	/**
	 * True from start until the first engine result of the text.
	 */
	private boolean firstChunk = false;
	private boolean finished = false;

	private ByteArrayOutputStream audioBuffer = new ByteArrayOutputStream();
	private FileOutputStream fileOutput;
	private String savePath;
	private TtsRequest request;

	private HandlerThread handlerThread;
	private Handler handler;

	/**
	 * Takes the next piece off the front of textBuffer, clearing and reusing the shared
	 * stringBuilder. With "Hello, world. Bye", the ", " at index 5 gives "Hello,", then the ". "
	 * at index 6 gives " world.", and " Bye" is taken whole. If the first delimiter lies past
	 * maxLen, or there is none and the text has at least maxLen characters, the first maxLen
	 * characters are taken. A piece of only punctuation is skipped by recursion, and an empty
	 * builder means the text is used up.
	 */
	private StringBuilder nextString() {
		stringBuilder.delete(0, stringBuilder.length());
		if (textBuffer.length() > 0) {
			Matcher match = pattern.matcher(textBuffer);
			if (match.find()) {
				// The + 1 keeps the delimiter's first character in the piece; for ", " the space
				// stays in textBuffer.
				int index = textBuffer.indexOf(match.group());
				Logger.debug(tag, "match.group = " + match.group() + " index = "
						+ index);
				if (index <= maxLen) {
					String string = textBuffer
							.substring(0, index + 1);

					stringBuilder.append(string);
					textBuffer.delete(0, string.length());
				} else {
					String string = textBuffer.substring(0, maxLen);

					stringBuilder.append(string);
					textBuffer.delete(0, string.length());
				}

			} else {

				if (textBuffer.length() < maxLen) {
					String string = textBuffer.toString();

					textBuffer.delete(0, string.length());
					stringBuilder.append(string);
				} else {
					String string = textBuffer.substring(0, maxLen);

					textBuffer.delete(0, string.length());
					stringBuilder.append(string);
				}

			}
		}
		if (stringBuilder.length() > 0) {
			String str = stringBuilder.toString();
			if (TextUtils.isEmpty(str
					.replaceAll(punctuation, ""))) {
				stringBuilder = nextString();
			}
		}
		return stringBuilder;
	}

	public TtsController(Context context, EngineConfig engineConfig) {

		if (null == engineClient)
			engineClient = new EngineSelector(speechListener, engineConfig);

		boolean isTest = Util.isUnitTesting();
		if (isTest) {
			handlerThread = new HandlerThread("handlerThread-SpeechEngine");
			handlerThread.start();
		}
		// Callbacks posted through this handler run on the main looper, or on a dedicated thread
		// under unit tests.
		handler = new Handler(isTest ? handlerThread.getLooper() : engineConfig
				.getContext().getMainLooper());
		player = new AudioPlayer(context, this, handler);
	}

	public final void setListener(TtsListener listener) {
		this.listener = listener;
		if (null != player) {
			player.setListener(listener);
		}
	}

	public final PlayState getState() {
		return state;
	}

	/**
	 * With false it only records busy. With true while a piece is in flight it just clears busy,
	 * since that piece's last result will carry on. Otherwise it sends the next piece, or finishes
	 * when no text is left. finishSynthesis calls back with false, but the final assignment still
	 * leaves busy false after a true call.
	 */
	private void speakPending(boolean speak) {
		// A piece still on its way leads on to the next one when its last result comes.
		if (speak && inFlight) {
			busy = false;
			return;
		}
		if (speak) {
			String string = nextString().toString();
			if (TextUtils.isEmpty(string)) {
				this.finishSynthesis();
			} else {

				if (null == engineClient) {
					finishSynthesis();
					return;
				} else {
					request.speakChunk(string);
					// Set before the engine starts, so a last result delivered during start still
					// clears it.
					inFlight = true;
					engineClient.start(request);

					Logger.info(tag, string);
				}
			}
		}
		busy = !speak;
	}

	public final void start(TtsRequest request) {
		this.request = request;
		// The recorder name selects "native" or "cloud"; with any other value, every mode-specific
		// branch in this class and in AudioPlayer is skipped.
		mode = request.getRecorderName();
		textBuffer = new StringBuilder(request.buildExtraJson().replaceAll(
				"\r", ""));
		// Text with nothing but punctuation to synthesize is rejected, as without the service.
		if (TextUtils.isEmpty(textBuffer.toString().replaceAll(punctuation, ""))) {
			if (null != listener) {
				listener.onError(new AIError(72203, "无效的合成文本"));
			}
			return;
		}
		if (null != player) {
			player.setMode(mode);
		}

		if ("native".equals(mode)) {
			maxLen = 40;
		} else if ("cloud".equals(mode)) {
			maxLen = 50;
		}
		// Reset for each text so that its first result starts the player and completion waits for
		// this text's end.
		firstChunk = true;
		finished = false;
		state = IDLE;
		// Audio of a piece that a stop cut off is not part of this text.
		audioBuffer.reset();
		inFlight = false;
		speakPending(true);
	}

	public final void resume() {

		if (PAUSE != state) {
			return;
		}

		// Set before player.resume so that the PlayHandler woken by its notify sees IDLE and
		// leaves its wait.
		state = IDLE;

		if (null == player) {
			speakPending(true);
			return;
		}

		if ("native".equals(mode)) {
			int playState = player.getPlayState();
			// A track that has already stopped is not resumed and no further piece is sent, so
			// busy stays true.
			if (playState == AudioTrack.PLAYSTATE_STOPPED) {
				return;
			}
			speakPending(true);
			player.resume();
		} else if ("cloud".equals(mode)) {
			speakPending(true);
			player.resume();
		}
	}

	public final void pause() {

		if (IDLE != state) {
			return;
		}
		// Marks busy so that the piece in flight does not send another when its last result comes.
		speakPending(false);
		state = PAUSE;

		if (null != player) {
			player.pause();
		}
	}

	public final void stop() {

		if (STOPPED == state) {
			return;
		}

		state = STOPPED;

		if (null != engineClient) {
			engineClient.onStop();
		}

		speakPending(false);
		// Cleared so that speakPending no longer waits on a result that onResult will drop while
		// state is STOPPED.
		inFlight = false;

		if (null != player) {
			player.stop();
		}
		closeSaveFile();
	}

	/**
	 * Closes the save file of a text that a stop or release cut off, with its header patched.
	 */
	private void closeSaveFile() {
		if (fileOutput == null) {
			return;
		}
		if ("native".equals(mode)) {
			fixWavHeader();
		}
		try {
			fileOutput.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		fileOutput = null;
	}

	private void finishSynthesis() {

		if (this.textBuffer != null) {
			this.textBuffer.delete(0, this.textBuffer.length());
		}
		speakPending(false);
		// PlayHandler checks this flag once its pending count reaches zero.
		finished = true;
		if (!TextUtils.isEmpty(savePath)) {
			try {
				if ("native".equals(mode)) {
					fixWavHeader();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (fileOutput != null) {
						fileOutput.close();
						fileOutput = null;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public final boolean isFinished() {
		return finished;
	}

	public final void release() {
		state = STOPPED;

		if (textBuffer != null) {
			this.textBuffer.delete(0, this.textBuffer.length());
		}

		speakPending(false);
		busy = false;
		inFlight = false;
		closeSaveFile();

		if (null != player) {
			player.release();
			// With player and engine gone, a later start finds no engine and goes straight to
			// finishSynthesis.
			player = null;
		}

		if (null != engineClient) {
			Logger.info(tag, "engine release in TTSPlayer");
			engineClient.onCancel();
			engineClient = null;
		}

	}

	public final void setSavePath(String savePath) {
		this.savePath = savePath;
	}

	/**
	 * Opens the file once per text and appends each piece; the file stays open until
	 * finishSynthesis, stop or release closes it.
	 */
	private void saveAudio(byte[] bytes) {

		if (TextUtils.isEmpty(savePath)) {
			return;
		}

		if (fileOutput == null && !TextUtils.isEmpty(savePath)) {

			File path = new File(savePath);
			File outputDir = path.getParentFile();
			if (null != outputDir) {
				if (outputDir.exists()) {
					// A file standing where the parent directory belongs is deleted and replaced
					// by a directory.
					if (outputDir.isFile()) {
						outputDir.delete();
						outputDir.mkdirs();
					}
				} else {
					outputDir.mkdirs();
				}
			}

			try {
				// Append mode keeps any bytes already at savePath in front of the new audio, and
				// fixWavHeader counts them in the file length.
				fileOutput = new FileOutputStream(path, true);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		if (fileOutput != null) {

			try {
				fileOutput.write(bytes);

				fileOutput.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	private void appendAudio(byte[] data) {
		if (audioBuffer != null) {
			audioBuffer.write(data, 0, data.length);
		}
	}

	// patches the RIFF chunk size and the data chunk size of the saved WAV file
	private synchronized void fixWavHeader() {

		if (TextUtils.isEmpty(savePath)) {
			return;
		}

		RandomAccessFile file;
		try {
			file = new RandomAccessFile(savePath, "rw");
		} catch (Exception e) {
			// If the file cannot be opened, the sizes stay unpatched and nothing is reported.
			return;
		}
		try {
			// A 32044-byte file gets 32036 at offset 4 and 32000 at offset 40; reverseBytes turns
			// RandomAccessFile's big-endian writeInt into the header's little-endian order.
			int totalAudioSize = (int) file.length();
			file.seek(4L);
			file.writeInt(Integer.reverseBytes(totalAudioSize - 8));
			file.seek(40L);
			file.writeInt(Integer.reverseBytes(totalAudioSize - 44));

		} catch (Exception e) {

		} finally {
			try {
				file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

}
