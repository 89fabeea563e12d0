/*
 * Plays local audio files through one MediaPlayer, either reporting progress to a PlayerListener
 * or playing a queue of files built by enqueue back to back. Queued playback runs from enqueue to
 * playFile to the constructor's completion handler, which advances index and calls playFile again
 * until the list is used up and config reports finished. Then the files are deleted and the
 * TTSPlayerListener is told. A PlayProgressTask on AITimer polls the MediaPlayer once a second;
 * start creates it, and pause, stop, release and completion cancel it.
 */
package com.quavador.playback;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.quavador.common.AITimer;
import com.quavador.common.FileLogger;
import com.quavador.tts.TTSPlayer;
import com.quavador.tts.TTSPlayerListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TimerTask;

/**
 * 使用MediaPlayer播放。
 * 
 */
public class AudioPlayer {

  /**
   * 每秒向监听者通知一次播放进度。
   */
  static final class PlayProgressTask extends TimerTask {
    private AudioPlayer player;

    private PlayProgressTask(AudioPlayer p) {
      player = p;
    }

    /**
     * Checked in run, so a run that starts after stopProgressTask skips its report.
     */
    boolean cancelled = false;

    @Override
    public final void run() {
      if (player.listener != null && !cancelled) {
        int total = player.mediaPlayer.getDuration()
            / 1000;
        int current = player.mediaPlayer
            .getCurrentPosition() / 1000;
        // Positions are whole seconds by integer division, so 59999 ms of a 60000 ms file gives 59
        // of 60. The equal reading is skipped because the setListener completion handler sends
        // (total, total) itself.
        if (current != total) {
          player.listener.onProgress(current, total, true);
        }
      }
    }
  }

  private static String tag = AudioPlayer.class
      .getSimpleName();

  private MediaPlayer mediaPlayer = new MediaPlayer();

  private PlayerListener listener;

  private TTSPlayerListener callback;

  private ArrayList<File> playlist = new ArrayList<File>();

  /**
   * Index of the file now playing. After the last file completes it equals playlist.size(), which
   * enqueue uses to resume playback.
   */
  private int index = 0;

  private TTSPlayer config;

  /**
   * Only playFile reads this, so setStreamType takes effect from the next file played.
   */
  private int streamType = AudioManager.STREAM_MUSIC;

  /** The playlist's completion handler, also run for a queued file that cannot be played. */
  private MediaPlayer.OnCompletionListener playNext;

  public final boolean isPlaying() {
    return mediaPlayer.isPlaying();
  }

  public AudioPlayer() {

  }

  public AudioPlayer(TTSPlayer config, TTSPlayerListener callback) {
    this.callback = callback;
    this.config = config;
    mediaPlayer.setOnCompletionListener(playNext = new MediaPlayer.OnCompletionListener() {
      public void onCompletion(MediaPlayer player) {
        if (playlist.size() == 0) {
          return;
        }
        index++;
        if (index == playlist.size()) {
          // If config is not finished, the list is kept with index at its size, so a later enqueue
          // resumes playback.
          if (config.isFinished()) {
            clearPlaylist();
            if (callback != null) {
              callback.onCompleted();
            }
          }
          return;
        }
        playFile(playlist.get(index));
      }
    });
  }

  public final void setListener(PlayerListener l) {
    listener = l;
    // This replaces the queue-advancing handler set by the constructor, so later completions
    // report to the listener instead of playing the next file. playNext still serves playFile's
    // error path.
    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      public void onCompletion(MediaPlayer player) {

        stopProgressTask();

        if (listener != null) {
          int total = mediaPlayer.getDuration() / 1000;
          listener.onProgress(total, total, true);
          listener.onCompleted();
        }
      }
    });

    mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
      public boolean onError(MediaPlayer player, int what,
          int extra) {

        stopProgressTask();

        // Returning false makes MediaPlayer also call the completion listener after the error.
        return false;
      }
    });

    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
      public void onPrepared(MediaPlayer player) {
        if (listener != null) {
          listener.onPrepared();
        }
      }
    });
  }

  public final void playFile(File file) {
    // A null or non-regular file is ignored without advancing the queue.
    if (file != null && file.isFile()) {
      try {
        // reset returns the player to idle, so setDataSource is allowed again for each file.
        mediaPlayer.reset();
        mediaPlayer.setAudioStreamType(streamType);

        FileLogger.debug(
          tag,
          "mediaPlayer(" + mediaPlayer 
              + ").setAudioStreamType="
              + streamType);



        try (FileInputStream is = new FileInputStream(file)) {
          mediaPlayer.setDataSource(is.getFD());
        }
        // prepare blocks until the player is ready, so start can follow at once.
        mediaPlayer.prepare();

        start();


      } catch (IOException e) {
        e.printStackTrace();
        // A file that fails to open or prepare is deleted and skipped.
        if (file != null && file.exists()) {
          file.delete();
        }
        // The queue goes on with the next file, or completes.
        if (playNext != null) {
          playNext.onCompletion(mediaPlayer);
        }
      }
    }
  }

  private void stopProgressTask() {
    if (progressTask != null) {
      progressTask.cancelled = true;

      progressTask.cancel();

      progressTask = null;
    }
  }

  private PlayProgressTask progressTask = null;

  public final void start() {
    mediaPlayer.start();

    if (listener != null) {
      // Only one progress task per player is scheduled at a time.
      stopProgressTask();
      progressTask = new PlayProgressTask(this);

      try {
        AITimer
            .getInstance()
            .schedule(progressTask, 0, 1000);
      } catch (IllegalStateException e) {
        // A scheduling failure is only printed; playback goes on without progress reports.
        e.printStackTrace();
      }
    }
  }

  public final void pause() {

    mediaPlayer.pause();

    // A progress task exists only when a listener is set.
    if (listener != null) {
      stopProgressTask();
    }
  }
  
  public final void stop() {
    
    mediaPlayer.stop();
    
    if (listener != null) {
      stopProgressTask();
    }
    
    // Stopping also deletes the queued files from disk.
    clearPlaylist();
  }

  public final void release() {
    clearPlaylist();

    if (listener != null) {
      stopProgressTask();
    }

    mediaPlayer.release();
  }

  public final void setVolume(float left, float right) {
    mediaPlayer.setVolume(left, right);
  }

  public final void setStreamType(int type) {
    streamType = type;
  }

  /**
   * enqueue file to play.
   */
  public final void enqueue(File file) {
    // Only the first file of an empty queue, or a file that comes after the queue has played
    // through, starts playing here; later files wait for the completion handler.
    playlist.add(file);
    // Example: two files have played and index has reached 2. Enqueuing a third makes the size 3,
    // so index == size - 1 and it plays at once.
    if (playlist.size() == 1) {
      // Reset here because clearPlaylist leaves index at its old value.
      index = 0;
      if (callback != null) {
        callback.onPrepared();
      }
      playFile(file);
    } else if (index == playlist.size() - 1) {
      playFile(file);
    }
  }

  public final void clearPlaylist() {
    if (playlist.size() == 0) {
      return;
    }
    try {
      for (int idx = 0; idx < playlist.size(); idx++) {
        File f = playlist.get(idx);
        if (f != null && f.exists()) {
          f.delete();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // The list is emptied even if a deletion throws.
      playlist.clear();
    }
  }
}
