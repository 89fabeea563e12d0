/*
 * Plays synthesized audio in one of two modes chosen by setMode. In "native" mode, start builds a
 * mono 16-bit AudioTrack and its own play thread. writeAudio then queues byte arrays as messages
 * to PlayHandler, which writes them to the track, while pause, resume and stop act on the track
 * directly. In "cloud" mode, each writeAudio call is saved as a numbered file in the app cache
 * directory and queued on a separate player object that handles playback. pendingChunks is shared
 * with PlayHandler, which counts it down to detect the end of playback.
 */
package com.quavador.tts;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.quavador.common.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AudioPlayer {

	private Context context;
	TtsController controller;
	private String tag = AudioPlayer.class.getName();
	/**
	 * Rate in Hz used both for the buffer-size query and for the track itself.
	 */
	private int sampleRate = 16000;
	private String mode;
	private com.quavador.player.AudioPlayer cloudEngine = null;
	AudioTrack audioTrack = null;
	int bufferSize = 0;
	TtsListener listener;
	Handler callbackHandler;
	private ByteArrayOutputStream buffer;
	private HandlerThread playThread;

	/**
	 * Counts pieces handed to writeAudio that are not done yet: raised here and lowered by
	 * PlayHandler after each native piece is written; in cloud mode it numbers the cache files.
	 */
	int pendingChunks;
	Handler playHandler;

	public AudioPlayer(Context context, TtsController controller,
					   Handler handler) {
		this.context = context;
		this.controller = controller;
		this.callbackHandler = handler;
	}

	public final void setListener(TtsListener listener) {
		this.listener = listener;
	}

	public final void setMode(String mode) {
		this.mode = mode;
	}

	/**
	 * In native mode this must run before writeAudio, which drops data while playHandler is null.
	 * A repeated call releases the previous track, which also quits its play thread, before
	 * building new ones.
	 */
	public final void start() {
		if ("native".equals(mode)) {
			if (null != audioTrack) {
				this.release();
			}
			bufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT);

			Logger.debug(tag, "min AudioTrack Buffer size = " + bufferSize);
			// The track buffer is twice the reported minimum, e.g. a minimum of 1280 bytes gives
			// 2560.
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
					AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
					bufferSize << 1, AudioTrack.MODE_STREAM);

			if (playThread != null) {
				playThread.quit();
				playThread = null;
			}
			playThread = new HandlerThread("TTSPlayThread");
			playThread.start();
			playHandler = new PlayHandler(this, playThread.getLooper());

			if (null != listener) {
				listener.onStart();
			}

			// Playing starts before any data arrives, so PlayHandler finds the track PLAYING and
			// writes straight through.
			audioTrack.play();
			pendingChunks = 0;

		} else if ("cloud".equals(mode)) {
			// The player of an earlier synthesis is freed first.
			if (cloudEngine != null) {
				cloudEngine.release();
			}
			cloudEngine = new com.quavador.player.AudioPlayer(controller,
					listener);
			pendingChunks = 0;
		}
	}

	public final void resume() {
		if ("native".equals(mode)) {
			if (null == playHandler) {
				return;
			}
			try {
				// Only a paused track is restarted; the notify wakes a PlayHandler thread waiting
				// on the playHandler monitor, which then rechecks the controller state.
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
					Logger.info(tag, "player is stoped");
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if ("cloud".equals(mode)) {
			if (cloudEngine != null) {
				cloudEngine.resume();
			}
		}
	}

	public final int getPlayState() {
		if ("native".equals(mode)) {
			if (null == audioTrack) {
				return AudioTrack.PLAYSTATE_STOPPED;
			}
			return audioTrack.getPlayState();
		}
		// Outside native mode 0 is returned, so the value means something only in native mode.
		return 0;
	}

	public final void pause() {
		if ("native".equals(mode)) {
			try {
				if (null == audioTrack) {
					return;
				}
				if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
					audioTrack.pause();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if ("cloud".equals(mode)) {
			if (cloudEngine != null) {
				cloudEngine.pause();
			}
		}
	}

	public final void stop() {
		if ("native".equals(mode)) {
			try {
				if (null == audioTrack) {
					return;
				}
				audioTrack.stop();
				if (playThread != null) {
					// Quitting the looper discards messages not yet handled, so queued audio is
					// not played after a stop.
					this.playThread.getLooper().quit();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if ("cloud".equals(mode)) {
			try {
				if (cloudEngine != null && cloudEngine.isPlaying()) {
					cloudEngine.stop();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Unlike stop, this frees the track and forgets the play thread, so start must run again
	 * before more native audio can play.
	 */
	public final void release() {
		if ("native".equals(mode)) {
			try {
				if (null == audioTrack) {
					return;
				}
				audioTrack.stop();
				audioTrack.release();
				audioTrack = null;
				pendingChunks = 0;
				if (playThread != null) {
					playThread.quit();
					playThread = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if ("cloud".equals(mode)) {
			if (cloudEngine != null) {
				cloudEngine.release();
			}
		}
	}

	public final void writeAudio(byte[] buffer) {
		if ("native".equals(mode)) {
			if (playHandler != null) {
				if (buffer == null || buffer.length == 0) {
					return;
				}
				pendingChunks++;

				try {
					// The array travels as the message object with what set to 0; PlayHandler
					// reads only obj.
					Message.obtain(playHandler, 0, buffer).sendToTarget();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		} else if ("cloud".equals(mode)) {
			if (buffer == null || buffer.length == 0) {
				return;
			}
			if (this.buffer == null) {
				this.buffer = new ByteArrayOutputStream();
			}
			pendingChunks++;

			// The third call since start writes "3.mp3"; start resets the counter, so file names
			// repeat with each new synthesis.
			File tmpMp3 = new File(context.getCacheDir(), pendingChunks
					+ ".mp3");
			try {
				this.buffer.write(buffer);

				try (FileOutputStream out = new FileOutputStream(tmpMp3)) {
					this.buffer.writeTo(out);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {

				try {
					// Emptied after each write so that the next file holds only the next call's
					// bytes rather than everything so far.
					this.buffer.reset();
					this.buffer.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// If start has not built the cloud player yet, the file is written but not queued.
			if (cloudEngine != null) {
				cloudEngine.enqueue(tmpMp3);
			}

		}

	}

}
