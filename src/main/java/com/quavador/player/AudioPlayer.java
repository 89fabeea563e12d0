/*
 * Plays audio files one after another through a single MediaPlayer. enqueue starts playback when
 * the queue is empty or has already played through. The completion listener moves currentIndex to
 * the next file, and clearFiles deletes the files once the controller reports it has finished, or
 * on stop and release. enqueue and the completion callback share the queue and index. release must
 * come last, because a released MediaPlayer cannot be used again.
 */
package com.quavador.player;

import android.media.MediaPlayer;

import com.quavador.tts.TtsController;
import com.quavador.tts.TtsListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class AudioPlayer {
    private MediaPlayer player = new MediaPlayer();
    /**
     * Files stay in the list after they play. currentIndex marks the file playing and equals the
     * list size once all have finished.
     */
    private ArrayList<File> playQueue = new ArrayList();
    private int currentIndex = 0;
    private TtsListener callback;

    public final boolean isPlaying() {
        return this.player.isPlaying();
    }

    /**
     * No completion listener is set here, so playback does not move on to later queued files by
     * itself.
     */
    public AudioPlayer() {
    }

    public AudioPlayer(TtsController controller, TtsListener listener) {
        this.callback = listener;
        this.player.setOnCompletionListener(
            new MediaPlayer.OnCompletionListener() {
                public final void onCompletion(MediaPlayer mediaPlayer) {
                    if (AudioPlayer.this.playQueue.size() == 0) {
                        return;
                    }

                    // E.g. with three files queued, finishing the third moves the index to 3,
                    // which equals the size, so nothing more plays.
                    ++AudioPlayer.this.currentIndex;
                    if (AudioPlayer.this.currentIndex == AudioPlayer.this.playQueue.size()) {
                        // Queue played through: clean up only once the controller has finished
                        if (controller.isFinished()) {
                            AudioPlayer.this.clearFiles();
                            if (listener != null) {
                                listener.onComplete();
                            }
                        }
                    } else {
                        AudioPlayer.this.playFile((File)AudioPlayer.this.playQueue.get(AudioPlayer.this.currentIndex));
                    }
                }
            }
        );
    }

    public final void playFile(File file) {
        if (file != null && file.isFile()) {
            try {
                // reset returns the player to idle, which setDataSource requires before each new
                // file.
                this.player.reset();
                // The stream can close once the descriptor has been handed to the player.
                try (FileInputStream in = new FileInputStream(file)) {
                    this.player.setDataSource(in.getFD());
                }
                this.player.prepare();
                this.player.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public final void resume() {
        this.player.start();
    }

    public final void pause() {
        this.player.pause();
    }

    public final void stop() {
        this.player.stop();
        this.clearFiles();
    }

    public final void release() {
        this.clearFiles();
        this.player.release();
    }

    /**
     * The file is added only after the play decision, so the size checks see the queue as it was
     * before this file.
     */
    public final void enqueue(File file) {
        if (this.playQueue.size() == 0) {
            // The index resets only for a fresh queue, and only then does the listener get
            // onStart.
            this.currentIndex = 0;
            if (this.callback != null) {
                this.callback.onStart();
            }

            this.playFile(file);
        } else if (this.currentIndex == this.playQueue.size()) {
            // The queue played through before this file came, so it plays now.
            this.playFile(file);
        }

        this.playQueue.add(file);
    }

    public final void clearFiles() {
        // The finally clears the list even if a delete throws, so the next enqueue starts a fresh
        // queue from index 0.
        if (this.playQueue.size() != 0) {
            try {
                int i = 0;

                while (i < this.playQueue.size()) {
                    File file = this.playQueue.get(i);
                    if (file != null && file.exists()) {
                        file.delete();
                    }

                    ++i;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                this.playQueue.clear();
            }
        }
    }
}
