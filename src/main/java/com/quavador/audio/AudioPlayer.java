/*
 * Plays a queue of audio files one after another on a single MediaPlayer and reports progress to a
 * TTS listener. enqueue starts the first file at once and fires onPrepared, and the completion
 * callback then moves on to each next file. When the last file ends and the TTSPlayer reports
 * synthesis finished, the played files are deleted from disk and onCompleted fires. stop and
 * release also delete the queued files.
 */
package com.quavador.audio;

import android.media.MediaPlayer;

import com.quavador.tts.TTSPlayer;
import com.quavador.tts.TTSPlayerListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class AudioPlayer {
    private MediaPlayer player = new MediaPlayer();
    private TTSPlayerListener listener;
    private ArrayList<File> playlist = new ArrayList<File>();
    /**
     * Position of the file now playing; equals the list size once every queued file has played.
     */
    private int index = 0;

    /**
     * With no completion listener, files after the first are never started in turn and onCompleted
     * never fires.
     */
    public AudioPlayer() {

    }

    public AudioPlayer(final TTSPlayer config, final TTSPlayerListener listener) {
        this.listener = listener;
        this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                if (playlist.size() == 0) {
                    return;
                }
                index++;
                // After the last file, the list is cleared and onCompleted fires only when
                // the synthesis has finished; otherwise index stays at the list size.
                if (index == playlist.size()) {
                    if (config.isFinished()) {
                        clearPlaylist();
                        if (listener != null) {
                            listener.onCompleted();
                        }
                    }
                } else {
                    play(playlist.get(index));
                }
            }
        });
    }

    public final boolean isPlaying() {
        return player.isPlaying();
    }

    public final void play(File file) {
        if (file != null && file.isFile()) {
            try {
                // reset returns the player to its idle state so a new data source can be set,
                // whatever state it was in.
                player.reset();
                try (FileInputStream in = new FileInputStream(file)) {
                    player.setDataSource(in.getFD());
                }
                player.prepare();
                player.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public final void resume() {
        player.start();
    }

    public final void pause() {
        player.pause();
    }

    public final void stop() {
        player.stop();
        clearPlaylist();
    }

    public final void release() {
        this.clearPlaylist();
        player.release();
    }

    /**
     * Example: enqueue A on an empty list plays A with index 0, and enqueue B only adds it. A's
     * end plays B. If B ends before synthesis finishes, index stays 2, so a later C plays as soon
     * as it is added.
     */
    public final void enqueue(File file) {
        if (playlist.size() == 0) {
            index = 0;
            if (listener != null) {
                listener.onPrepared();
            }
            play(file);
        } else if (index == playlist.size()) {
            // The list played through before this file came, so it plays now.
            play(file);
        }
        playlist.add(file);
    }

    public final void clearPlaylist() {
        if (playlist.size() == 0) {
            return;
        }
        try {
            for (int i = 0; i < playlist.size(); i++) {
                File file = playlist.get(i);
                if (file != null && file.exists()) {
                    file.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            playlist.clear();
        }
    }
}
