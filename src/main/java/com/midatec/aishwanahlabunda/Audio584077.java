/*
 * Presents a list of audio tracks with play, pause, previous, next, shuffle and repeat controls,
 * and drives playback through a bound audio service instead of playing anything itself. onCreate
 * either builds the list from resource arrays or asks the playlist manager service for it, and
 * PlaylistManagerReceiver later installs the loaded or expanded list. onStart binds the playback
 * and cache services and registers three local receivers; onStop undoes each of these. The shared
 * playlist and audioService fields are compared with isSameList to decide whether a button press
 * or broadcast concerns this screen's list. Per-track context actions set ringtones after
 * permission prompts, share text, manage downloads or show a track-info dialog filled by a
 * background lookup.
 */
package com.midatec.aishwanahlabunda;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for each transport button and as both the track-click and
 * track-context-menu listener handed to the list adapter. Row taps arrive in onTrackClick and long
 * presses in onCreateTrackContextMenu.
 */
public class Audio584077 extends AndromoActivity implements View.OnClickListener,
    AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener {
  // Members
  private static boolean firstLaunch = true;
  /**
   * Assigned in onCreate and then read without null checks by playTrack, updatePlayerUi and the
   * receivers, so those paths assume onCreate has already run.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Looked up again on each updatePlayerUi call and cleared in onStop; while it is null the
   * position broadcast and progressUpdater skip their seek-bar updates.
   */
  private SeekBar seekBar;
  /**
   * Cached title view. playTrack and onStop set it to null, which makes the next updatePlayerUi
   * rewrite the title from the service's now-playing text.
   */
  private TextView titleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * True when the resource arrays allow the list to be expanded; it decides whether onStop saves
   * the list and onRestart reloads or re-expands it, and it survives recreation in the saved
   * state.
   */
  private boolean playlistExpandable;
  /**
   * Set in onCreate only for a fresh start that did not come from a notification, then consumed
   * once by whichever of onServiceConnected or refreshPlaylistView first has both a playlist and a
   * service.
   */
  private boolean autoPlayPending;
  /**
   * Set to true when the instance is retained across a configuration change and cleared again in
   * onPause.
   */
  private boolean wasPaused;
  private CacheRequest pendingLoad;
  /**
   * The list this screen shows. After onServiceConnected adopts the service's instance it is the
   * same object the service plays from, so index or mode changes made here reach playback too.
   */
  private Playlist playlist;
  private LocalBroadcastManager broadcastManager;
  /**
   * -1 means not yet resolved; onCreate fills it from AppInfo, and the share actions pass it when
   * looking up the app name.
   */
  int themeColor = -1;
  /**
   * Together with pendingTrackAction, remembers a ringtone action across permission dialogs and
   * the settings screen: code 1 is ringtone, 2 notification, 3 alarm. -1 in either field means
   * nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackAction = -1;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlaybackMode playerType = PlaybackMode.STREAM;
  private Toast toast = null;
  /**
   * Both icon colours start as the same white with alpha 0xdf until applyThemeColors derives them
   * from the toolbar theme or the swatch colour.
   */
  private int activeIconColor = 0xdfffffff;
  private int inactiveIconColor = 0xdfffffff;
  /**
   * serviceBound turns true only when the connection callback runs, whereas serviceBindRequested
   * turns true as soon as bindService is called; onStart checks both so it never issues a second
   * bind while one is outstanding.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  /**
   * Feature switches for the track context menu and the share action; both the menu builders and
   * the selection handlers check them.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareMenuAsAction = true;
  /**
   * Last text given to setTrackTitle, kept even when no title view exists. It is saved across
   * recreation and compared with the no_track string to tell whether a real title is showing.
   */
  private String statusText;
  private int toolbarColor;
  /**
   * Flipped by titleBlinker on each tick; when true, the next tick makes the time view visible.
   */
  private boolean titleBlinkOn = false;
  /**
   * Created on the thread that constructs the activity, the main thread, so runnables posted from
   * lookup callbacks touch views safely.
   */
  private final Handler handler = new Handler();
  /**
   * Shared by every instance; isParentReachable asks it whether the parent screen can be reached.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  private MenuItem refreshItem;
  /**
   * Records a request to show refresh progress made before the options menu exists;
   * onCreateOptionsMenu replays it once refreshItem is found.
   */
  private boolean refreshSpinning;
  /**
   * Decides whether the refresh item stays in the options menu at all; set when the playlist is
   * expandable and carried across recreation.
   */
  private boolean needRefreshAction;
  /**
   * Rotation of the default display read in onCreate; -1 until then.
   */
  private int displayRotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. It wins over
   * autoPlayPending and is reset to -1 after one attempt, whether or not that attempt started
   * playback.
   */
  private int autoPlayTrack = -1;

  /**
   * This is the interface to the Audio Service.
   */
  private AudioService audioService;

  /**
   * This is the interface to the Audio Cache Service.
   */
  private AudioCacheService audioCacheService;

  /**
   * The binder is cast to ServiceBinder and its serviceRef dereferenced, so the activity calls the
   * service object directly for state queries while play, pause and stop still go through
   * startService intents.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder rawBinder) {
      // Retrieve a reference to the service.
      audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();

      // Marks the bind complete; playTrack uses this to choose between binding again and simply
      // refreshing the player UI.
      serviceBound = true;

      // Make sure the UI is in a valid state.
      updatePlayerUi();

      // See if the service thinks it's paused.
      if ((audioService != null) && isCurrentPlaylistPlaying() &&
          (audioService.getState() == AudioService.State.Paused)) {
        // We're paused, start the blinker.
        if (titleBlinker != null) {
          // Restarts the blinking time display when the screen is rebuilt while the service is
          // paused on this list.
          titleBlinker.start();
        }
      }

      // Reconciles lists: if the service already holds the same non-empty list, the activity
      // adopts the service's object; if the service has no list or an empty one, it is given this
      // screen's list. A service busy with a different non-empty list is left alone.
      if ((playlist != null) && (audioService != null)) {
        Playlist audioServicePlaylist = audioService.getPlaylist();
        if ((audioServicePlaylist != null) && (audioServicePlaylist.size() != 0)) {
          // Audio service has a playlist and it's not empty. See if we're interested.
          if (playlist.isSameList(audioServicePlaylist)) {
            // Sharing the service's instance means later setCurrentIndex, previous, next and mode
            // changes act on the very object the service plays from.
            playlist = audioServicePlaylist;
            // Resets the shuffle progress and resume flag together with the list hand-off, as
            // playTrack and syncServicePlaylist do.
            audioService.shuffleProgress = 0;
            audioService.setResumePending(false);

            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(audioServicePlaylist);
            }
          }
        } else {
          // Tell the audio service to use our playlist.
          audioService.setPlaylist(playlist);
          audioService.shuffleProgress = 0;
          audioService.setResumePending(false);
        }

        // A specific track from the launching intent wins over the generic autoplay of track 0.
        // Both flags are cleared so autoplay happens at most once. As in refreshPlaylistView, it
        // never interrupts playback of this list or playback of another list.
        boolean idle = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameList(audioService.getPlaylist()));
        // idle example: service stopped gives true, so autoplay starts; paused on another list
        // also gives true; paused on this list or playing anything gives false, and the request is
        // still discarded so it cannot fire later.
        if (autoPlayTrack >= 0) {
          // Go to the specified track and play.
          if (idle) {
            playTrack(autoPlayTrack);
          }
          // Clearing both flags here makes the intent's track suppress the generic start at track
          // 0 as well.
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          if (idle) {
            playTrack(0);
          }
          autoPlayPending = false;
        }
      }

      // Both getters read the saved preference first, so the icons show the stored choice rather
      // than the service's own modes.
      updateShuffleIcon(getShuffleMode());

      updateRepeatIcon(getRepeatMode());
    }

    // Only the bound flag is cleared; onStop still unbinds because serviceBindRequested stays set.
    @Override
    public void onServiceDisconnected(ComponentName className) {
      // We can't have a reference to the audioService data structure here since it is now invalid.

      serviceBound = false;
    }
  };

  /**
   * On connect, names the shared cache file, merges this screen's own cache file into it, then
   * starts a CacheSyncTask that reconciles each track's cache status; onStop cancels that task.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder rawBinder) {
      // Retrieve a reference to the service.
      audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();

      // onStart already set this from bindService's return value; it is set again here once the
      // connection actually exists.
      cacheBound = true;

      // Order matters: the file name is set first, the per-screen file is merged next, and only
      // then does the sync task read cache entries.
      audioCacheService.setCacheFilename("audio_cache.dat");

      audioCacheService.mergeCacheFile("Audio584077_cache.dat");
      // owner must be set before execute, since doInBackground reads the playlist and both
      // services only through that field.
      cacheTask = new CacheSyncTask();
      cacheTask.owner = Audio584077.this;
      cacheTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // We can't have a reference to the audioCacheService data structure here since it is now invalid.

      cacheBound = false;

      // Drops any pending cache request because the service that would have answered it is gone.
      pendingLoad = null;
    }
  };

  /**
   * True from a successful bind in onStart until onStop unbinds or the cache service disconnects;
   * guards the unbind in onStop.
   */
  private boolean cacheBound;
  /**
   * Blinks the current time while the player is paused.
   */
  private Blinker titleBlinker = new Blinker(new Runnable() {
    @Override
    public void run() {
      // Ticks before the time view has been looked up do nothing; afterwards each tick alternates
      // between visible and invisible, giving the paused blink.
      if (currentTimeView != null) {
        // Flip the visibility
        currentTimeView.setVisibility((titleBlinkOn) ? View.VISIBLE : View.INVISIBLE);
        titleBlinkOn = !titleBlinkOn;
      }
    }
  });

  /**
   * Saves the scroll position and playback state every time the screen leaves the foreground, then
   * clears wasPaused.
   */
  protected void onPause() {
    super.onPause();

    savePlaybackState();

    // Clear our "was paused" state.
    wasPaused = false;
  }

  /**
   * Asks the playlist manager service to load the saved JSON list, passing maxAgeMillis as the
   * maximum-age extra. onCreate passes 0 while restoring a track-info dialog and 86,400,000 (24 ×
   * 60 × 60 × 1000, one day) otherwise; PlaylistManagerReceiver handles the LOADED and NOT_LOADED
   * broadcasts.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.midatec.aishwanahlabunda.Audio584077.PlaylistManager.action.LOAD", null, this, Audio584077_PlaylistManager.class);
    intent.putExtra("com.midatec.aishwanahlabunda.PlaylistManager.extra.FILENAME", "Audio584077_playlist.json");
    intent.putExtra("com.midatec.aishwanahlabunda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Contents of the track-info dialog (id 2), held in fields so onPrepareDialog can fill the view
   * and onSaveInstanceState can carry them across recreation; an empty or null field hides its
   * section.
   */
  boolean showingTrackInfo;
  private View trackInfoView;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info lookup the progress dialog (id 3) is waiting on. onPrepareDialog starts the
   * lookup for it, and a non-null value restored in onCreate makes the playlist load with max age
   * 0.
   */
  AudioItem pendingItem;
  /**
   * The running lookup; cancelled when the progress dialog is cancelled, by
   * cancelDelayedShowLoadingTrackInfoDialog and in onDestroy.
   */
  TrackInfoTask pendingTask;
  /**
   * Volatile so every thread reads its latest value. isNewHtml treats a URI equal to it as not
   * needing a new lookup, and it survives recreation in the saved state.
   */
  volatile String lastBadHtml;

  /**
   * Builds share text: title, then artist, album and year in parentheses, then the URI for remote
   * items, wrapped in the listening_to template. Example: title "Song", artist "A", no album, year
   * "1999" gives "Song (A, 1999)". Without a title only the URI is used, and a null item formats
   * an empty string into the template.
   */
  private String buildNowPlayingText(AudioItem item) {
    String text = "";

    if (item != null) {
      if ((item.title != null) &&
          (item.title.length() > 0)) {
        text = item.title;
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean haveArtist = ((artist != null) && (artist.length() > 0));
        boolean haveAlbum = ((album != null) && (album.length() > 0));
        boolean haveYear = ((year != null) && (year.length() > 0));
        // The parenthetical appears only when at least one of artist, album or year is non-empty;
        // the nested branches place commas only between pieces that exist.
        if (haveArtist || haveAlbum || haveYear) {
          text += " (";
          if (haveArtist) {
            text += artist;
            if (haveAlbum) {
              text += ", " + album;
            }
            if (haveYear) {
              text += ", " + year;
            }
          } else if (haveAlbum) {
            text += album;
            if (haveYear) {
              text += ", " + year;
            }
          } else if (haveYear) {
            text += year;
          }

          text += ")";
        }

        // Remote items also get their URI, after a space, so the recipient can open the stream.
        if (item.isRemote()) {
          if (text.length() > 0) {
            text += " ";
          }
          text += item.uri;
        }
      } else {
        // There is no title, use the location.
        if ((item.uri != null) && (item.uri.length() > 0)) {
          text = item.uri;
        }
      }
    }

    // The template is applied in every case, including when text is still empty.
    return getString(R.string.listening_to, text);
  }

  /**
   * Ensures that the app has permission to write external storage, then performs the specified
   * track action.
   *
   * @param requestCode The code to use for the action.
   * @param trackIndex The index of the track to perform the action on.
   */
  private void ensureStoragePermission(int requestCode, int trackIndex) {
    // Stored first so the dialog callbacks, onActivityResult and onRequestPermissionsResult can
    // recover the action after the asynchronous prompts.
    pendingRequestCode = requestCode;
    pendingTrackAction = trackIndex;

    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // We don't have the permission yet. See if we should show the user a rationale.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Give the user a reason for having to allow access.

        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            switch (whichButton) {
              // Requests the permission with the stored code, so onRequestPermissionsResult
              // receives 1, 2 or 3 and maps it back to a ringtone type.
              case DialogInterface.BUTTON_POSITIVE:
                // Ask for permission.
                ActivityCompat.requestPermissions(Audio584077.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingRequestCode);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
                // Clear any pending action.
                pendingRequestCode = -1;
                pendingTrackAction = -1;
                break;

              // Any other button clears the pending action, like Cancel.
              default:
                // Clear any pending action.
                pendingRequestCode = -1;
                pendingTrackAction = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            // Clear any pending action.
            pendingRequestCode = -1;
            pendingTrackAction = -1;
          }
        });
      } else {
        // We can just ask.
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }

      // Returns without acting; the ringtone is set later in onRequestPermissionsResult only if
      // the user grants access.
      return;
    }

    // Else the app has access and we can perform the pending action.
    switch (requestCode) {
      // Codes match the context-menu groups: 1 ringtone, 2 notification, 3 alarm. Any other code
      // does nothing but still clears the pending state below.
      case 1:
        setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;

      case 2:
        setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;

      case 3:
        setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
        break;

      default:
        break;
    }

    // No more pending action.
    pendingRequestCode = -1;
    pendingTrackAction = -1;
  }

  /**
   * Receives a finished lookup: clears the pending lookup, then on the main thread removes the
   * progress dialog (id 3), fills the dialog fields and shows the info dialog (id 2). With stream
   * data, its song title goes under the item title after two line breaks and the status, listener
   * and bitrate lines form their own section.
   */
  void showTrackInfo(final AudioItem item, final TrackResult result) {
    pendingTask = null;
    pendingItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // removeDialog also discards the cached progress dialog, so the next showDialog(3)
          // builds a fresh one.
          removeDialog(3);

          String metrics = "";
          // A reference comparison: only the exact instance returned by TrackResult.empty() counts
          // as no data.
          if ((result != null) && (result != TrackResult.empty())) {
            String newline = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + newline + newline + result.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            // A non-zero status selects the online label; the listener counts and bitrate are
            // formatted into their string resources, one per line.
            metrics = getString((result.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline +
                getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
                getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
                getString(R.string.metadata_bitrate, result.bitrate);
          } else {
            trackInfoTitle = item.title;
          }
          trackInfoShoutcast = metrics;
          // Artist, album and year are blanked so values from an earlier dialog never reappear;
          // onPrepareDialog hides those sections.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          // A new result always opens scrolled to the top; only a restored dialog keeps its saved
          // offset.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);

          isNewHtml(item.uri);
        }
      });
    }
  }

  /** Cancels the pending track info lookup, as cancelling the progress dialog does. */
  void cancelDelayedShowLoadingTrackInfoDialog() {
    if (pendingTask != null) {
      pendingTask.cancel(true);
    }
    pendingTask = null;
    pendingItem = null;
  }

  /** Brings the play and pause buttons in line with the audio service's state. */
  void updatePlayPauseFromTrackInfo() {
    // Passes false when no service is bound, which shows the play button.
    updatePlayPauseButtons((audioService != null) && audioService.isPlaying());
  }

  /** Plays the playlist's current track the way the play button does. */
  void startPlayingAudioItem() {
    // Routes through onClick so playback starts with the same service intent as the play button;
    // if the play view is absent, onClick receives null and does nothing.
    onClick(findViewById(R.id.play));
  }

  /**
   * True for any non-null URI that differs from lastBadHtml. A null URI is never new, and while
   * lastBadHtml is null every non-null URI is new.
   */
  private boolean isNewHtml(String uri) {
    return ((uri != null) && !uri.equals(lastBadHtml));
  }

  /**
   * Checks the file on disk through the cache service's path; false when the service is not bound
   * or the name is null or empty. CacheSyncTask calls this from its background thread.
   */
  private boolean isCachedFilePresent(String fileName) {
    return ((audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
        (new File(audioCacheService.getCachePath(fileName))).exists());
  }

  /**
   * Applies the mode to the service and the local list, retints the icon and persists the mode
   * under REPEAT_MODE in the shared audio preferences.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastString) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    // Update the repeat icon.
    updateRepeatIcon(mode);

    // Save the new mode as a preference.
    SharedPreferences userPrefs = getPrefs();
    if (userPrefs != null) {
      SharedPreferences.Editor prefsEditor = userPrefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString("REPEAT_MODE", mode.name());
        // Without commit, this change won't appear on disk.
        prefsEditor.commit();
      }
    }

    // Menu selections pass null so they stay silent; only the indicator button announces the
    // change.
    if ((toastString != null) && (toastString.length() > 0)) {
      showToast(toastString);
    }
  }

  /**
   * Sets the mode on the local list and, separately, on the service's list, saves it under
   * PLAYLIST_MODE and retints the icon. Turning shuffle on regenerates the random order.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toastString) {
    if (playlist != null) {
      // Update the local playlist first.
      playlist.shuffleMode = mode;
      // Regenerate the playlist's random queue.
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
    // The service's list is reshuffled only when there is no local list or it does not report the
    // same queue as the local one.
    if (audioPlaylist != null) {
      // Now update the global playlist.
      audioPlaylist.shuffleMode = mode;
      // Regenerate the playlist's random queue.
      if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
          ((playlist == null) || !audioPlaylist.hasSameQueue(playlist))) {
        audioPlaylist.shuffle();
      }
    }

    // Update the shuffle icon.
    updateShuffleIcon(mode);

    // Save the new mode as a preference.
    SharedPreferences userPrefs = getPrefs();
    if (userPrefs != null) {
      SharedPreferences.Editor prefsEditor = userPrefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString("PLAYLIST_MODE", mode.name());
        // Without commit, this change won't appear on disk.
        prefsEditor.commit();
      }
    }

    if ((toastString != null) && (toastString.length() > 0)) {
      showToast(toastString);
    }
  }

  /**
   * OFF and ALL_TRACKS share the plain repeat icon and differ only in tint (inactive versus
   * active); ONE_TRACK uses the repeat-one icon. Does nothing when the layout has no indicator.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode) {
    ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      switch (mode) {
        case OFF:
          // Change the icon to the off icon.
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          // Make the button use the inactive color.
          repeatButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
          break;

        case ONE_TRACK:
          // Change the icon to the on icon.
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          // Make the button use the active color.
          repeatButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
          break;

        case ALL_TRACKS:
          // Change the icon to the on icon.
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          // Make the button use the active color.
          repeatButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Turning shuffle off, or any unknown mode, resets the icon and uses the inactive tint.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode) {
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      switch (mode) {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
          break;

        // SHUFFLE only retints and keeps the drawable already shown.
        case SHUFFLE:
          shuffleButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Reads REPEAT_MODE with OFF as the default, so mode is already set whenever preferences exist;
   * the list, service and OFF fallbacks apply only when getPrefs returns null. A stored string
   * naming no constant makes valueOf throw IllegalArgumentException.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = null;

    // Get the saved repeat mode.
    SharedPreferences userPrefs = getPrefs();
    if (userPrefs != null) {
      String modeStr = userPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      // The preference holds the enum constant's name as written by setRepeatMode.
      mode = Playlist.RepeatMode.valueOf(modeStr);
    }

    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }

    return (mode);
  }

  /**
   * Same pattern as getRepeatMode with PLAYLIST_MODE and a SEQUENTIAL default; an unknown stored
   * name throws IllegalArgumentException.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = null;

    // Get the saved shuffle mode.
    SharedPreferences userPrefs = getPrefs();
    if (userPrefs != null) {
      String modeStr = userPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      mode = Playlist.ShuffleMode.valueOf(modeStr);
    }

    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return (mode);
  }

  /**
   * Below Android M (API 23) writing system settings needs no runtime grant, so true; from M
   * onward it reflects the user's per-app switch.
   */
  private boolean canWriteSettings() {
    boolean canWrite = true;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }

    return (canWrite);
  }

  /**
   * Stores the action, then explains why access is needed. OK opens the system's
   * manage-write-settings screen for this package with request code 50, and onActivityResult
   * continues from there; Cancel, other buttons or dismissal clear the action.
   */
  private void requestSettingsPermission(final int requestCode, final int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackAction = trackIndex;

    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        switch (whichButton) {
          case DialogInterface.BUTTON_POSITIVE:
            // Ask for permission.
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package: URI opens the switch for this app directly instead of the full app
            // list.
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, 50);
            break;

          case DialogInterface.BUTTON_NEGATIVE:
            // Clear any pending action.
            pendingRequestCode = -1;
            pendingTrackAction = -1;
            break;

          default:
            // Clear any pending action.
            pendingRequestCode = -1;
            pendingTrackAction = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface dialog) {
        // Clear any pending action.
        pendingRequestCode = -1;
        pendingTrackAction = -1;
      }
    });
  }

  /**
   * One listener serves both buttons and tells them apart by the which argument; dismissing
   * without a button reaches the cancel listener.
   */
  private void showPermissionDialog(String info, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(info)
        .setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener)
        .create().show();
  }

  /**
   * Shows pause only when wasPlaying is true and this list is the service's list; otherwise shows
   * play. Example: the service is playing another list, so true is passed, but
   * isCurrentPlaylistPlaying is false and the play button shows.
   */
  private void updatePlayPauseButtons(boolean wasPlaying) {
    boolean showPlayButton = wasPlaying && isCurrentPlaylistPlaying();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPlayButton) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPlayButton) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Creates one Toast on first use and afterwards only changes its text, so each message reuses
   * that instance; null or empty text shows nothing.
   */
  private void showToast(String text) {
    if ((text != null) && (text.length() > 0)) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null) {
        // Set the toast and duration
        toast.setText(text);

        // Show the toast
        toast.show();
      }
    }
  }

  /**
   * A missing telephony service counts as having a radio; only PHONE_TYPE_NONE returns false,
   * which hides the ringtone menu entry and blocks setting a ringtone.
   */
  private boolean hasPhoneRadio() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
  }

  /**
   * Applies the specified color as the accent color for views in the main UI.
   *
   * @param color The color to use for views in the main UI. If this is -1, the text color of the
   *              toolbar theme is used.
   */
  private void applyThemeColors(int color) {
    // Zero means the theme has no toolbar_theme attribute; then a -1 colour leaves activeIconColor
    // unchanged.
    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

    if (color == -1) {
      // Use the toolbar theme's text color if possible.
      if (toolbarTheme != 0) {
        activeIconColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
      }
    } else {
      activeIconColor = color;
    }

    // The inactive colour defaults to the active one and is derived from the toolbar theme only
    // when that theme exists.
    inactiveIconColor = activeIconColor;

    // The derivation takes the active colour as input, so it must run after activeIconColor is
    // settled.
    if (toolbarTheme != 0) {
      inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarTheme), activeIconColor);
    }

    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView title = (TextView) findViewById(R.id.track_title);
    if (title != null) {
      title.setTextColor(activeIconColor);
    }
    TextView time = (TextView) findViewById(R.id.time_current);
    if (time != null) {
      time.setTextColor(activeIconColor);
    }
    ImageView prev = (ImageView) findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView next = (ImageView) findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }
    // Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
    // retint them by mode.
    ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTime = (TextView) findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(activeIconColor);
    }
  }

  /**
   * Sets the audio file specified by the passed in track index as the default system ringtone.
   *
   * @param trackIndex The index of the track to use.
   * @param ringtoneType The type of sound to set. Valid values are defined by the
   *                     RingtoneManager.TYPE_* constants. The typically useful values
   *                     are {@link RingtoneManager#TYPE_RINGTONE},
   *                     {@link RingtoneManager#TYPE_NOTIFICATION} and
   *                     {@link RingtoneManager#TYPE_ALARM}
   */
  private void setAsRingtone(int trackIndex, int ringtoneType) {
    // Make sure that the external storage is mounted and available so that we can write to it.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      // We can write to it.
    } else {
      // Unable to access the resource. Inform the user.
      Toast.makeText(Audio584077.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)),
          Toast.LENGTH_LONG).show();
      return;
    }

    // Checks in order: a playlist exists, the index is valid, the item is not a live stream, and a
    // ringtone needs a phone radio. Each failure shows a long toast; only when every check passes
    // does SetRingtoneService get the request.
    if (playlist != null) {
      AudioItem selectedItem = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
      if (selectedItem != null) {
        // A live stream has no fixed file to copy, so every ringtone type is refused for it.
        if (selectedItem.contentType.isLiveStream()) {
          Toast.makeText(Audio584077.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
              Toast.LENGTH_LONG).show();
        } else if (!hasPhoneRadio() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
          // Go ahead.
          Intent setRingtoneIntent = new Intent(Audio584077.this, SetRingtoneService.class);
          // The service receives the item, the playlist folder and the sound type as extras.
          setRingtoneIntent.putExtra("com.midatec.aishwanahlabunda.SetRingtoneService.AUDIO_ITEM", selectedItem);
          setRingtoneIntent.putExtra("com.midatec.aishwanahlabunda.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          setRingtoneIntent.putExtra("com.midatec.aishwanahlabunda.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(setRingtoneIntent);
        }
      } else {
        Toast.makeText(Audio584077.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(Audio584077.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Redraws the transport area. When this list is the service's list, the seek bar is enabled and
   * shows position, duration and title, with a one-second progress tick while playing. Otherwise
   * the bar is disabled, both times read 0:00, the title becomes no_track and the blink stops.
   */
  private void updatePlayerUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if ((audioService != null) && (isCurrentPlaylistPlaying())) {
        // Enable the seek bar.
        seekBar.setEnabled(true);

        // The title is rewritten only when no title view is cached or the status is unset or
        // no_track, so a custom text such as an error message survives refreshes.
        if (audioService.hasActiveTrack()) {
          // Set the maximum value of the seek bar.
          seekBar.setMax(audioService.getDuration());

          // Set the track title if it hasn't been set yet.
          if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          // Set the progress on the seek bar.
          int currentPosition = audioService.getCurrentPosition();
          // -1 means the service has no position yet; the bar and label then fall back to zero.
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            setCurrentTime(TimeFormat.format(currentPosition));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }

          // Show the total time.
          int maximumPosition = audioService.getDuration();
          setTotalTime(maximumPosition != -1 ? TimeFormat.format(maximumPosition) : "0:00");

          // Keep the progress updated while playing.
          if (audioService.isPlaying()) {
            // Schedules progressUpdater one second later; it keeps rescheduling itself only while
            // the service is playing.
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }

        // A new listener is installed on every call and replaces the previous one.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onStartTrackingTouch(SeekBar bar) {
          }

          @Override
          public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // Only user drags seek, and only while this list is playing; in every user drag the
            // time label follows the thumb.
            if (fromUser && (audioService != null)) {
              if (isCurrentPlaylistPlaying()) {
                // Update the player's progress.
                audioService.seekTo(progress);
              }

              // Update the time display.
              setCurrentTime(TimeFormat.format(progress));
            }
          }

          @Override
          public void onStopTrackingTouch(SeekBar bar) {
          }
        });

        // Reset the play/pause buttons.
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        // The idle branch covers both an unbound service and a service playing another list.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        resetTitleBlink();

        // Make a list refresh.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // Redraws all rows so they reflect the idle state.
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * True when the service's list is the same list as this screen's, whatever the service state;
   * AudioServiceReceiver drops every broadcast when this is false.
   */
  private boolean isCurrentPlaylistPlaying() {
    return ((audioService != null) && (playlist != null) && playlist.isSameList(audioService.getPlaylist()));
  }

  /**
   * Looks up the view on first use and caches it; does nothing if the layout lacks it.
   */
  private void setCurrentTime(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  private void setTotalTime(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }

    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  /**
   * Only the three RingtoneManager types have labels; any other value throws
   * IllegalArgumentException, so callers must pass one of them.
   */
  private String getRingtoneTypeLabel(int ringtoneType) {
    int stringID = 0;

    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        stringID = R.string.ringtone;
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        stringID = R.string.notification_sound;
        break;

      case RingtoneManager.TYPE_ALARM:
        stringID = R.string.alarm_sound;
        break;

      default:
        // Unsupported!
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return (getString(stringID));
  }

  /**
   * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored; any other position
   * is played through playTrack.
   */
  @Override
  public final void onTrackClick(int position) {
    if (position < 0) {
      return;
    }

    playTrack(position);

    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Item ids carry the track position and group ids the action: 6 info, 1 ringtone, 2
   * notification, 3 alarm, 4 share. onContextItemSelected decodes them the same way. An invalid
   * position adds nothing.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
    if ((playlist != null) && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also needs a phone radio, matching the check in setAsRingtone.
      if (ringtoneMenuEnabled && hasPhoneRadio()) {
        menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id is the track index, so -1 marks a menu item that is not a track action and goes
    // to the base class.
    int trackIndex = item.getItemId();
    if (trackIndex == -1) {
      return super.onContextItemSelected(item);
    }

    // The group id selects the action for the chosen track.
    switch (item.getGroupId()) {
      case 6:
        // Show the track info.
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(trackIndex);
          if (selectedItem != null) {
            selectedItem.contentType.isLiveStream();
            // pendingItem must be set before showDialog(3), because onPrepareDialog for the
            // progress dialog reads it to start the lookup.
            pendingItem = selectedItem;
            showDialog(3);
          }
        }
        return true;

      // Ringtone, notification and alarm share a two-step flow: system-settings permission first,
      // then storage permission with the same code. When settings access is missing,
      // onActivityResult (code 50) resumes the storage step.
      case 1:
        if (ringtoneMenuEnabled) {
          if (canWriteSettings()) {
            ensureStoragePermission(1, trackIndex);
          } else {
            requestSettingsPermission(1, trackIndex);
          }
        }
        return true;

      case 2:
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            ensureStoragePermission(2, trackIndex);
          } else {
            requestSettingsPermission(2, trackIndex);
          }
        }
        return true;

      case 3:
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            ensureStoragePermission(3, trackIndex);
          } else {
            requestSettingsPermission(3, trackIndex);
          }
        }
        return true;

      // Shares the chosen track's text rather than the track now playing.
      case 4:
        if (shareMenuEnabled) {
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(trackIndex);
            if (selectedItem != null) {
              String text = buildNowPlayingText(selectedItem);
              // Falls back to the app name only when the template itself produced empty text.
              if (text.length() == 0) {
                text = getString(R.string.listening_to, AppInfo.getName(this, themeColor));
              }

              Intent shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, text);
              startActivity(shareIntent);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        return true;

      // Download then play: builds a PendingIntent that starts the audio service on this track,
      // carrying the list id, manager prefix, title and a PendingIntent that reloads the playlist
      // file, and hands it to the cache service with the download. Without a bound cache service
      // the same request goes out as a DOWNLOAD intent.
      case 11:
        // Download the track and play it.
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(trackIndex);
          if ((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.contentType.isLiveStream()) {
            // PendingIntent matching ignores extras, so an existing one with the same request
            // code, action and component would be returned with its old track extras; the code
            // comes from RequestCodes.next().
            int requestCode = RequestCodes.next();
            String title = selectedItem.title;
            Intent playIntent = new Intent("com.midatec.aishwanahlabunda.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.midatec.aishwanahlabunda.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.midatec.aishwanahlabunda.extra.PLAYER_TYPE", 0);
            if (playlist != null) {
              playIntent.putExtra("com.midatec.aishwanahlabunda.extra.PLAYLIST_ID", playlist.id);
            }
            // The manager prefix and load intent travel in the play intent as well.
            playIntent.putExtra("com.midatec.aishwanahlabunda.extra.PLAYLIST_MANAGER_PREFIX", Audio584077_PlaylistManager.getActionPrefix());
            if ((title != null) && !title.isEmpty()) {
              playIntent.putExtra("com.midatec.aishwanahlabunda.extra.TITLE", title);
            }
            Intent loadIntent = Audio584077_PlaylistManager.createLoadIntent(this, "Audio584077_playlist.json");
            playIntent.putExtra("com.midatec.aishwanahlabunda.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (playPendingIntent == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }

            // A bound cache service is called directly; otherwise a DOWNLOAD intent with AUTOPLAY
            // true carries the same PendingIntent.
            if (audioCacheService != null) {
              audioCacheService.downloadFile(selectedItem.uri, false, true, playPendingIntent);
            } else {
              Intent downloadIntent = new Intent("com.midatec.aishwanahlabunda.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.midatec.aishwanahlabunda.extra.FROM_URI", selectedItem.uri);
              downloadIntent.putExtra("com.midatec.aishwanahlabunda.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.midatec.aishwanahlabunda.extra.AUTOPLAY_INTENT", playPendingIntent);
              startService(downloadIntent);
            }

            getEventName();
            getActivityTitleForAnalytics();
          }
        }
        return true;

      // Download only, skipped for items that are not cacheable or are live streams; the intent
      // path sets AUTOPLAY to false.
      case 12:
        // Download the track.
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(trackIndex);
          if ((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.contentType.isLiveStream()) {
            // Returns right after the direct call so the DOWNLOAD intent is not also sent.
            if (audioCacheService != null) {
              audioCacheService.download(selectedItem.uri);
              return true;
            }
            Intent downloadIntent = new Intent("com.midatec.aishwanahlabunda.AudioCache.action.DOWNLOAD",
                null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.midatec.aishwanahlabunda.extra.FROM_URI", selectedItem.uri);
            downloadIntent.putExtra("com.midatec.aishwanahlabunda.extra.AUTOPLAY", false);
            startService(downloadIntent);
          }
        }
        return true;

      // Cancelling needs a bound cache service; without one the choice does nothing.
      case 13:
        // Cancel the download.
        if ((playlist != null) && (audioCacheService != null)) {
          AudioItem selectedItem = playlist.getItem(trackIndex);
          if (selectedItem != null) {
            audioCacheService.cancelDownload(selectedItem.uri);
          }
        }
        return true;

      // Both groups simply play the chosen track.
      case 14:
      case 15:
        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
        return true;

      // Pause and stop act only when the chosen row is the current track of this list on the
      // service; other rows are ignored.
      case 16:
        // Pause the track.
        if ((audioService != null) && (playlist != null) &&
            playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
          audioService.shuffleProgress = 0;
          audioService.setResumePending(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        return true;

      case 17:
        // Stop the track.
        if ((audioService != null) && (playlist != null) &&
            playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
          audioService.shuffleProgress = 0;
          audioService.setResumePending(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        return true;

      // Restart: for the current playing track, seek to 0 and reset its saved cache position; for
      // any other track only the saved position is reset, which needs the cache service. The list
      // is redrawn only when something changed.
      case 18:
        // Restart the track from the beginning.
        if ((audioService != null) && (playlist != null)) {
          boolean refresh = false;
          if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
            audioService.shuffleProgress = 0;
            audioService.setResumePending(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setPlaybackPosition(playlist.getItemKey(trackIndex), 0);
            }
            refresh = true;
          } else if (audioCacheService != null) {
            // Example: track 4 is selected while track 2 plays; only track 4's saved position is
            // set to 0 and playback continues.
            audioCacheService.setPlaybackPosition(playlist.getItemKey(trackIndex), 0);
            refresh = true;
          }

          if (refresh) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        return true;

      // Deletes the downloaded copy, directly when the cache service is bound, otherwise through a
      // DELETE intent.
      case 19:
        // Delete the downloaded track.
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(trackIndex);
          if (selectedItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteFile(selectedItem.uri);
              return true;
            }
            Intent deleteIntent = new Intent("com.midatec.aishwanahlabunda.AudioCache.action.DELETE",
                null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.midatec.aishwanahlabunda.extra.FROM_URI", selectedItem.uri);
            startService(deleteIntent);
          }
        }
        return true;

      default:
        return super.onContextItemSelected(item);
    }
  }

  /**
   * Dispatches on the clicked view's id; a null view is ignored.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      final int id = v.getId();

      if (id == R.id.play) {
        //
        // Play button, start playing now!
        //
        if (audioService != null) {
          // Play always hands this screen's list to the service first, so pressing play switches
          // the service away from any other list.
          audioService.setPlaylist(playlist);
          audioService.shuffleProgress = 0;
          // Start the playback service.
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // Starts at the list's current index, or 0 without a list.
          intent.putExtra("com.midatec.aishwanahlabunda.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
          intent.putExtra("com.midatec.aishwanahlabunda.extra.PLAYER_TYPE", 0);
          startService(intent);

          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        //
        // Pause button, pauses or resumes playing.
        //
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        //
        // Stop button, stops playing.
        //
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        //
        // Prev button, goes to the previous track.
        //
        if (isCurrentPlaylistPlaying()) {
          // Send a previous track request.
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        } else {
          // Select the previous track.
          if (playlist != null) {
            // When this list is not playing, previous and next only move its selection and redraw
            // the rows; nothing starts.
            playlist.previous();

            // Make a list refresh.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.next) {
        //
        // Next button, goes to the next track.
        //
        if (isCurrentPlaylistPlaying()) {
          // Send a play next track request.
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else {
          // Select the next track.
          if (playlist != null) {
            // MANUAL marks the step as user-driven for the list's advance rules.
            playlist.next(Playlist.AdvanceType.MANUAL);

            // Make a list refresh.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.indicator_shuffle) {
        //
        // Shuffle indicator will flip the current shuffle state.
        //
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          // Turn shuffle on.
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          // Turn shuffle off.
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        //
        // Repeat indicator will flip the current repeat state.
        //
        Playlist.RepeatMode currentMode = getRepeatMode();
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
        switch (currentMode) {
          case OFF:
            // Turn repeat on for the current track.
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;

          case ONE_TRACK:
            // Turn repeat on for ALL tracks.
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;

          case ALL_TRACKS:
            // Turn repeat off.
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;

          default:
            break;
        }
      }
    }
  }

  /**
   * Stores the first fully visible row, the list state name and the current index in this
   * activity's private preferences; refreshPlaylistView restores the scroll from listIndex.
   * Skipped entirely when no layout manager exists.
   */
  private void savePlaybackState() {
    // Save our list position.
    if (layoutManager != null) {
      // NO_POSITION (-1) occurs with an empty or not yet laid out list; 0 is stored instead so the
      // restore scroll stays in range.
      int completelyVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (completelyVisiblePosition == RecyclerView.NO_POSITION) {
        // Nothing is visible.
        completelyVisiblePosition = 0;
      }
      // getPreferences is private to this activity class, unlike getPrefs, whose file is shared by
      // name.
      SharedPreferences userPrefs = getPreferences(MODE_PRIVATE);
      if (userPrefs != null) {
        SharedPreferences.Editor prefsEditor = userPrefs.edit();
        if (prefsEditor != null) {
          prefsEditor.putInt("listIndex", completelyVisiblePosition);

          // Save our player state.
          if (playlist != null) {
            prefsEditor.putString("playerState", playlist.state.name());
            prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          // Without a commit, no preferences will be written to the disk.
          prefsEditor.commit();
        }
      }
    }
  }

  /**
   * Attaches or updates the adapter, restores the saved scroll position, then consumes a pending
   * autoplay under the same rules as onServiceConnected. Without a service the autoplay flags stay
   * set, so the later connection can use them.
   */
  private void refreshPlaylistView() {
    // Ensure we can access the playlist view.
    if (recyclerView == null) {
      return;
    }

    // Refresh the adapter with the update or new playlist.
    if (recyclerView.getAdapter() == null) {
      // The activity is passed twice, as track-click listener and as context-menu listener.
      recyclerView.setAdapter(new AudioListAdapter(this,
          this, this, playlist, R.layout.audio_list_row_audio584077));
    } else {
      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // Restore our list position.
    SharedPreferences userPrefs = getPreferences(MODE_PRIVATE);
    if (userPrefs != null) {
      // A saved index beyond the list end is handed to scrollToPosition unchanged.
      int listIndex = userPrefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    // See if we should begin playing.
    if ((playlist != null) && (audioService != null)) {
      // Runs only when a list and a service exist; otherwise the flags wait for
      // onServiceConnected.
      if (autoPlayTrack >= 0) {
        boolean sameList = playlist.isSameList(audioService.getPlaylist());

        // Example: service paused on list B while this is list A, so track autoPlayTrack starts;
        // paused on A or playing, nothing starts.
        if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
          // Player is not busy with this list, start playing the specified track.
          playTrack(autoPlayTrack);
        }

        // Reset after one attempt whether or not playback started.
        autoPlayTrack = -1;
      } else if (autoPlayPending) {
        boolean sameList = playlist.isSameList(audioService.getPlaylist());

        if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
          playTrack(0);
        }
      } else {
        // Nothing to do here.
        return;
      }

      // Reached only after one of the two autoplay branches, clearing the generic flag either way.
      autoPlayPending = false;
    }
  }

  /**
   * Causes the specified track position to begin playing.
   *
   * @param trackPosition The index of the track, in the list, that should be played.
   */
  private void playTrack(int trackPosition) {
    // Get a reference to the adapter for this list view.
    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

    // The selection moves even when no service is bound or the adapter has no item at that
    // position.
    if (playlist != null) {
      // Update the current track pointer in the playlist.
      playlist.setCurrentIndex(trackPosition);
    }

    // Get the item associated with the current list position.
    AudioItem item = (adapter != null) ? adapter.getItem(trackPosition) : null;
    // Playback starts only when the adapter has an item at that position and a service is bound.
    if ((item != null) && (audioService != null)) {
      // Tell the audio service to use our playlist.
      audioService.setPlaylist(playlist);
      // The list is handed over before the play intent, so the service resolves TRACK_INDEX
      // against this list.
      audioService.shuffleProgress = 0;
      audioService.setResumePending(false);

      // Start the playback service.
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.midatec.aishwanahlabunda.extra.TRACK_INDEX", trackPosition);
      startService(intent);

      // Clearing the cached title view forces updatePlayerUi to rewrite the title from the
      // service.
      titleView = null;

      // Bind to the service if we aren't bound yet.
      if (!serviceBound) {
        // Set before binding so onStart does not issue a second bind while this one is pending;
        // the same play intent is used to bind.
        serviceBindRequested = true;

        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        // Make sure to update the UI to the current state.
        updatePlayerUi();
      }
    }
  }

  /**
   * Stops the blink and leaves the time visible; does nothing until the time view has been looked
   * up.
   */
  private void resetTitleBlink() {
    if ((titleBlinker != null) && (currentTimeView != null)) {
      titleBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Expands the playlist from the track resources and saves it to the playlist file.
   */
  private void expandPlaylist() {
    // The application context is used for the intent so it does not hold this activity.
    final Intent intent = new Intent("com.midatec.aishwanahlabunda.Audio584077.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio584077_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.basePath = "Audio584077/playlist_1022905_591227_584077";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    // The list is built with the saved shuffle and repeat modes and published to the manager
    // before the service starts; the resource array ids tell it what to expand.
    Playlist currentPlaylist = builder.build();
    Audio584077_PlaylistManager.setCurrentPlaylist(currentPlaylist);
    intent.putExtra("com.midatec.aishwanahlabunda.PlaylistManager.extra.FILES_RES_ID", R.array.Audio584077_track_files);
    intent.putExtra("com.midatec.aishwanahlabunda.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio584077_track_titles);
    intent.putExtra("com.midatec.aishwanahlabunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio584077_track_descriptions);
    intent.putExtra("com.midatec.aishwanahlabunda.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio584077_track_types);
    intent.putExtra("com.midatec.aishwanahlabunda.PlaylistManager.extra.FILENAME", "Audio584077_playlist.json");
    // SAVE_AFTER_EXPANDING asks for the expanded list to be written to the same JSON file that
    // loadPlaylist reads.
    intent.putExtra("com.midatec.aishwanahlabunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    // Show the user we're expanding the playlist.
    showRefreshAction();
  }

  /**
   * A fixed file name, so the shuffle and repeat preferences are shared by every screen that opens
   * it.
   */
  private SharedPreferences getPrefs() {
    return (getSharedPreferences("com.midatec.aishwanahlabunda.AudioActivity", MODE_PRIVATE));
  }

  /**
   * If the menu item does not exist yet, only refreshSpinning records the request for
   * onCreateOptionsMenu.
   */
  private void showRefreshAction() {
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
      refreshSpinning = false;
    } else {
      refreshSpinning = true;
    }
  }

  /**
   * The pending request is always cleared, even when there is no menu item.
   */
  private void hideRefreshAction() {
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    refreshSpinning = false;
  }

  /**
   * Publishes the current list to the manager, then asks it to write the JSON file.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.midatec.aishwanahlabunda.Audio584077.PlaylistManager.action.SAVE", null, this, Audio584077_PlaylistManager.class);
    intent.putExtra("com.midatec.aishwanahlabunda.PlaylistManager.extra.FILENAME", "Audio584077_playlist.json");
    Audio584077_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Hands the given playlist to the audio service, keeping the service's current track selected
   * when the service is using the same list.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Without a service or a new list nothing changes.
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist audioServicePlaylist = audioService.getPlaylist();
      if (audioServicePlaylist != null) {
        Playlist.isLoggingEnabled();

        // When the service still holds this screen's current list object, the index is kept as it
        // is. Otherwise the new list is handed over only if it is the same list as the service's;
        // a different list returns early and leaves the service untouched.
        if (!audioServicePlaylist.isIdenticalTo(playlist)) {
          if (!audioServicePlaylist.isSameList(newPlaylist)) {
            return;
          }

          // Example: the service is on index 3 and item 3 of its list is the current item, so
          // index 3 is selected in the new list; if they disagree, the new list is searched by
          // item, then by URI, and a match such as 5 is selected.
          int trackNumber = audioServicePlaylist.getCurrentIndex();
          if ((trackNumber == -1) || !AudioItem.areSame(audioServicePlaylist.getItem(trackNumber),
              audioService.getCurrentItem())) {
            // No current track in the playlist, look for the service's current item in the new list.
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              trackNumber = newPlaylist.indexOf(item);
              if (trackNumber == -1) {
                trackNumber = newPlaylist.indexOfUri(item.uri);
              }
            } else {
              trackNumber = -1;
            }
          }
          // Select the same track number we were already playing.
          if (newPlaylist.isValidIndex(trackNumber)) {
            // An index of -1 or past the new list's end leaves its selection unchanged.
            newPlaylist.setCurrentIndex(trackNumber);
          }
        }

        // Store the player state so we can continue where we left off.
        newPlaylist.state = audioService.getState();
      }

      // The service list is replaced even when the service had none.
      audioService.setPlaylist(newPlaylist);
      audioService.shuffleProgress = 0;
    }
  }

  /**
   * Builds the controls, list and theme colours, restores the track-info and refresh state, reads
   * the autoplay extras, then either loads, builds or adopts the playlist depending on whether the
   * manager is already busy.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Stored for onStart and onStop, which register and unregister the three receivers through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio584077_activity_title);

    // The controls come from a ViewStub swapped for music_controls; if inflation yields no view
    // the stub is hidden.
    ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
    if (musicStub != null) {
      musicStub.setLayoutResource(R.layout.music_controls);
      // NO_ID lets the inflated layout keep its own ids, so later lookups find play, pause and the
      // other controls.
      musicStub.setInflatedId(View.NO_ID);
      if (musicStub.inflate() == null) {
        // Unable to inflate the view, hide the view stub.
        musicStub.setVisibility(View.GONE);
      }
    }

    // Manage the media controls.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prev = (ImageButton) findViewById(R.id.prev);
    if (prev != null) {
      prev.setOnClickListener(this);
    }
    ImageButton next = (ImageButton) findViewById(R.id.next);
    if (next != null) {
      next.setOnClickListener(this);
    }
    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setOnClickListener(this);
    }
    ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setOnClickListener(this);
    }

    // Set up our list view.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Fixed size lets the list skip relayout when only its contents change.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Get the theme color if we don't have one yet.
    if (themeColor == -1) {
      // Resolved once and reused for the share text's app name.
      themeColor = AppInfo.getThemeColor(this);
    }

    // Tracks whether a track-info dialog or its lookup was showing, which forces a fresh playlist
    // load below.
    boolean wasShowingInfo = false;

    // See if we have any saved state.
    if (savedInstanceState != null) {
      // The assignment inside the condition restores showingTrackInfo while testing it.
      if ((showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo")) == true) {
        wasShowingInfo = true;
      }
      // The key names must match those written in onSaveInstanceState.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      // A restored pendingItem means a lookup was in progress; showDialog(3) recreated by the
      // system will restart it in onPrepareDialog.
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        wasShowingInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // Puts the last title back before the service reconnects.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      // Restored before onCreateOptionsMenu runs, so the refresh spinner reappears once the menu
      // exists.
      refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    final Intent intent = getIntent();
    boolean fromNotification = false;
    if (intent != null) {
      // -1 when the intent has no AutoPlayTrack extra.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }

    // Autoplay only on a fresh start not from the notification; recreation or a notification tap
    // never starts playback by itself.
    autoPlayPending = ((savedInstanceState == null) && !fromNotification);

    // Set up our playlist if the playlist manager doesn't have one yet.
    if (!Audio584077_PlaylistManager.isLoadingOrExpanding(this)) {
      // When the manager is idle, the expandable flag is recomputed from the resource arrays.
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio584077_track_types, R.array.Audio584077_track_files);
      if (playlistExpandable) {
        needRefreshAction = true; // to turn on refresh
        // Load the playlist from our file.
        long delay = (showingTrackInfo || wasShowingInfo) ? 0 : 1000 * 60 * 60 * 24;
        // Max age 0 while restoring a track-info dialog, one day (86,400,000 ms) otherwise.
        loadPlaylist(delay);
      } else {
        // The playlist can't be expanded, so build it directly.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.basePath = "Audio584077/playlist_1022905_591227_584077";
        // Non-expandable lists are built synchronously here from the four resource arrays and
        // shown at once.
        builder = builder.fromResources(this, R.array.Audio584077_track_files, R.array.Audio584077_track_titles, R.array.Audio584077_track_descriptions, R.array.Audio584077_track_types);
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // Save the playlist locally.
        playlist = builder.build();
        // Refresh the audio list.
        refreshPlaylistView();
      }
    } else {
      // While the manager is busy, the flag is recomputed only on a fresh start; recreation keeps
      // the saved value.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio584077_track_types, R.array.Audio584077_track_files);
        needRefreshAction = playlistExpandable;
      }
      // An expansion already running keeps its spinner visible.
      if (Audio584077_PlaylistManager.isExpanding(this)) {
        // Show the refresh progress.
        showRefreshAction();
      }
      // The list the manager already holds is shown until its broadcast brings the new one.
      playlist = Audio584077_PlaylistManager.getCurrentPlaylist();
      // The manager's current list, if any, is shown until its broadcast delivers the new one.
      if (playlist != null) {
        refreshPlaylistView();
      }
    }

    // Set the desired volume control stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Load the content ad too.
    LinearLayout advertisement = (LinearLayout) findViewById(R.id.contentAdLayout);
    // Loads the content ad into its layout; onDelayedAdLoad repeats this.
    AdManager.loadContentAd(this, advertisement);

    // Get the orientation.
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      // getDefaultDisplay can be null, in which case the rotation stays -1.
      displayRotation = display.getRotation();
    }

    // Apply the colors to the UI.
    applyThemeColors(-1);
  }

  /**
   * Overridden with an empty body, so leaving the app by user action triggers no extra work here.
   */
  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Shows share as an always-visible action with its icon when enabled, else removes it; keeps the
   * refresh item only when needRefreshAction is set and replays a spinner request stored earlier.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // Adjust the menu item based on configuration.
    if (shareMenuAsAction) {
      // Set the share option to be an action.
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      // Don't allow share as an action.
      menu.removeItem(R.id.share);
    }

    // refreshItem is cached so showRefreshAction and hideRefreshAction can expand and collapse it
    // later.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (refreshSpinning) {
        showRefreshAction();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    // Hands the inflater and menu to the base class's three-argument variant.
    return (super.onCreateOptionsMenu(inflater, menu, false));
  }

  /**
   * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
   * opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenu != null) {
      SubMenu submenu = shuffleMenu.getSubMenu();
      if (submenu != null) {
        // Any mode other than SEQUENTIAL checks the shuffle-on entry.
        MenuItem selectedMenuItem = submenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
            R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (selectedMenuItem != null) {
          selectedMenuItem.setChecked(true);
        }
      }
    }

    MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
    if (repeatMenu != null) {
      SubMenu submenu = repeatMenu.getSubMenu();
      if (submenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // Defaults to the off entry for any unmatched mode.
        int menuID = R.id.repeat_mode_off;
        switch (repeatMode) {
          case OFF:
            menuID = R.id.repeat_mode_off;
            break;

          case ONE_TRACK:
            menuID = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            menuID = R.id.repeat_mode_all;
            break;

          default:
            break;
        }
        MenuItem selectedMenuItem = submenu.findItem(menuID);
        if (selectedMenuItem != null) {
          selectedMenuItem.setChecked(true);
        }
      }
    }

    return (super.onPrepareOptionsMenu(menu));
  }

  /**
   * Returns true for anything handled here, otherwise whatever the base class reports.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
      // Stop is counted as handled even without a service.
      case R.id.stop:
        if (audioService != null) {
          // Start the playback service.
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;

      // Share the name of the current track that is playing.
      case R.id.share:
        // Prefers the service's now-playing text when it has an active track, even one from
        // another list; otherwise it uses this list's current item.
        String text = "";

        // See if we have an active track.
        if ((audioService != null) &&
            audioService.hasActiveTrack()) {
          // The no_track placeholder is never shared as a title.
          String title = audioService.getNowPlayingText();
          if ((title != null) &&
              (title.length() > 0) &&
              !title.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, title);
          }

          // Remote items get their URI appended after a space.
          AudioItem audioItem = audioService.getCurrentItem();
          if ((audioItem != null) &&
              audioItem.isRemote()) {
            if (text.length() > 0) {
              text += " ";
            }
            text += audioItem.uri;
          }
        } else if ((playlist != null) &&
            (playlist.getCurrentIndex() != -1)) {
            // buildNowPlayingText applies the template even when the current item is null.
            text = buildNowPlayingText(playlist.getCurrentItem());
        }

        // Add the default phrase if necessary.
        if (text.length() == 0) {
          // Falls back to the app name so the shared text is never empty.
          text = getString(R.string.listening_to, AppInfo.getName(this, themeColor));
        }

        // Send the text to the target.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(shareIntent);
        handled = true;
        break;

      // Menu selections pass no toast text, unlike the shuffle indicator button.
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = true;
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = true;
        break;

      // Repeat changes need a playlist; without one the item is passed to the base class.
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;

      // Always answers with a toast saying there is no current track.
      case R.id.goto_current_track:
        // No current track to go to.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      // Saves the scroll and playback state, then starts an expansion; PlaylistManagerReceiver
      // installs the result.
      case R.id.refresh:
        // Save the current playback state so it can be restored following the refresh.
        savePlaybackState();

        // Start the expand process.
        expandPlaylist();

        getEventName();
        getActivityTitleForAnalytics();

        handled = true;
        break;

      default:
        break;
    }

    // Call the parent version for anything we didn't process.
    if (!handled) {
      // Unhandled items go to the base class; false only if it declines too.
      if (super.onOptionsItemSelected(item)) {
        return (true);
      }
    } else {
      // We processed the item.
      return (true);
    }

    // We did not process the item.
    return (false);
  }

  /**
   * Request code 50 is the return from the write-settings screen opened by
   * requestSettingsPermission.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Settings access is re-checked because the screen returns without a useful result code.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        // Continue with the pending action.
        if ((pendingRequestCode != -1) && (pendingTrackAction != -1)) {
          ensureStoragePermission(pendingRequestCode, pendingTrackAction);
        }
      } else {
        // Clear any pending action.
        pendingRequestCode = -1;
        // Without access the stored action is dropped.
        pendingTrackAction = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * The request code picks the sound type for the stored track.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        // An empty result array means the request was interrupted; nothing is set.
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsRingtone(pendingTrackAction, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case 2:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsRingtone(pendingTrackAction, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case 3:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsRingtone(pendingTrackAction, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    // No more pending action.
    pendingRequestCode = -1;
    // Pending state is cleared whether or not permission was granted, and also for codes the base
    // class handled.
    pendingTrackAction = -1;
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Marks wasPaused before the base class retains its instance across the configuration change.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    wasPaused = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Keys must match those read in onCreate. pendingItem is stored only when a lookup is pending.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // The item is written as a Parcelable so onCreate can restore it with getParcelable.
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is captured from the live dialog only while it is showing; otherwise the
    // field's last value is reused.
    if (showingTrackInfo && (trackInfoView != null)) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    // Saves the spinner request so it resumes after recreation.
    outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds the playback and cache services, registers the local receivers and refreshes the
   * controls; onStop reverses each step.
   */
  @Override
  protected void onStart() {
    super.onStart();

    // Read on each start so a changed preference takes effect.
    playerType = PodcastPreferences.getPlaybackMode(this);

    // Bind to the playback service.
    if (!serviceBound && !serviceBindRequested) {
      // Set before binding so a second onStart or playTrack does not bind again while the
      // connection is pending.
      serviceBindRequested = true;

      // The START action is used only for binding; bindService with BIND_AUTO_CREATE creates the
      // service if needed but does not call onStartCommand.
      Intent notificationIntent = new Intent("com.midatec.aishwanahlabunda.audio.action.START", null, this, AudioService.class);
      notificationIntent.putExtra("com.midatec.aishwanahlabunda.extra.PLAYER_TYPE", 0);
      bindService(notificationIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    // cacheBound records bindService's result right away, before the connection callback runs, so
    // onStop unbinds even if it never connected.
    cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

    // Receivers are registered only when null, and onStop unregisters and nulls them, so each is
    // registered at most once per start.
    if (audioReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.midatec.aishwanahlabunda.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.midatec.aishwanahlabunda.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.midatec.aishwanahlabunda.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.midatec.aishwanahlabunda.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.midatec.aishwanahlabunda.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, intentFilter);
      }
    }
    // Listens for the ringtone service's success and error broadcasts.
    if (ringtoneReceiver == null) {
      IntentFilter ringtoneIntentFilter = new IntentFilter("com.midatec.aishwanahlabunda.SetRingtoneService.RINGTONE_SET");
      ringtoneIntentFilter.addAction("com.midatec.aishwanahlabunda.SetRingtoneService.ERROR");
      ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
      }
    }
    // The playlist actions carry this screen's own prefix, so only its manager's broadcasts match.
    if (playlistReceiver == null) {
      IntentFilter playlistIntentFilter = new IntentFilter("com.midatec.aishwanahlabunda.Audio584077.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistIntentFilter.addAction("com.midatec.aishwanahlabunda.Audio584077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistIntentFilter.addAction("com.midatec.aishwanahlabunda.Audio584077.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistIntentFilter.addAction("com.midatec.aishwanahlabunda.Audio584077.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistIntentFilter.addAction("com.midatec.aishwanahlabunda.Audio584077.PlaylistManager.broadcast.ERROR");
      playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
      }
    }

    // Make sure to update the UI to the current state.
    updatePlayerUi();
  }

  /**
   * Saves an expandable list unless the manager is already saving or expanding, cancels the sync
   * task, unbinds both services, unregisters the receivers, drops cached views and hides the
   * spinner.
   */
  @Override
  protected void onStop() {
    super.onStop();

    // Skipping the save while the manager is busy stops this write from overlapping one already in
    // progress.
    if (playlistExpandable && !Audio584077_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    // cancel(true) also makes onPostExecute skip its redraw.
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Unbind from the audio service. The service remains running.
    if (serviceBindRequested) {
      // Clearing serviceBindRequested along with the bound flag lets the next onStart bind again. A bind
      // that has not connected yet, or whose service disconnected, is still unbound.
      unbindService(playerConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    // Unbinds only if bindService succeeded; unbinding a connection that was never bound throws
    // IllegalArgumentException.
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    // Use the local broadcast manager to unregister.
    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Clear the references to the views.
    titleView = null;
    // seekBar is nulled so a late progress tick or position broadcast skips it until
    // updatePlayerUi looks it up again.
    seekBar = null;

    // Stop the action progress.
    hideRefreshAction();
  }

  /**
   * Supplies the layout that the base activity sets as content.
   */
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Reads the possible parent classes from a resource array.
   */
  @Override
  public String[] getParentClassNamesArray() {
    Resources res = getResources();
    String[] parents = res.getStringArray(R.array.activity_000_classes);

    return (parents);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return (true);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return (false);
  }

  /**
   * -1 means no toolbar colour; the music controls then keep their background. The detail colour
   * is applied to the icons either way.
   */
  @Override
  protected void onToolbarSwatchReady(int defaultWindowColor, int detailWindowColor) {
    // Remember the toolbar color.
    if (defaultWindowColor != -1) {
      // Kept so the controls share the toolbar's background.
      toolbarColor = defaultWindowColor;

      // Apply the toolbar color to the media controls.
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }

    // Apply the appropriate colors to the views.
    applyThemeColors(detailWindowColor);
  }

  /**
   * Reloads the content ad once the base class reports a delayed ad load.
   */
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, adLayout);
  }

  /**
   * Reachability is decided by the shared checker for the material parent.
   */
  @Override
  protected boolean isParentReachable() {
    return (parentChecker.isReachable(this, "material"));
  }

  @Override
  protected boolean isDetailActivity() {
    return (false);
  }

  /**
   * Always returns "audio_event".
   */
  private static String getEventName() {
    return ("Audio".toLowerCase() + "_event");
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return ("Audio");
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return (getString(R.string.Audio584077_activity_title));
  }

  /* Note: This is called before onResume(). */
  @Override
  protected void onRestart() {
    // Runs when the activity comes back from stopped.
    super.onRestart();

    // For expandable lists, refreshes ads and then follows the manager's status: EXPANDED starts a
    // new expansion, SAVED reloads the file with a one-day max age, any other status does nothing.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus playlistStatus = Audio584077_PlaylistManager.getStatus(this);
      // EXPANDED and SAVED are checked before onStart's receivers exist, so the answering
      // broadcast arrives after registration.
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
        // Load the saved playlist.
        loadPlaylist(1000 * 60 * 60 * 24);  // 1 day in milliseconds
      }
    }
  }

  /**
   * Creates dialog 2 (track info) and dialog 3 (progress while fetching); other ids go to the base
   * class.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;

    switch (id) {
      case 2:
        // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach
        // its fields and scroll view.
        trackInfoView = LayoutInflater.from(this)
            .inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        dialog = builder
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                // Both OK and cancel clear the flag, so a dismissed dialog is not restored after
                // recreation.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            }).create();
        break;

      case 3:
        // Indeterminate because the lookup reports no progress.
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            // Cancelling stops the running lookup and discards the dialog so the next request
            // rebuilds it.
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });

        dialog = progress;
        break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return (dialog);
  }

  /**
   * Cancels a running lookup and drops the item and service references before the base class tears
   * down.
   */
  @Override
  protected void onDestroy() {
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }

    pendingItem = null;

    // Later callbacks then see no service and skip their service calls.
    audioService = null;

    super.onDestroy();
  }

  /**
   * Dialog 2 is filled from the stored fields; dialog 3 starts the lookup for pendingItem or
   * reports an error.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    // Fills the info dialog only while it is meant to be showing.
    if ((id == 2) &&
        showingTrackInfo &&
        (trackInfoView != null)) {
      // An empty title falls back to the track_has_no_title string.
      TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
      if (text != null) {
        text.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
            trackInfoTitle : getString(R.string.track_has_no_title));
      }

      View heading = trackInfoView.findViewById(R.id.artist_heading);
      View line = trackInfoView.findViewById(R.id.artist_line);
      TextView info = (TextView) trackInfoView.findViewById(R.id.artist_text);
      // Each section below shows heading, separator and text only when its field is non-empty,
      // else all three are GONE.
      if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (info != null) {
          info.setText(trackInfoArtist);
          info.setVisibility(View.VISIBLE);
        }
      } else {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (info != null) {
          info.setVisibility(View.GONE);
        }
      }

      heading = trackInfoView.findViewById(R.id.album_heading);
      line = trackInfoView.findViewById(R.id.album_line);
      info = (TextView) trackInfoView.findViewById(R.id.album_text);
      if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (info != null) {
          info.setText(trackInfoAlbum);
          info.setVisibility(View.VISIBLE);
        }
      } else {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (info != null) {
          info.setVisibility(View.GONE);
        }
      }

      heading = trackInfoView.findViewById(R.id.year_heading);
      line = trackInfoView.findViewById(R.id.year_line);
      info = (TextView) trackInfoView.findViewById(R.id.year_text);
      if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (info != null) {
          info.setText(trackInfoYear);
          info.setVisibility(View.VISIBLE);
        }
      } else {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (info != null) {
          info.setVisibility(View.GONE);
        }
      }

      heading = trackInfoView.findViewById(R.id.shoutcast_heading);
      line = trackInfoView.findViewById(R.id.shoutcast_line);
      info = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
      // The stream section holds the status and listener lines built in showTrackInfo.
      if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (info != null) {
          info.setText(trackInfoShoutcast);
          info.setVisibility(View.VISIBLE);
        }
      } else {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (info != null) {
          info.setVisibility(View.GONE);
        }
      }

      heading = trackInfoView.findViewById(R.id.description_heading);
      line = trackInfoView.findViewById(R.id.description_line);
      info = (TextView) trackInfoView.findViewById(R.id.description_text);
      if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (info != null) {
          info.setText(trackInfoDescription);
          info.setVisibility(View.VISIBLE);

          // Set the scroll view to the last scroll position.
          final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            // Posted so the scroll runs after the dialog lays out; scrolling before layout would
            // have no effect.
            scrollView.post(new Runnable() {
              public void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
      } else {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (info != null) {
          info.setVisibility(View.GONE);
        }
      }
    } else if (id == 3) {
      // Copied to a final local for the anonymous runnables below.
      final AudioItem localItem = pendingItem;
      if (localItem != null) {
        // Live streams are queried only when isNewHtml allows; otherwise the dialog opens with the
        // empty result and just the item's title and description.
        if (localItem.contentType.isLiveStream()) {
          // Example: lastBadHtml equals this URI, so no request is made and TrackResult.empty() is
          // shown.
          if (isNewHtml(localItem.uri)) {
            // Need new HTML.
            pendingItem = localItem;
            TrackInfoTask.Listener callback = new TrackResultListener(this, localItem);
            ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
            pendingTask = task;
            task.execute(localItem.uri);
          } else {
            // No new HTML.
            showTrackInfo(localItem, TrackResult.empty());
          }
        } else {
          // Files, local or remote, always get a lookup.
          pendingItem = localItem;
          TrackInfoTask.Listener callback = new TrackResultListener(this, localItem);

          // See if we need to process a local file or remote resource.
          if (localItem.isAsset()) {
            // Process a local MP3/AAC file loaded from assets.
            AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
            pendingTask = task;

            try {
              String filename = localItem.uri;
              // Assets sit under the playlist folder when it has one; a dialog restored before the
              // list loads has no folder yet, so the bare name is tried.
              String folderName = (playlist != null) ? playlist.folder : null;
              // Assets are stored under the playlist folder, when it has one, so the path is
              // prefixed with it. A dialog restored before the list loads has no folder yet.
              if ((folderName != null) && !"".equals(folderName)) {
                filename = folderName + "/" + filename;
              }
              // openFd works only for assets stored uncompressed; compressed ones throw
              // FileNotFoundException, which the catch below handles.
              AssetFileDescriptor fd = getAssets().openFd(filename);
              task.execute(fd);
            } catch (IOException e) {
              // On failure the lookup is dropped, then on the main thread the progress dialog is
              // removed and a toast names the URI.
              e.printStackTrace();
              pendingTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(3);
                    Toast.makeText(Audio584077.this, getString(R.string.error_getting_track_title_msg, localItem.uri), Toast.LENGTH_LONG).show();
                  }
                });
              }
            }
          } else {
            // Process a remote MP3/AAC file.
            RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
            // Remote files are queried by URI on the task's background thread.
            pendingTask = task;
            task.execute(localItem.uri);
          }
        }
      } else {
        // No pending item, for example after restoration lost it: the progress dialog is removed
        // and an error toast shown.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(3);
              Toast.makeText(Audio584077.this, R.string.error_track_metadata, Toast.LENGTH_LONG).show();
            }
          });
        }
      }
    }
  }

  /**
   * Fired back from the service.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Every broadcast is dropped unless this list is the service's list, so a screen for another
     * playlist leaves its controls as they are.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // If this playlist isn't playing, ignore it.
      if (!isCurrentPlaylistPlaying()) {
        // Returns before reading the action's extras.
        return;
      }

      if ("com.midatec.aishwanahlabunda.broadcast.STATE_CHANGED".equals(action)) {
        // A service state change notification. Refresh the UI.
        String state = intent.getStringExtra("com.midatec.aishwanahlabunda.extra.STATE");
        intent.getIntExtra("com.midatec.aishwanahlabunda.extra.PLAYER_TYPE", 0);

        // The state extra must name an AudioService.State constant; valueOf throws on null or an
        // unknown name.
        switch (AudioService.State.valueOf(state)) {
          // Preparing shows the new title and the pause button, and zeroes the seek bar and time
          // before playback begins.
          case Preparing:
            // A track is preparing to play. Update the UI with the data retrieved.
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            resetTitleBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;

          // Playing refreshes the whole player, which also starts the progress tick.
          case Playing: {
            // Update the UI for playing.
            updatePlayerUi();
            updatePlayPauseButtons(true);
            resetTitleBlink();
            break;
          }

          // Paused shows play and starts the blinking time.
          case Paused:
            // Update the UI for pausing.
            updatePlayPauseButtons(false);
            if (titleBlinker != null) {
              titleBlinker.start();
            }
            break;

          // Stopped zeroes the bar and time and stops the blink.
          case Stopped:
            // Reset the seekbar.
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            resetTitleBlink();
            // A real title is replaced by an empty string, while the no_track placeholder is left
            // alone.
            if ((statusText != null) &&
                !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          default:
            break;
        }
        // Rows are redrawn after every state change so playing marks follow the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.midatec.aishwanahlabunda.broadcast.POSITION_CHANGED".equals(action)) {
        // The position has changed.
        if (seekBar != null) {
          // The position extra defaults to 0 and updates both the bar and the time label.
          int position = intent.getIntExtra("com.midatec.aishwanahlabunda.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);

          setCurrentTime(TimeFormat.format(position));
        }
      } else if ("com.midatec.aishwanahlabunda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlaying = intent.getStringExtra("com.midatec.aishwanahlabunda.extra.NOW_PLAYING_TEXT");
        // An empty text becomes no_track; a new text arriving after the service stopped, while a
        // real title is shown, blanks the title instead.
        if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
          nowPlaying = getString(R.string.no_track);
        } else if ((audioService != null) &&
            (audioService.getState() == AudioService.State.Stopped) &&
            (statusText != null) &&
            !statusText.equals(getString(R.string.no_track))) {
          // Don't change the status text once the audio service stops playing.
          nowPlaying = "";
        }

        // Update the track title text with the new value.
        setTrackTitle(nowPlaying);
      } else if ("com.midatec.aishwanahlabunda.broadcast.TRACK_CHANGED".equals(action)) {
        // The track has changed.
      } else if ("com.midatec.aishwanahlabunda.broadcast.ERROR".equals(action)) {
        // Errors replace the title text; a null message changes nothing.
        String error = intent.getStringExtra("com.midatec.aishwanahlabunda.extra.ERROR_MESSAGE");
        if (error != null) {
          setTrackTitle(error);
        }
      }
    }
  }

  /**
   * Fired back from the cache service.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * This class updates the cache state of the tracks in the playlist based on the network state,
   * the cached files and the playback state.
   */
  final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
    /**
     * The activity whose playlist and services are read; must be set before execute.
     */
    Audio584077 owner;

    /**
     * Reconciles cache status with the files on disk, the network and playback: downloaded entries
     * are checked, queued ones may start downloading and the playing item is marked. Returns
     * whether any status changed.
     */
    @Override
    protected Object doInBackground(Object... params) {
      // Snapshot of the list; the loops below read owner.playlist again each time.
      Playlist playlist = owner.playlist;
      boolean changed = false;

      if ((playlist != null) && (owner.audioCacheService != null)) {
        // Downloaded copies count as usable only while on Wi-Fi and while the file exists.
        boolean onWifi = NetworkUtils.isOnWifi();
        boolean autoCache = NetworkUtils.isAutoCacheEnabled();

        if (owner.audioService != null) {
          // Determines whether the service is working on this list; when it is not, no item is
          // treated as current.
          boolean isPlaylistPlaying = owner.playlist.isSameList(owner.audioService.getPlaylist());
          // AudioItem.empty() stands in when this list is not playing, so isSameItem finds no
          // current item.
          AudioItem currentItem = isPlaylistPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();
          int size = owner.playlist.size();

          // Checking isCancelled on each pass lets onStop's cancel end the loop early.
          for (int i = 0; (i < size) && !isCancelled(); i++) {
            AudioItem item = owner.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrentItem = item.isSameItem(currentItem);

              if (owner.audioCacheService.isTracked(uri)) {
                CacheItem cacheEntry = owner.audioCacheService.getCacheItem(uri);

                // Example: a downloaded entry whose file is gone, or any downloaded entry while
                // off Wi-Fi, is marked not downloaded; an entry with status DOWNLOADED but the
                // flag clear is set to downloaded or reset to NONE.
                if (cacheEntry.downloaded) {
                  // Make sure the downloaded file is still usable, otherwise remove it.
                  if (!(onWifi && owner.isCachedFilePresent(cacheEntry.fileName))) {
                    owner.audioCacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                } else if (cacheEntry.status == CacheItem.CacheStatus.DOWNLOADED) {
                  if (onWifi && owner.isCachedFilePresent(cacheEntry.fileName)) {
                    // Make sure the item is marked as downloaded.
                    owner.audioCacheService.setDownloaded(uri, true);
                  } else {
                    // Make sure the item is marked as uncached.
                    owner.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                  }
                  changed = true;
                }

                // The status is read from the entry fetched before the updates above.
                CacheItem.CacheStatus cacheStatus = cacheEntry.status;

                // See if we should start downloading this item.
                if (autoCache && (cacheStatus == CacheItem.CacheStatus.QUEUED)) {
                  // With auto-caching on, a queued item is downloaded only if cacheable and not a
                  // live stream.
                  if (item.isCacheable() && !item.contentType.isLiveStream()) {
                    // Request the cache service download the current track.
                    owner.audioCacheService.download(item.uri);
                  }
                } else if (((cacheStatus == CacheItem.CacheStatus.PLAYING) ||
                    (cacheStatus == CacheItem.CacheStatus.STREAMING)) &&
                    (!isPlaylistPlaying || !isCurrentItem)) {
                  // Interrupted or finished playing.
                  owner.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                  // A PLAYING or STREAMING entry that is no longer the current item, or whose list
                  // is no longer playing, becomes STOPPED.
                  changed = true;
                }
              }

              // See if we need to update the already playing item.
              if (isPlaylistPlaying && isCurrentItem) {
                // The current item is marked STREAMING or PLAYING while the service plays, PAUSED
                // while paused; a stopped service leaves it alone.
                if (owner.audioService.isPlaying()) {
                  if (owner.audioService.isStreaming()) {
                    owner.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                  } else {
                    owner.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                  }
                  changed = true;
                } else if (owner.audioService.isPaused()) {
                  owner.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without a playback service only the downloaded checks run; no status tied to playback
          // is touched.
          int size = owner.playlist.size();

          for (int i = 0; (i < size) && !isCancelled(); i++) {
            AudioItem item = owner.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (owner.audioCacheService.isTracked(uri)) {
                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);

                // A usable downloaded file skips to the next item with no change; otherwise the
                // flag is cleared.
                if (cacheItem.downloaded) {
                  // Make sure the downloaded file is still usable, otherwise remove it.
                  if (onWifi && owner.isCachedFilePresent(cacheItem.fileName)) {
                    continue;
                  }
                  owner.audioCacheService.setDownloaded(uri, false);
                } else {
                  // Entries not marked DOWNLOADED are left as they are.
                  if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                    continue;
                  }
                  if (onWifi && owner.isCachedFilePresent(cacheItem.fileName)) {
                    // Make sure the item is marked as downloaded.
                    owner.audioCacheService.setDownloaded(uri, true);
                  } else {
                    // Make sure the item is marked as uncached.
                    owner.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      } else if (owner.playlist != null) {
        AudioCacheService cacheService = owner.audioCacheService;
      }

      // The result goes to onPostExecute on the main thread.
      return (new Boolean(changed));
    }

    /**
     * Redraws the list only when something changed, the task was not cancelled and the view still
     * exists.
     */
    protected void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && (owner.recyclerView != null)) {
        // Update the current list view for changes.
        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    protected void onCancelled() {}
  }
  /**
   * The running sync task; started on each cache connection and cancelled and cleared in onStop.
   */
  private CacheSyncTask cacheTask;

  /**
   * statusText is updated even when the title view cannot be found, so saved state and later
   * comparisons still see it.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }

    if (titleView != null) {
      titleView.setText(title);
    }
  }

  /**
   * Registered for the ringtone service's RINGTONE_SET and ERROR broadcasts; neither changes the
   * screen.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!"com.midatec.aishwanahlabunda.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.midatec.aishwanahlabunda.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Installs lists that the manager loaded or expanded, turns a failed load into an expansion, and
   * stops the spinner when an expansion ends or fails.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      Playlist.RepeatMode repeatMode;
      Playlist.ShuffleMode shuffleMode;
      boolean restartPlayback;

      // restartPlayback is computed against the old list before it is replaced, so it reflects
      // whether the service was using this screen's list.
      if ("com.midatec.aishwanahlabunda.Audio584077.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Hand the new list to the service if it has no list or is using the same one.
        restartPlayback = ((audioService != null) &&
            ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameList(playlist)));

        // Save the repeat and shuffle modes from the existing list first.
        repeatMode = getRepeatMode();
        // The modes are read before the new list replaces the old one and are then copied onto it.
        shuffleMode = getShuffleMode();

        final Playlist loadedPlaylist = Audio584077_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          // The loaded list becomes this screen's list and keeps the modes read above.
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // Runs before the adapter refresh so the service's current track is selected in the new
          // list first.
          syncServicePlaylist(playlist);

          // This refresh may also consume a pending autoplay.
          refreshPlaylistView();

          // Update the mode icons.
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          // Generate a new save file from the loaded playlist.
          savePlaylist();

          // The service receives this list when it had none or was using the same one.
          if (restartPlayback) {
            audioService.setPlaylist(playlist);
            audioService.shuffleProgress = 0;
          }

          // Make sure to update the UI to the current state.
          updatePlayerUi();

          // See if we have a service and it thinks it's paused.
          if ((audioService != null) && isCurrentPlaylistPlaying() && (audioService.getState() == AudioService.State.Paused)) {
            // Resumes the paused blink after the new list is installed.
            if (titleBlinker != null) {
              titleBlinker.start();
            }
          }
        }
      } else if ("com.midatec.aishwanahlabunda.Audio584077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Expand the playlist instead.
        expandPlaylist();
      } else if ("com.midatec.aishwanahlabunda.Audio584077.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Hand the new list to the service if it has no list or is using the same one.
        restartPlayback = ((audioService != null) &&
            ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameList(playlist)));

        // Save the repeat and shuffle modes from the existing list first.
        repeatMode = getRepeatMode();
        shuffleMode = getShuffleMode();

        // Same sequence as a load, except the expanded list is not saved again here.
        final Playlist expandedPlaylist = Audio584077_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          refreshPlaylistView();

          // Update the mode icons.
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          if (restartPlayback) {
            audioService.setPlaylist(playlist);
            audioService.shuffleProgress = 0;
          }
        }

        // Hide the refresh progress whenever a playlist expand comes back.
        hideRefreshAction();
      } else if ("com.midatec.aishwanahlabunda.Audio584077.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do.
      } else if ("com.midatec.aishwanahlabunda.Audio584077.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status extra must name a PlaylistStatus constant; valueOf throws otherwise.
        String error = intent.getStringExtra("com.midatec.aishwanahlabunda.PlaylistManager.extra.STATUS");
        if (error != null) {
          // Only an expansion error stops the spinner; load and save errors change nothing on
          // screen.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(error);
          switch (playlistStatus) {
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;

            case ERROR_LOADING:
              break;

            case ERROR_SAVING:
              break;

            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Non-null exactly while registered with the local broadcast manager.
   */
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * Posted on the seek bar, so it runs on the main thread; it pushes the position once a second
   * and reposts only while playing, so a pause or stop ends the chain.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int currentPosition = audioService.getCurrentPosition();
          // -1 means no position; the label then shows 0:00.
          if (currentPosition != -1) {
            // Set the progress bar's progress.
            seekBar.setProgress(currentPosition);
            setCurrentTime(TimeFormat.format(currentPosition));
          } else {
            seekBar.setProgress(currentPosition);
            setCurrentTime("0:00");
          }

          // Reposts itself only while the service is still playing.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(this, 1000);
          }
        }
      }
    }
  };
}
