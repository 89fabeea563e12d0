/*
 * Runs on AudioPlayer's play thread and writes each queued byte array to the AudioTrack in slices
 * of bufferSize bytes. While the track is paused or stopped it waits on the playHandler monitor
 * until the controller is IDLE again. Once the last piece is written and the controller is
 * finished, it posts onComplete, marks the controller STOPPED and stops the track.
 */
package com.quavador.tts;

import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.ByteArrayInputStream;
import java.io.IOException;

final class PlayHandler extends Handler {
	final AudioPlayer audioPlayer;

	PlayHandler(AudioPlayer player, Looper looper) {
		super(looper);
		this.audioPlayer = player;
	}

	@Override
	public final void handleMessage(Message msg) {
		super.handleMessage(msg);
		byte[] buffer;
		if ((buffer = (byte[]) msg.obj) == null) {
			return;
		}
		if (buffer.length == 0) {
			return;
		}
		ByteArrayInputStream inputStream = new ByteArrayInputStream(buffer);
		// E.g. 5000 bytes with a bufferSize of 2048 are written as 2048, 2048 and 904.
		byte[] chunk = new byte[audioPlayer.bufferSize];
		int readLength = 0;
		try {
			while ((readLength = inputStream.read(chunk)) != -1) {
				if (audioPlayer.audioTrack == null) {
					return;
				}
				switch (audioPlayer.audioTrack.getPlayState()) {
					case AudioTrack.PLAYSTATE_PAUSED:
					case AudioTrack.PLAYSTATE_STOPPED:
						// block until the controller is back in the IDLE state
						synchronized (audioPlayer.playHandler) {
							// A loop rather than a single wait, so a wake-up while the controller
							// is still paused or stopped waits again.
							while (audioPlayer.controller.getState() != TtsController.IDLE) {
								try {
									audioPlayer.playHandler.wait();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
						// Then the chunk read before the pause is written.
						if (audioPlayer.audioTrack != null) {
							audioPlayer.audioTrack.write(chunk, 0, readLength);
						}
						break;
					case AudioTrack.PLAYSTATE_PLAYING:
						audioPlayer.audioTrack
								.write(chunk, 0, readLength);
						break;
				}
			}

			audioPlayer.pendingChunks--;
			if (audioPlayer.pendingChunks <= 0
					&& audioPlayer.controller.isFinished()) {
				if (null != audioPlayer.listener) {
					// Posted so that onComplete runs on the callback handler's thread, not on the
					// play thread.
					audioPlayer.callbackHandler.post(new Runnable() {

						@Override
						public final void run() {
							audioPlayer.listener.onComplete();
						}
					});

				}
				audioPlayer.controller.state = TtsController.STOPPED;
				audioPlayer.audioTrack.stop();
				audioPlayer.pendingChunks = 0;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
