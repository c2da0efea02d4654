/*
 * Owns the single MediaPlayer and the current Playlist. Start intents carry the playback commands,
 * bound clients read state through the getters, and every change goes out as a local broadcast.
 * play() builds a fresh player for each track and prepares it asynchronously; onPrepared,
 * onCompletion and onError then move the state among Preparing, Playing, Paused and Stopped. The
 * static instance lets playlist loaders reach the running service and swap in reloaded copies of
 * its list.
 */
package com.midatec.aishwanahlabunda;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the screens' playlists with a MediaPlayer. It is started with the PLAY, PAUSE, STOP, NEXT and
 * PREVIOUS actions, bound for its state, and reports changes through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
  public enum State { Preparing, Playing, Paused, Stopped }

  private static final String P = "com.midatec.aishwanahlabunda.";

  /** The running service, for the playlist managers' static calls. */
  private static AudioService instance;

  public int shuffleProgress;
  private boolean resumePending;
  private Playlist playlist;
  private State state = State.Stopped;
  private MediaPlayer player;
  /**
   * True only between onPrepared and release(); the calls that need a prepared player check it
   * first.
   */
  private boolean prepared;
  private AudioItem currentItem;
  private String nowPlayingText = "";

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
  }

  @Override
  public void onDestroy() {
    release();
    instance = null;
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<AudioService>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = (intent != null) ? intent.getAction() : null;
    if (getPlayAction().equals(action)) {
      // A missing TRACK_INDEX means 0 and a negative one is raised to 0; play() ignores an index
      // past the end.
      int index = Math.max(intent.getIntExtra(P + "extra.TRACK_INDEX", 0), 0);
      // Play on the paused track resumes it.
      if ((state == State.Paused) && (playlist != null) &&
          AudioItem.areSame(playlist.getItem(index), currentItem)) {
        resume();
      } else {
        play(index);
      }
    } else if (getPauseAction().equals(action)) {
      if (state == State.Paused) {
        resume();
      } else if ((state == State.Playing) || (state == State.Preparing)) {
        if (state == State.Playing) {
          player.pause();
        }
        setState(State.Paused);
      }
    } else if (getStopAction().equals(action)) {
      release();
      setState(State.Stopped);
    } else if (getNextAction().equals(action) && (playlist != null) &&
        playlist.next(Playlist.AdvanceType.MANUAL)) {
      play(playlist.getCurrentIndex());
    } else if (getPreviousAction().equals(action) && (playlist != null) && playlist.previous()) {
      play(playlist.getCurrentIndex());
    }
    // With START_NOT_STICKY, the service is not recreated after its process is killed until it is
    // started again.
    return START_NOT_STICKY;
  }

  private void play(int index) {
    if ((playlist == null) || !playlist.isValidIndex(index)) {
      return;
    }
    playlist.setCurrentIndex(index);
    // Releasing first leaves only one player in existence and resets prepared for the new track.
    release();
    currentItem = playlist.getItem(index);
    nowPlayingText = (currentItem.title != null) ? currentItem.title : "";
    setState(State.Preparing);
    // Listeners get the Preparing state before TRACK_CHANGED and the new now-playing text.
    send(new Intent(P + "broadcast.TRACK_CHANGED"));
    send(new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED")
        .putExtra(P + "extra.NOW_PLAYING_TEXT", nowPlayingText));
    player = new MediaPlayer();
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    try {
      if (currentItem.isAsset()) {
        // Example: playlist folder "audio" and uri "intro.mp3" open "audio/intro.mp3" in the
        // assets.
        AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
        player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        fd.close();
      } else {
        player.setDataSource(currentItem.uri);
      }
      // Preparation runs asynchronously, and onPrepared or onError is called later.
      player.prepareAsync();
    } catch (IOException e) {
      fail();
    }
  }

  private void resume() {
    if (prepared) {
      player.start();
      setState(State.Playing);
    } else {
      // The player is not yet prepared, so Preparing makes onPrepared start it once it is ready.
      setState(State.Preparing);
    }
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    prepared = true;
    // A pause while preparing keeps the track paused once it is ready.
    if (state == State.Preparing) {
      mp.start();
      setState(State.Playing);
    }
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    // AUTOMATIC, unlike the MANUAL of the NEXT command, marks an advance at the end of a track;
    // when the playlist declines to advance, playback stops.
    if ((playlist != null) && (playlist.next(Playlist.AdvanceType.AUTOMATIC))) {
      play(playlist.getCurrentIndex());
    } else {
      release();
      setState(State.Stopped);
    }
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    fail();
    // Returning true marks the error as handled, so MediaPlayer does not also call onCompletion.
    return true;
  }

  /** Stops, then reports the error, so the screen's stop handling doesn't clear the message. */
  private void fail() {
    release();
    setState(State.Stopped);
    send(new Intent(P + "broadcast.ERROR")
        .putExtra(P + "extra.ERROR_MESSAGE", getString(R.string.error_playing_track, nowPlayingText)));
  }

  private void release() {
    if (player != null) {
      player.release();
      player = null;
    }
    prepared = false;
  }

  private void setState(State newState) {
    state = newState;
    if (playlist != null) {
      playlist.state = newState;
    }
    // Sent on every call, even when the state did not change.
    send(new Intent(P + "broadcast.STATE_CHANGED").putExtra(P + "extra.STATE", newState.name())
        .putExtra(P + "extra.PLAYER_TYPE", 0));
  }

  private void send(Intent intent) {
    // A receiver's IntentFilter must list CATEGORY_DEFAULT, because an intent only matches filters
    // that contain all of its categories.
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }

  public void seekTo(int ms) {
    if (prepared) {
      player.seekTo(ms);
      send(new Intent(P + "broadcast.POSITION_CHANGED").putExtra(P + "extra.SEEK_POSITION", ms));
    }
  }

  /**
   * A reloaded copy of the playing list that still holds the playing track takes the list's place,
   * at that track.
   */
  private static void follow(Playlist reloaded) {
    AudioService service = instance;
    // Nothing changes without a running service and a playing list, when the reloaded list is the
    // same object, or when isSameList says it is a different list.
    if ((service == null) || (reloaded == null) || (service.playlist == null) ||
        (service.playlist == reloaded) || !service.playlist.isSameList(reloaded)) {
      return;
    }
    int index = (service.currentItem != null) ? reloaded.indexOf(service.currentItem) : -1;
    // Example: the playing track sits at 4 in the reloaded copy, so the copy gets index 4 and the
    // service's state, and becomes the playing list. If the track is missing (-1), the old list
    // stays.
    if (index != -1) {
      reloaded.setCurrentIndex(index);
      reloaded.state = service.state;
      service.playlist = reloaded;
    }
  }

  public static void onPlaylistLoaded(Playlist playlist) {
    follow(playlist);
  }

  public static void onPlaylistExpanded(Playlist playlist) {
    follow(playlist);
  }

  public void setResumePending(boolean pending) {
    resumePending = pending;
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  /** A handed-over copy of the playing list with no current track takes it at the playing track. */
  public void setPlaylist(Playlist playlist) {
    // follow() may already install this list, but the assignment below replaces the list in every
    // case, also when follow() found no match.
    if ((playlist != null) && (playlist.getCurrentIndex() == -1)) {
      follow(playlist);
    }
    this.playlist = playlist;
  }

  public State getState() {
    return state;
  }

  public int getCurrentPosition() {
    // Returns -1 while nothing is prepared, which includes the Preparing state.
    return prepared ? player.getCurrentPosition() : -1;
  }

  public int getDuration() {
    return prepared ? player.getDuration() : -1;
  }

  public boolean isPlaying() {
    return state == State.Playing;
  }

  public boolean isPaused() {
    return state == State.Paused;
  }

  public boolean isStopped() {
    return state == State.Stopped;
  }

  /** Whether the track plays from the network rather than from the app's assets. */
  public boolean isStreaming() {
    // play() sets currentItem before the state leaves Stopped, so it is not null here.
    return (state != State.Stopped) && currentItem.isRemote();
  }

  public boolean hasActiveTrack() {
    return state != State.Stopped;
  }

  public String getNowPlayingText() {
    return nowPlayingText;
  }

  public AudioItem getCurrentItem() {
    return currentItem;
  }

  public void setRepeatMode(Playlist.RepeatMode mode) {
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
  }

  public Playlist.RepeatMode getRepeatMode() {
    // With no list, OFF and SEQUENTIAL are reported as the defaults.
    return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
  }

  public Playlist.ShuffleMode getShuffleMode() {
    return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }

  /**
   * Start intents must use these exact action strings, since onStartCommand compares them with
   * equals.
   */
  public String getPlayAction() {
    return P + "audio.action.PLAY";
  }

  public String getPauseAction() {
    return P + "audio.action.PAUSE";
  }

  public String getStopAction() {
    return P + "audio.action.STOP";
  }

  public String getNextAction() {
    return P + "audio.action.NEXT";
  }

  public String getPreviousAction() {
    return P + "audio.action.PREVIOUS";
  }
}
