/*
 * Shows an audio playlist as a list with play, pause, seek, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService while a bound AudioCacheService
 * tracks downloaded copies. The playlist either comes straight from resource arrays in onCreate or
 * is loaded and expanded by Audio584061_PlaylistManager, whose broadcasts PlaylistManagerReceiver
 * turns into a new playlist that is then shared with the service. onStart binds both services and
 * registers three local broadcast receivers, and onStop unbinds and unregisters them, so the
 * service-driven paths only act while the activity is started. AudioServiceReceiver mirrors
 * playback state into the controls, but only while the service plays this activity's list. Shuffle
 * and repeat choices are persisted in a named preferences file and read back through
 * loadShuffleMode and loadRepeatMode.
 */
package com.midatec.aishwanahlabunda;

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

public class Audio584061 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Shared by every instance; isParentReachable is its only user.
	 */
	private static AndromoActivity.ParentChecker platformHelper = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing so
	 * onSaveInstanceState can store it; refreshPlaybackUi and AudioServiceReceiver compare it with
	 * the no_track string to decide whether a real title is showing.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Holds the boolean returned by bindService in onStart, is set again on connection and cleared
	 * on disconnect or in onStop; onStop only unbinds while it is true.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Started afresh on each cache service connection and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Contents of track info dialog 2. fillTrackInfo writes them, onPrepareDialog reads them, and
	 * onSaveInstanceState and onCreate carry them across recreation so the dialog can be rebuilt
	 * with the same text and scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while progress dialog 3 is up; when non-null at save time
	 * it is restored under "GettingTrackInfo" and onPrepareDialog starts the fetch again.
	 */
	AudioItem pendingInfoItem;
	TrackInfoTask pendingInfoTask;
	/**
	 * Uri of the last live stream whose info fetch gave null or TrackResult.empty(); hasNewHtml
	 * then returns false for it, so asking again shows empty info at once without another fetch.
	 * It is written from a fetch listener, hence volatile.
	 */
	volatile String lastBadHtml;
	/**
	 * True when Playlist.isExpandable says the resource arrays need the playlist manager; it
	 * decides whether the playlist is loaded through the manager, saved in onStop and reloaded in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only on a fresh launch not coming from a notification; cleared after the first attempt
	 * to auto-play, whether or not playback started.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show refresh progress made before the options menu existed;
	 * onCreateOptionsMenu replays it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; set only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is meant to be visible; its OK and cancel handlers clear it, and a true
	 * value on recreation makes onCreate load the playlist with a maximum age of 0.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheControl audioCacheBinder;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 until onCreate resolves the app theme color; AppInfo.getName uses it for the fallback
	 * share text.
	 */
	int themeId = -1;
	/**
	 * Sound request in progress: 1 ringtone, 2 notification sound, 3 alarm, -1 none. The type
	 * doubles as the permission request code, and both fields go back to -1 when a request ends,
	 * whichever way it ends.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	private PlaybackMode playerType = PlaybackMode.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the visible one instead
	 * of queueing another toast.
	 */
	private Toast toast = null;
	/**
	 * Defaults until applyThemeColors computes the real colors in onCreate and again when the
	 * toolbar swatch is ready.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceBindRequested turns true as soon as bindService is called for the audio service,
	 * serviceBound only once the connection arrives; onStart binds only when both are false, and
	 * onStop unbinds whenever a bind was requested.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * These flags gate both the context menu items offered and the handling of their selections;
	 * nothing in this class changes them.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Visibility the blinker applies on its next run; flipped after each run.
	 */
	private boolean titleBlinkVisible = false;
	/**
	 * Created with the activity on the main thread, so its posts run there; showTrackInfo uses it
	 * when called from a fetch listener.
	 */
	private final Handler mainHandler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It takes
	 * priority over autoPlayPending and is cleared after one use.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		// Runs once the audio service binds. The controls are refreshed first, then the activity
		// and the service settle on one playlist object, and finally any pending auto-play request
		// is consumed.
		@Override
		public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
			// The later checks treat a null result here as no service, so only the null-guarded
			// steps are skipped.
			audioService = (AudioService) ((ServiceBinder) ibinder).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			// A paused player on this playlist blinks its time text.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused)
				startTitleBlink();
			// When the service already holds a non-empty playlist with the same list, the activity
			// adopts the service's instance so both share one current index and queue, and the
			// adapter is pointed at it. When the service holds a different list, both are left as
			// they are and the service keeps its own list.
			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				if (p != null && p.size() != 0) {
					if (playlist.isSameList(p)) {
						playlist = p;
						audioService.shuffleProgress = 0;
						audioService.setResumePending(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(p);
					}
				} else {
					// The service has no playlist, or an empty one, so it receives the activity's
					// list.
					audioService.setPlaylist(playlist);
					audioService.shuffleProgress = 0;
					audioService.setResumePending(false);
				}
				// An explicit AutoPlayTrack index wins over the plain auto-play flag. Both are
				// cleared after one use so a later reconnect does not restart playback. If the
				// playlist hasn't loaded yet, this block is skipped and refreshPlaylistView acts
				// on the flags instead. As there, playback starts only when the service is stopped,
				// or is paused on a different playlist.
				boolean idle = audioService.isStopped() || audioService.isPaused() && !playlist.isSameList(audioService.getPlaylist());
				if (autoPlayTrack >= 0) {
					if (idle)
						playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (idle)
						playTrackAt(0);
					autoPlayPending = false;
				}
			}
			// The icons follow the persisted modes, not the service's own fields.
			updateModeIcons();
		}

		// Only this flag changes; serviceBindRequested stays true, so onStop still unbinds.
		@Override
		public final void onServiceDisconnected(ComponentName componentname) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		// Points the cache service at the shared cache file, merges in this activity's own cache
		// file, and only then starts CacheSyncTask.
		@Override
		public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCacheFilename("audio_cache.dat");
			audioCacheService.mergeCacheFile("Audio584061_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			// doInBackground reads every field through this reference, so it has to be set before
			// execute.
			cacheSyncTask.activity = Audio584061.this;
			cacheSyncTask.execute();
		}

		// Clears the flag so onStop skips unbindService for a service that is gone.
		@Override
		public final void onServiceDisconnected(ComponentName componentname) {
			cacheServiceBound = false;
			audioCacheBinder = null;
		}
	};

	// Toggles the visibility of the current time text
	private Blinker titleBlinker = new Blinker(new Runnable() {

		@Override
		public final void run() {
			// The view is looked up lazily by setCurrentTimeText, so before the first lookup the
			// blinker has nothing to toggle.
			if (currentTimeView != null) {
				int visibility;
				if (titleBlinkVisible)
					visibility = View.VISIBLE;
				else
					visibility = View.INVISIBLE;
				currentTimeView.setVisibility(visibility);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {

		// Refreshes the seek bar and time text once and reposts itself every 1000 ms only while
		// the service reports playing, so pausing or stopping ends the chain, and onStop nulling
		// seekBar stops it at the next run. A position of -1 means none and shows 0:00.
		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	/**
	 * Builds the share text for one item. Non-empty album, artist and year are joined in that
	 * order inside parentheses after the title, and remote items add the uri. Example: title
	 * "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)", and a remote item
	 * becomes "Song (Band, 1999) " followed by its uri. Without a title the uri alone is used;
	 * with a null item the inner text is empty. The result is always formatted through the
	 * listening_to string.
	 */
	private String getListeningText(AudioItem audioitem) {
		String text = "";
		if (audioitem != null) {
			String title = audioitem.title;
			if (title != null && title.length() > 0) {
				String album = audioitem.album;
				String artist = audioitem.artist;
				String year = audioitem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					title = title + " (";
					if (hasAlbum) {
						title = title + album;
						if (hasArtist)
							title = title + ", " + artist;
						if (hasYear)
							title = title + ", " + year;
					} else if (hasArtist) {
						title = title + artist;
						if (hasYear)
							title = title + ", " + year;
					} else if (hasYear)
						title = title + year;
					title = title + ")";
				}
				if (audioitem.isRemote())
					text = (title.length() > 0 ? title + " " : title) + audioitem.uri;
				else
					text = title;
			} else {
				String uri = audioitem.uri;
				if (uri != null && uri.length() > 0)
					text = audioitem.uri;
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Records the pending request first because the permission result and the dialog callbacks
	 * arrive later and read only these fields. With storage permission granted the sound is set at
	 * once; otherwise the system prompt is requested, preceded by an explanation dialog when the
	 * platform asks for a rationale.
	 */
	private void checkStoragePermissionThenSet(int requestType, int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The pending type is the request code, so
								// onRequestPermissionsResult can map it back to a sound type.
								ActivityCompat.requestPermissions(Audio584061.this, new String[] {
									"android.permission.WRITE_EXTERNAL_STORAGE"
								}, pendingRequestType);
								return;
							// Cancel, and any other button, abandon the request.
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialoginterface) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] {
				"android.permission.WRITE_EXTERNAL_STORAGE"
			}, requestType);
			return;
		}
		// Request types map 1 to ringtone, 2 to notification and 3 to alarm; any other type sets
		// nothing but still clears the pending fields below.
		switch (requestType) {
			case 1:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager to load the saved json playlist, passing how old the saved copy
	 * may be in milliseconds. PlaylistManagerReceiver handles the LOADED and NOT_LOADED
	 * broadcasts, the latter by calling expandPlaylist.
	 */
	private void loadPlaylistService(long maxAgeMillis) {
		Intent intent = new Intent("com.midatec.aishwanahlabunda.Audio584061.PlaylistManager.action.LOAD", null, this, Audio584061_PlaylistManager.class);
		intent.putExtra("com.midatec.aishwanahlabunda.PlaylistManager.extra.FILENAME", "Audio584061_playlist.json");
		intent.putExtra("com.midatec.aishwanahlabunda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Fills the dialog 2 fields from an item and an optional fetch result. A result other than
	 * null and TrackResult.empty() (compared by reference) appends the song title after two line
	 * separators and builds a five-line stream block: online status (online when status is
	 * non-zero), current and unique listeners, peak, maximum and bitrate. Artist, album and year
	 * are always blanked, so onPrepareDialog hides their rows.
	 */
	private void fillTrackInfo(AudioItem item, TrackResult result) {
		String shoutcastText;
		if (result != null && result != TrackResult.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Can be called from a fetch listener, so the dialog work is posted to the main thread. The
	 * pending fields are cleared first, which keeps onSaveInstanceState from storing an item whose
	 * fetch has finished. On the main thread progress dialog 3 is removed, the fields are filled,
	 * the scroll offset reset to the top, and dialog 2 shown, which runs onPrepareDialog for it.
	 */
	void showTrackInfo(final AudioItem item, final TrackResult result) {
		pendingInfoTask = null;
		pendingInfoItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {

				@Override
				public final void run() {
					removeDialog(3);
					fillTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	// The same steps as cancelling the progress dialog 3.
	void cancelDelayedShowLoadingTrackInfoDialog() {
		if (pendingInfoTask != null)
			pendingInfoTask.cancel(true);
		pendingInfoTask = null;
		pendingInfoItem = null;
	}

	/**
	 * A missing service counts as not playing, so Play is shown.
	 */
	void updatePlayPauseFromTrackInfo() {
		updatePlayPauseButtons(audioService != null && audioService.isPlaying());
	}

	// Plays the playlist's current track through the Play button's path.
	void startPlayingAudioItem() {
		// Playback thus takes the same route as a tap, including its null-service check; a null
		// view makes onClick return at once.
		onClick(findViewById(R.id.play));
	}

	/**
	 * SEQUENTIAL resets the icon and dims it with the inactive color; SHUFFLE keeps the current
	 * drawable and tints it active. Any other value gets the dimmed look and returns early.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shufflemode) {
		ImageButton imagebutton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imagebutton != null) {
			int color;
			switch (shufflemode) {
				case SEQUENTIAL:
					imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imagebutton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imagebutton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, persists it and
	 * optionally toasts. Turning shuffle on reshuffles the activity's list; the service's list is
	 * reshuffled only when there is no activity list or hasSameQueue reports a different queue, so
	 * a list sharing the queue just produced keeps that order.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shufflemode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shufflemode;
			if (shufflemode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shufflemode;
			if (shufflemode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameQueue(playlist) : true))
				servicePlaylist.shuffle();
		}
		updateShuffleIcon(shufflemode);
		SharedPreferences sharedpreferences = getSettingsPreferences();
		if (sharedpreferences != null) {
			SharedPreferences.Editor editor = sharedpreferences.edit();
			if (editor != null) {
				// Stored as the enum name because loadShuffleMode reads it back with valueOf;
				// commit writes synchronously.
				editor.putString("PLAYLIST_MODE", shufflemode.name());
				editor.commit();
			}
		}
		// Menu callers pass null and get no toast; the shuffle button passes a message.
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon tinted active, and
	 * ALL_TRACKS the plain icon tinted active, since the last setColorFilter applied wins. Other
	 * values get the dimmed plain icon.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatmode) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			int color;
			switch (repeatmode) {
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the service first, then the activity's playlist, the icon and the stored REPEAT_MODE
	 * name that loadRepeatMode parses; the service gets the mode even when no playlist is loaded.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatmode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(repeatmode);
		if (playlist != null)
			playlist.repeatMode = repeatmode;
		updateRepeatIcon(repeatmode);
		SharedPreferences sharedpreferences = getSettingsPreferences();
		if (sharedpreferences != null) {
			SharedPreferences.Editor editor = sharedpreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatmode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * One listener serves both buttons and tells them apart by its which argument; the cancel
	 * listener covers dismissal by the back key or an outside touch.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onclicklistener)
				.setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
	}

	/**
	 * Pause is shown only while playing and the service is on this playlist; in every other case
	 * Play is shown, so a service busy with another list never shows Pause here. Both buttons are
	 * looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Resolves a cache file name to its path through the cache service and checks that the file
	 * exists. False without a bound cache service or with a null or empty name. CacheSyncTask
	 * calls it on its background thread.
	 */
	private boolean isCachedFileAvailable(String path) {
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachePath(path)).exists();
	}

	/**
	 * False for null and for the uri recorded in lastBadHtml; any other uri, including one never
	 * tried, counts as new.
	 */
	private boolean hasNewHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Used on API 23 and above when settings can't be written. OK opens the system write-settings
	 * screen for this package with request code 50; onActivityResult then checks the permission
	 * again and, if granted, continues with the storage permission step using the pending fields.
	 */
	private void requestWriteSettingsThenSet(int requestType, int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialoginterface, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.midatec.aishwanahlabunda"));
						startActivityForResult(intent, 50);
						return;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(DialogInterface dialoginterface) {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	// Keeps the service's playlist in step with a newly loaded one
	private void syncServicePlaylist(Playlist p) {
		// Called with the new list already stored in playlist. If the service's list is not
		// identical to it but is the same list, the new list takes over the service's current
		// track; if it is a different list, the method returns and the service keeps its own
		// playlist.
		if (audioService != null && p != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.isLoggingEnabled();
				if (!svcPlaylist.isIdenticalTo(playlist)) {
					if (!svcPlaylist.isSameList(p))
						return;
					// Example: the service's list has current index 3 and item 3 is what the
					// service plays, so 3 is used. If the index is -1 or points at another item,
					// the playing item is looked up in the new list, first as an item and then by
					// uri, giving -1 when absent.
					int mapped = svcPlaylist.getCurrentIndex();
					if (mapped == -1 || !AudioItem.areSame(svcPlaylist.getItem(mapped), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							mapped = p.indexOf(item);
							if (mapped == -1)
								mapped = p.indexOfUri(item.uri);
						} else
							mapped = -1;
					}
					// An index outside the new list, such as -1, leaves its current index
					// unchanged.
					if (p.isValidIndex(mapped))
						p.setCurrentIndex(mapped);
				}
				// The new list carries the service's playback state, which savePlaybackState later
				// persists.
				p.state = audioService.getState();
			}
			// shuffleProgress is reset to 0 every time the service receives a playlist from this
			// activity. The other hand-off points do the same.
			audioService.setPlaylist(p);
			audioService.shuffleProgress = 0;
		}
	}

	/**
	 * Null or empty messages are ignored. The first call creates the Toast and later calls only
	 * change its text and show it again.
	 */
	private void showToast(String message) {
		if (message == null || message.length() <= 0)
			return;
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * -1 means no accent color: the active color is taken from the toolbar theme's text color, or
	 * left as it was when there is no toolbar theme. The inactive color is derived from the
	 * toolbar theme and the active color, falling back to the active color itself. Transport
	 * controls, title and times take the active color; shuffle and repeat start dimmed until their
	 * own update tints them by mode.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
				activeColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
		} else {
			activeColor = color;
		}
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarTheme), activeColor);
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null)
			playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null)
			pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null)
			titleText.setTextColor(activeColor);
		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setTextColor(activeColor);
		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null)
			prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null)
			nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null)
			shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
			repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setTextColor(activeColor);
	}

	/**
	 * soundType is a sound type, 1, 2 or 4. The checks run in order: external storage mounted, playlist
	 * present, valid index, not a live source, and telephony present for ringtones. Each failure
	 * shows a long toast.
	 */
	private void setTrackAsSound(int trackIndex, int soundType) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		} else if (playlist != null) {
			AudioItem audioitem;
			if (playlist.isValidIndex(trackIndex))
				audioitem = playlist.getItem(trackIndex);
			else
				audioitem = null;
			if (audioitem != null) {
				if (audioitem.contentType.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
				} else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					// The service gets the item, the playlist's folder and the RingtoneManager
					// type; SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR
					// actions.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.midatec.aishwanahlabunda.SetRingtoneService.AUDIO_ITEM", audioitem);
					intent.putExtra("com.midatec.aishwanahlabunda.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.midatec.aishwanahlabunda.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks the view up only while it isn't cached; onStop doesn't clear this one.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * The current index is set even when nothing is played. Playback starts only if the adapter
	 * has an item at trackIndex and the service exists.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null) {
			// The service gets this activity's list, with shuffle progress and resume state reset,
			// before the play intent names the track index.
			audioService.setPlaylist(playlist);
			audioService.shuffleProgress = 0;
			audioService.setResumePending(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.midatec.aishwanahlabunda.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing the cached title view makes refreshPlaybackUi write the service's
			// now-playing text even if a title is already shown.
			trackTitleView = null;
			// Without a live binding the same intent is used to bind, and onServiceConnected
			// performs the refresh once the connection arrives.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its label for error toasts; only TYPE_RINGTONE,
	 * TYPE_NOTIFICATION and TYPE_ALARM are accepted, and anything else throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		int nameId;
		if (soundType != RingtoneManager.TYPE_ALARM) {
			switch (soundType) {
				case RingtoneManager.TYPE_RINGTONE:
					nameId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					nameId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		} else {
			nameId = R.string.alarm_sound;
		}
		return getString(nameId);
	}

	/**
	 * statusText is updated even when the view can't be found, so the text survives recreation
	 * through the saved bundle.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the manager. An expander with the
	 * persisted modes and this class as owner is built and parked as the manager's current
	 * playlist, then EXPAND is sent with the resource ids, the json file name and a request to
	 * save after expanding. The refresh progress starts here and PlaylistManagerReceiver stops it
	 * on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.midatec.aishwanahlabunda.Audio584061.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio584061_PlaylistManager.class);
		Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
		playlistexpander.basePath = "Audio584061/playlist_1022905_591227_584061";
		playlistexpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistexpander.shuffleMode = loadShuffleMode();
		playlistexpander.repeatMode = loadRepeatMode();
		playlistexpander.ownerClassName = getClass().getName();
		Audio584061_PlaylistManager.setCurrentPlaylist(playlistexpander.build());
		intent.putExtra("com.midatec.aishwanahlabunda.PlaylistManager.extra.FILES_RES_ID", R.array.Audio584061_track_files);
		intent.putExtra("com.midatec.aishwanahlabunda.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio584061_track_titles);
		intent.putExtra("com.midatec.aishwanahlabunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio584061_track_descriptions);
		intent.putExtra("com.midatec.aishwanahlabunda.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio584061_track_types);
		intent.putExtra("com.midatec.aishwanahlabunda.PlaylistManager.extra.FILENAME", "Audio584061_playlist.json");
		intent.putExtra("com.midatec.aishwanahlabunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Shows the current playlist, restores the scroll position and, once both a playlist and the
	 * service exist, consumes the auto-play request. The first call creates the adapter with this
	 * activity as click and context menu listener; later calls only swap its playlist.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio584061));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		// "listIndex" is the first fully visible row saved by savePlaybackState in the activity's
		// own preferences, 0 when nothing was saved.
		SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
		if (sharedpreferences != null) {
			int listIndex = sharedpreferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		// Without the service the flags stay set, and onServiceConnected consumes them instead.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.isSameList(audioService.getPlaylist());
				// Auto-play starts only when the service is stopped, or is paused on a different
				// playlist. In any other state the request is dropped, but the flags are still
				// cleared.
				if (audioService.isStopped() || audioService.isPaused() && !sameList)
					playTrackAt(autoPlayTrack);
				autoPlayTrack = -1;
			} else {
				// With neither an explicit track nor a pending flag there is nothing to start.
				if (!autoPlayPending)
					return;
				boolean sameList = playlist.isSameList(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList)
					playTrackAt(0);
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Modes live in this named file, separate from getPreferences, which holds the list position
	 * and player state.
	 */
	private SharedPreferences getSettingsPreferences() {
		return getSharedPreferences("com.midatec.aishwanahlabunda.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads REPEAT_MODE as an enum name, OFF when the key is missing. valueOf throws
	 * IllegalArgumentException for a stored string that names no constant and never returns null,
	 * so the fallbacks to the playlist, the service and OFF run only when no preferences object is
	 * returned.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getSettingsPreferences();
		Playlist.RepeatMode repeatmode;
		if (prefs != null)
			repeatmode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		else
			repeatmode = null;
		if (repeatmode == null) {
			if (playlist != null)
				return playlist.repeatMode;
			if (audioService != null)
				return audioService.getRepeatMode();
			repeatmode = Playlist.RepeatMode.OFF;
		}
		return repeatmode;
	}

	/**
	 * Same rules as loadRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default and final
	 * fallback.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getSettingsPreferences();
		Playlist.ShuffleMode shufflemode;
		if (prefs != null)
			shufflemode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		else
			shufflemode = null;
		if (shufflemode == null) {
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shufflemode;
	}

	/**
	 * Saves the first completely visible row, turning -1 (no row fully visible) into 0, and with a
	 * playlist also its state name and current index. Nothing is saved before the layout manager
	 * exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The gate for every service-driven UI change: true only when the service exists and plays the
	 * same list as this activity's playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
	}

	/**
	 * Below API 23 writing system settings needs no runtime grant, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23)
			return Settings.System.canWrite(this);
		return true;
	}

	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports none.
	 * The result hides the ringtone menu item and blocks setting a ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonymanager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh item's action view when the menu exists and clears the flag; otherwise
	 * sets startProgressWhenReady so onCreateOptionsMenu starts it later.
	 */
	private void startRefreshProgress() {
		boolean startLater;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startLater = false;
		} else {
			startLater = true;
		}
		startProgressWhenReady = startLater;
	}

	/**
	 * Looks the seek bar up if needed, zeroes it and resets the current time to 0:00.
	 */
	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * The flag is cleared too, so a later menu creation does not restart the progress.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	/**
	 * Re-reads the seek bar each time because onStop clears it. When the service plays this
	 * playlist, the bar is enabled, its range set to the track duration, times filled and the
	 * progress updater scheduled while playing; the title becomes the now-playing text only when
	 * none is shown yet or it reads no_track. Otherwise every control is reset to a stopped look
	 * and the rows are redrawn.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasActiveTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					int position = audioService.getCurrentPosition();
					String timeText;
					if (position != -1) {
						seekBar.setProgress(position);
						timeText = TimeFormat.format(position);
					} else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);
					int duration = audioService.getDuration();
					// A duration of -1 shows 0:00.
					setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				} else {
					seekBar.setProgress(0);
				}
				// The listener is set again on each refresh. Only user drags seek, and only while
				// the service still plays this playlist; the time text follows the drag in either
				// case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekbar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekbar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			// Seek bar disabled and zeroed, Play shown, blink stopped, title set to no_track.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetTitleBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Parks the current list as the manager's playlist and asks it to save to the same json file
	 * that loadPlaylistService reads.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent("com.midatec.aishwanahlabunda.Audio584061.PlaylistManager.action.SAVE", null, this, Audio584061_PlaylistManager.class);
		intent.putExtra("com.midatec.aishwanahlabunda.PlaylistManager.extra.FILENAME", "Audio584061_playlist.json");
		Audio584061_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startTitleBlink() {
		if (titleBlinker != null)
			titleBlinker.start();
	}

	/**
	 * The time text is made visible again so stopping during an invisible blink phase doesn't
	 * leave it hidden. Nothing happens until the time view has been looked up.
	 */
	private void resetTitleBlink() {
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Icons show the persisted modes, which can differ from a playlist's own fields until they are
	 * reapplied.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(loadShuffleMode());
		updateRepeatIcon(loadRepeatMode());
	}

	/**
	 * Negative positions are ignored; any other position plays that row.
	 */
	@Override
	public final void onTrackClick(int position) {
		if (position < 0)
			return;
		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each item's group id selects the action and its item id carries the row position, which
	 * onContextItemSelected reads back. The track info item is offered only for a non-null item
	 * and the ringtone item only on devices with telephony. An invalid position gives no menu
	 * items.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu contextmenu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				contextmenu.setHeaderTitle(item.title);
				contextmenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony())
				contextmenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				contextmenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				contextmenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				contextmenu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio584061_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return platformHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsThenSet. When the
	 * permission now exists and a request is pending, the flow moves on to the storage permission
	 * step; when it still doesn't, the request is dropped. Other codes go only to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingTrackIndex != -1)
					checkStoragePermissionThenSet(pendingRequestType, pendingTrackIndex);
			} else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play sends the activity's playlist and current index (0 without a playlist) to the service;
	 * Pause and Stop send only the action. Previous and Next act on the service when it plays this
	 * list, otherwise they move this playlist's cursor and redraw the rows. Shuffle toggles from
	 * the persisted mode, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
	 */
	@Override
	public void onClick(View view) {
		if (view == null)
			return;
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.shuffleProgress = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Player type 0 matches the value sent when binding in onStart.
				intent.putExtra("com.midatec.aishwanahlabunda.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.midatec.aishwanahlabunda.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		} else if (id == R.id.stop) {
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		} else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				// Next uses MANUAL as the advance type.
				playlist.next(Playlist.AdvanceType.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			switch (loadRepeatMode()) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Group ids match those set in onCreateTrackContextMenu and item ids are row positions; an
	 * item id of -1 goes to the superclass. Group 6 stores the item and shows progress dialog 3,
	 * whose onPrepareDialog starts the info fetch. Groups 1 to 3 go through write-settings
	 * permission, then storage permission, then set the sound.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemIndex = menuItem.getItemId();
		if (itemIndex == -1)
			return super.onContextItemSelected(menuItem);
		int groupId = menuItem.getGroupId();
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem audioitem = playlist.getItem(itemIndex);
				if (audioitem != null) {
					audioitem.contentType.isLiveStream();
					pendingInfoItem = audioitem;
					showDialog(3);
				}
			}
			return true;
		}
		// Groups 11 to 19 act on the cache and the player for one row. Any case that breaks out
		// still reaches the final return true, while unknown groups go to the superclass.
		switch (groupId) {
			case 1:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings())
						checkStoragePermissionThenSet(1, itemIndex);
					else
						requestWriteSettingsThenSet(1, itemIndex);
					return true;
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings())
						checkStoragePermissionThenSet(2, itemIndex);
					else
						requestWriteSettingsThenSet(2, itemIndex);
					return true;
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings())
						checkStoragePermissionThenSet(3, itemIndex);
					else
						requestWriteSettingsThenSet(3, itemIndex);
					return true;
				}
				break;
			// Share sends the item's listening text, or the app name in the listening_to format
			// when that text is empty, as plain text. A missing playlist or item shows an error
			// toast instead.
			case 4:
				if (shareMenuEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioitem = playlist.getItem(itemIndex);
						if (audioitem != null) {
							String listeningText = getListeningText(audioitem);
							String shareText = listeningText.length() == 0 ? getString(R.string.listening_to, AppInfo.getName(this, themeId)) : listeningText;
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;
			// Download then play. A PLAY intent for this row, with playlist id, manager prefix,
			// title and a pending reload of the json playlist, is wrapped in a PendingIntent and
			// handed over as the auto-play target. Each PendingIntent takes a fresh request code
			// from RequestCodes, so ones for different rows stay distinct instead of matching an
			// earlier one that carries other extras.
			case 11:
				if (playlist != null) {
					AudioItem audioitem = playlist.getItem(itemIndex);
					if (audioitem != null && audioitem.isCacheable() && !audioitem.contentType.isLiveStream()) {
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioitem.title;
						Intent playIntent = new Intent("com.midatec.aishwanahlabunda.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.midatec.aishwanahlabunda.extra.TRACK_INDEX", itemIndex);
						playIntent.putExtra("com.midatec.aishwanahlabunda.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
							playIntent.putExtra("com.midatec.aishwanahlabunda.extra.PLAYLIST_ID", currentPlaylist.id);
						playIntent.putExtra("com.midatec.aishwanahlabunda.extra.PLAYLIST_MANAGER_PREFIX", Audio584061_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.midatec.aishwanahlabunda.extra.TITLE", title);
						Intent loadIntent = Audio584061_PlaylistManager.createLoadIntent(this, "Audio584061_playlist.json");
						playIntent.putExtra("com.midatec.aishwanahlabunda.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent pendingintent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingintent != null) {
							// With a bound cache service the download starts directly; otherwise a
							// DOWNLOAD intent with AUTOPLAY true starts it.
							if (audioCacheService != null) {
								audioCacheService.downloadFile(audioitem.uri, false, true, pendingintent);
							} else {
								Intent downloadIntent = new Intent("com.midatec.aishwanahlabunda.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.midatec.aishwanahlabunda.extra.FROM_URI", audioitem.uri);
								downloadIntent.putExtra("com.midatec.aishwanahlabunda.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.midatec.aishwanahlabunda.extra.AUTOPLAY_INTENT", pendingintent);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			// Download only, with AUTOPLAY false when the cache service must be started by intent.
			case 12:
				if (playlist != null) {
					AudioItem audioitem = playlist.getItem(itemIndex);
					if (audioitem != null && audioitem.isCacheable() && !audioitem.contentType.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioitem.uri);
							return true;
						}
						Intent downloadIntent = new Intent("com.midatec.aishwanahlabunda.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.midatec.aishwanahlabunda.extra.FROM_URI", audioitem.uri);
						downloadIntent.putExtra("com.midatec.aishwanahlabunda.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				break;
			// Cancelling a download needs the bound cache service.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioitem = playlist.getItem(itemIndex);
					if (audioitem != null) {
						audioCacheService.cancelDownload(audioitem.uri);
						return true;
					}
				}
				break;
			// Both groups simply play the row.
			case 14:
			case 15:
				playTrackAt(itemIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			// Pause and stop act only when the row is the service's current track on this
			// playlist.
			case 16:
				if (audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
					audioService.shuffleProgress = 0;
					audioService.setResumePending(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return true;
				}
				break;
			case 17:
				if (audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
					audioService.shuffleProgress = 0;
					audioService.setResumePending(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return true;
				}
				break;
			// Restart from the beginning: the current track seeks to 0 and its stored position is
			// reset, while any other row only has its stored position reset, which needs the cache
			// service. Rows are redrawn when something changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
						audioService.shuffleProgress = 0;
						audioService.setResumePending(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setPlaybackPosition(playlist.getItemKey(itemIndex), 0);
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setPlaybackPosition(playlist.getItemKey(itemIndex), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			// Deletes the cached file directly, or through a DELETE intent when the cache service
			// isn't bound.
			case 19:
				if (playlist != null) {
					AudioItem audioitem = playlist.getItem(itemIndex);
					if (audioitem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFile(audioitem.uri);
							return true;
						}
						Intent deleteIntent = new Intent("com.midatec.aishwanahlabunda.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.midatec.aishwanahlabunda.extra.FROM_URI", audioitem.uri);
						startService(deleteIntent);
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * Builds the controls, restores saved state, reads launch extras and obtains the playlist. The
	 * controls stub is inflated with NO_ID so the inflated root keeps the id from its own layout
	 * rather than receiving one here. Every transport and mode button routes to onClick.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio584061_activity_title);
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null)
				viewStub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton imagebutton = (ImageButton) findViewById(R.id.prev);
		if (imagebutton != null)
			imagebutton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeId == -1)
			themeId = AppInfo.getThemeColor(this);
		boolean trackInfoPending;
		// A saved bundle restores the info dialog fields, status text and refresh flags; a
		// restored pending info item counts as info in progress.
		if (bundle != null) {
			trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = bundle.getString("LastBad7Html");
			pendingInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null)
				trackInfoPending = true;
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// autoPlayPending is armed only on a fresh launch that didn't come from a notification,
		// while autoPlayTrack is read from the intent on every creation.
		autoPlayPending = false;
		if (bundle == null && !fromNotification)
			autoPlayPending = true;
		// When the manager isn't already loading, an expandable playlist is requested from it with
		// a maximum age of 0 while track info is showing or pending and 86400000 ms (24 hours)
		// otherwise; a plain playlist is built from the resource arrays right here and shown at
		// once.
		if (!Audio584061_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio584061_track_types, R.array.Audio584061_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge;
				if (showingTrackInfo || trackInfoPending)
					maxAge = 0;
				else
					maxAge = 86400000L;
				loadPlaylistService(maxAge);
			} else {
				Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
				playlistexpander.basePath = "Audio584061/playlist_1022905_591227_584061";
				Playlist.PlaylistExpander resourceExpander = playlistexpander.fromResources(this, R.array.Audio584061_track_files, R.array.Audio584061_track_titles, R.array.Audio584061_track_descriptions, R.array.Audio584061_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = loadShuffleMode();
				resourceExpander.repeatMode = loadRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		} else {
			// Only a fresh start recomputes the flags; after recreation the restored values stand.
			if (bundle == null)
				playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio584061_track_types, R.array.Audio584061_track_files);
			if (Audio584061_PlaylistManager.isExpanding(this))
				startRefreshProgress();
			// The list the manager already holds is shown until its broadcast brings the new one.
			playlist = Audio584061_PlaylistManager.getCurrentPlaylist();
			if (playlist != null)
				refreshPlaylistView();
		}
		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		// -1 selects the toolbar theme colors; onToolbarSwatchReady may apply an accent color
		// later.
		applyThemeColors(-1);
	}

	/**
	 * Managed dialogs: 2 is the track info dialog and 3 the progress dialog shown while info is
	 * fetched. Dialog 2's view is kept in trackInfoView because onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public final void onClick(DialogInterface dialoginterface, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public final void onCancel(DialogInterface dialoginterface) {
								showingTrackInfo = false;
							}
						})
						.create();
			case 3:
				ProgressDialog progressdialog = new ProgressDialog(this);
				progressdialog.setMessage(getString(R.string.getting_track_info));
				progressdialog.setIndeterminate(true);
				// Cancelling stops the fetch and removes the dialog so the next showDialog(3)
				// builds a fresh one and prepares it again; with no fetch pending nothing is
				// removed.
				progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialoginterface) {
						if (pendingInfoTask != null) {
							pendingInfoTask.cancel(true);
							pendingInfoTask = null;
							pendingInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return progressdialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Share becomes an always-shown action button when enabled. The refresh item stays only for
	 * expandable playlists, and a progress request made before this call is replayed now that the
	 * item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuinflater = getMenuInflater();
		menuinflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem menuitem = menu.findItem(R.id.share);
			if (menuitem != null) {
				menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuitem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshProgress();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuinflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Stops a running info fetch and drops the service reference; unbinding and receivers are
	 * handled in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (pendingInfoTask != null) {
			pendingInfoTask.cancel(true);
			pendingInfoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * goto_current_track only reports that there is no current track. Refresh saves the list
	 * position, then rebuilds the playlist through expandPlaylist. Repeat items need a loaded
	 * playlist and otherwise fall through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuitem) {
		boolean handled;
		int itemId = menuitem.getItemId();
		if (itemId == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		} else if (itemId == R.id.refresh) {
			savePlaybackState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
		} else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else
				handled = false;
		} else if (itemId == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			} else
				handled = false;
		} else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			} else
				handled = false;
		} else if (itemId == R.id.share) {
			// Share prefers the service's now-playing text, with the uri appended for a remote
			// item, whichever list the service plays; without an active track it uses the
			// playlist's current item, and with neither the app name.
			String text = "";
			if (audioService != null && audioService.hasActiveTrack()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
					text = getString(R.string.listening_to, nowPlaying);
				AudioItem audioitem = audioService.getCurrentItem();
				if (audioitem != null && audioitem.isRemote()) {
					if (text.length() > 0)
						text = text + " ";
					text = text + audioitem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1)
				text = getListeningText(playlist.getCurrentItem());
			String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getName(this, themeId)) : text;
			Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", shareText);
			startActivity(intent);
			handled = true;
		} else if (itemId == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = true;
		} else if (itemId == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = true;
		} else if (itemId == R.id.stop) {
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			handled = true;
		} else {
			handled = false;
		}
		if (!handled)
			return super.onOptionsItemSelected(menuitem);
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving on every pause keeps the list position that refreshPlaylistView restores.
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * For dialog 2, each section (heading, divider line, text) is shown only when its field is
	 * non-empty, so artist, album and year, which fillTrackInfo blanks, stay hidden. For dialog 3
	 * the fetch matching the item's type is started.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new text has been laid out; it
						// restores the offset saved across recreation, or 0 after a new fetch.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
							scrollView.post(new Runnable() {

								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// Live streams use ShoutcastInfoTask unless the uri already failed, in which case
			// empty info shows at once; a null or empty result marks the uri as failed. Assets use
			// AssetTrackInfoTask on a descriptor from the app's assets, and anything else
			// RemoteTrackInfoTask on the uri. After recreation the restored pending item makes the
			// fetch run again.
			final AudioItem audioitem = pendingInfoItem;
			if (audioitem != null) {
				if (audioitem.contentType.isLiveStream()) {
					if (hasNewHtml(audioitem.uri)) {
						pendingInfoItem = audioitem;
						TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {

							@Override
							public void onTrackInfo(TrackResult result) {
								if (result == null || result == TrackResult.empty())
									lastBadHtml = audioitem.uri;
								showTrackInfo(audioitem, result);
							}
						};
						ShoutcastInfoTask streamTask = new ShoutcastInfoTask(streamListener);
						pendingInfoTask = streamTask;
						streamTask.execute(new String[] {
							audioitem.uri
						});
						return;
					}
					showTrackInfo(audioitem, TrackResult.empty());
					return;
				}
				pendingInfoItem = audioitem;
				TrackInfoTask.Listener fileListener = new TrackInfoTask.Listener() {

					@Override
					public void onTrackInfo(TrackResult result) {
						showTrackInfo(audioitem, result);
					}
				};
				if (audioitem.isAsset()) {
					AssetTrackInfoTask assetTask = new AssetTrackInfoTask(fileListener);
					pendingInfoTask = assetTask;
					try {
						String uri = audioitem.uri;
						String folder = playlist.folder;
						// Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
						// empty folder uses the uri alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[] {
							getAssets().openFd(path)
						});
					} catch (IOException ioexception) {
						// An asset that can't be opened clears the pending state and shows empty
						// info, posted so it runs after the current dialog preparation.
						ioexception.printStackTrace();
						pendingInfoTask = null;
						pendingInfoItem = null;
						if (mainHandler != null)
							mainHandler.post(new Runnable() {

								@Override
								public final void run() {
									showTrackInfo(audioitem, TrackResult.empty());
								}
							});
					}
					return;
				}
				RemoteTrackInfoTask uriTask = new RemoteTrackInfoTask(fileListener);
				pendingInfoTask = uriTask;
				uriTask.execute(new String[] {
					audioitem.uri
				});
				return;
			}
			// With no pending item the progress dialog is removed, posted so showDialog finishes
			// first.
			if (mainHandler != null)
				mainHandler.post(new Runnable() {

					@Override
					public final void run() {
						removeDialog(3);
					}
				});
		}
	}

	/**
	 * Checks the submenu entries that match the persisted shuffle and repeat modes each time the
	 * menu opens; any repeat value other than ONE_TRACK and ALL_TRACKS checks Off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuitem = menu.findItem(R.id.shuffle_mode);
		if (menuitem != null) {
			SubMenu submenu = menuitem.getSubMenu();
			if (submenu != null) {
				MenuItem checkedShuffleItem = submenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedShuffleItem != null)
					checkedShuffleItem.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu submenu = repeatItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatmode = loadRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatmode) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedRepeatItem = submenu.findItem(checkedId);
				if (checkedRepeatItem != null)
					checkedRepeatItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 are the pending sound types used as request codes, and a grant sets the sound
	 * for pendingTrackIndex. The pending fields are cleared afterwards for every code, granted or
	 * not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResult) {
		switch (requestCode) {
			case 1:
				if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permission, grantResult);
				break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Only expandable playlists react: ads refresh, an EXPANDED status expands again and a SAVED
	 * status reloads the file with a one-day maximum age. Any other status leaves the playlist as
	 * is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playliststatus = Audio584061_PlaylistManager.getStatus(this);
			if (playliststatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (playliststatus == PlaylistStatus.SAVED)
				loadPlaylistService(86400000L);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the info dialog fields, pending fetch item and refresh flags under the keys onCreate
	 * reads. The dialog's scroll offset is read live only while it is showing; otherwise it isn't
	 * written and restores as 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (pendingInfoItem != null)
			bundle.putParcelable("GettingTrackInfo", pendingInfoItem);
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	/**
	 * Reads the playback mode, binds the audio service with a START intent unless a bind is
	 * already requested, binds the cache service and registers the three local receivers, each
	 * only if not yet registered. onStop reverses all of it, so each start and stop pair registers
	 * once. The final refresh runs before the new connection arrives, and onServiceConnected
	 * refreshes again.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlaybackMode(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent serviceIntent = new Intent("com.midatec.aishwanahlabunda.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.midatec.aishwanahlabunda.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound)
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		if (audioServiceReceiver == null) {
			IntentFilter intentfilter = new IntentFilter("com.midatec.aishwanahlabunda.broadcast.STATE_CHANGED");
			intentfilter.addAction("com.midatec.aishwanahlabunda.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentfilter.addAction("com.midatec.aishwanahlabunda.broadcast.POSITION_CHANGED");
			intentfilter.addAction("com.midatec.aishwanahlabunda.broadcast.TRACK_CHANGED");
			intentfilter.addAction("com.midatec.aishwanahlabunda.broadcast.ERROR");
			intentfilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.midatec.aishwanahlabunda.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.midatec.aishwanahlabunda.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.midatec.aishwanahlabunda.Audio584061.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.midatec.aishwanahlabunda.Audio584061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.midatec.aishwanahlabunda.Audio584061.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.midatec.aishwanahlabunda.Audio584061.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.midatec.aishwanahlabunda.Audio584061.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
		}
		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is busy, cancels the cache sync, unbinds
	 * both services, unregisters the receivers, drops cached views that refreshPlaybackUi and
	 * setTrackTitle look up again, and collapses the refresh progress.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio584061_PlaylistManager.isBusy(this))
			savePlaylistToFile();
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Both binding flags are cleared so the next onStart binds again. A bind that has not
		// connected yet, or whose service disconnected, is still unbound.
		if (serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	/**
	 * A swatch of -1 leaves the controls background alone; the accent color, which may also be -1,
	 * goes to applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout linearlayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearlayout != null)
				linearlayout.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.midatec.aishwanahlabunda.SetRingtoneService.RINGTONE_SET".equals(action))
				;
			else if ("com.midatec.aishwanahlabunda.SetRingtoneService.ERROR".equals(action))
				;
		}
	}

	/**
	 * Applies the manager's results. For LOADED and EXPANDED the new list replaces this
	 * activity's, receives the persisted modes and is synchronized with the service. The service
	 * is handed the list afterwards only if it exists and had no list or the same list as before
	 * the replacement, so a service playing a different list keeps it.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.midatec.aishwanahlabunda.Audio584061.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before playlist is replaced, since the comparison is with the old list.
				boolean updateService = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist))
					updateService = false;
				// Capture current play settings
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist current = Audio584061_PlaylistManager.getCurrentPlaylist();
				if (current != null) {
					playlist = current;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					// Only the loaded path saves back to the json file here; the expanded path
					// doesn't, as expandPlaylist sent SAVE_AFTER_EXPANDING with its request.
					savePlaylistToFile();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.shuffleProgress = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused)
						startTitleBlink();
				}
				return;
			}
			// No saved list could be loaded, so it is expanded from the resource arrays.
			if ("com.midatec.aishwanahlabunda.Audio584061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			if ("com.midatec.aishwanahlabunda.Audio584061.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist))
					updateService = false;
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist expanded = Audio584061_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.shuffleProgress = 0;
					}
				}
				stopRefreshProgress();
				return;
			}
			// Only the ERROR action passes this test. valueOf throws IllegalArgumentException for
			// an unknown status name, and of the known statuses only ERROR_EXPANDING acts, by
			// stopping the refresh progress.
			if (!"com.midatec.aishwanahlabunda.Audio584061.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.midatec.aishwanahlabunda.Audio584061.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.midatec.aishwanahlabunda.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshProgress();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Ignores every broadcast while the service plays another list or none. Enum.valueOf throws
	 * NullPointerException when a STATE_CHANGED broadcast carries no state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist())
				return;
			if ("com.midatec.aishwanahlabunda.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.midatec.aishwanahlabunda.extra.STATE");
				intent.getIntExtra("com.midatec.aishwanahlabunda.extra.PLAYER_TYPE", 0);
				switch (AudioService.State.valueOf(state)) {
					// Preparing already shows Pause and clears the time, since playback is about
					// to start.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						resetTitleBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						resetTitleBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					// Playing refreshes the whole UI, which also restarts the progress updater.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						resetTitleBlink();
						break;
					// Paused keeps the position and blinks the time.
					case Paused:
						updatePlayPauseButtons(false);
						startTitleBlink();
						break;
					default:
						break;
				}
				// Rows redraw on every state change so each can show the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}
			if ("com.midatec.aishwanahlabunda.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.midatec.aishwanahlabunda.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
				return;
			}
			if ("com.midatec.aishwanahlabunda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.midatec.aishwanahlabunda.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; a non-empty one arriving while stopped, after a
				// real title was shown, blanks the title instead.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.State.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
				return;
			}
			// Only ERROR passes; TRACK_CHANGED needs nothing here.
			if (!"com.midatec.aishwanahlabunda.broadcast.TRACK_CHANGED".equals(action) && "com.midatec.aishwanahlabunda.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.midatec.aishwanahlabunda.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	/**
	 * Reconciles the cache service's record of each playlist item with the disk, the network and
	 * the player on a background thread, reading the activity's fields through activity. A
	 * downloaded flag survives only when isOnWifi is true and the file exists; a DOWNLOADED status
	 * without the flag becomes the flag or NONE. With the service present, queued items start
	 * downloading when auto-cache is on and play statuses are brought in line with the player.
	 * Returns whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio584061 activity;

		@Override
		protected final Object doInBackground(Object params[]) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean onWifi = NetworkUtils.isOnWifi();
				boolean autoCache = NetworkUtils.isAutoCacheEnabled();
				if (activity.audioService != null) {
					boolean isPlaylistPlaying = activity.playlist.isSameList(activity.audioService.getPlaylist());
					AudioItem audioitem = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					changed = false;
					// The loop stops early once onStop cancels the task.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameItem(audioitem);
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheitem = activity.audioCacheService.getCacheItem(uri);
								if (cacheitem.downloaded) {
									// Example: an item marked downloaded while isOnWifi is false
									// loses the flag even if its file exists.
									if (!(onWifi && activity.isCachedFileAvailable(cacheitem.fileName))) {
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheitem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (onWifi && activity.isCachedFileAvailable(cacheitem.fileName))
										activity.audioCacheService.setDownloaded(uri, true);
									else
										activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									changed = true;
								}
								// Queued records start downloading when auto-cache is on and the
								// item is cacheable and not live. A record still PLAYING or
								// STREAMING is set to STOPPED when the service plays another list
								// or this item isn't its current one.
								CacheItem.CacheStatus cachestatus = cacheitem.status;
								if (autoCache && cachestatus == CacheItem.CacheStatus.QUEUED) {
									if (item.isCacheable() && !item.contentType.isLiveStream())
										activity.audioCacheService.download(item.uri);
								} else if ((cachestatus == CacheItem.CacheStatus.PLAYING || cachestatus == CacheItem.CacheStatus.STREAMING) && (!isPlaylistPlaying || !isCurrentItem)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}
							if (isPlaylistPlaying && isCurrentItem) {
								AudioCacheService audiocacheservice;
								CacheItem.CacheStatus newStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										audiocacheservice = activity.audioCacheService;
										newStatus = CacheItem.CacheStatus.STREAMING;
									} else {
										audiocacheservice = activity.audioCacheService;
										newStatus = CacheItem.CacheStatus.PLAYING;
									}
								} else {
									// Neither playing nor paused, such as stopped or preparing,
									// leaves the current item's status as it is.
									if (!activity.audioService.isPaused())
										continue;
									audiocacheservice = activity.audioCacheService;
									newStatus = CacheItem.CacheStatus.PAUSED;
								}
								audiocacheservice.setStatus(uri, newStatus);
								changed = true;
							}
						}
					}
				} else {
					// Without the service only the downloaded flag and DOWNLOADED status are
					// reconciled; queued and play statuses are left alone.
					int size = activity.playlist.size();
					changed = false;
					for (int j = 0; j < size && !isCancelled(); j++) {
						AudioItem item = activity.playlist.getItem(j);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									if (onWifi && activity.isCachedFileAvailable(cacheItem.fileName))
										continue;
									activity.audioCacheService.setDownloaded(uri, false);
								} else {
									if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
										continue;
									if (onWifi && activity.isCachedFileAvailable(cacheItem.fileName))
										activity.audioCacheService.setDownloaded(uri, true);
									else
										activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			// Boxed for the untyped AsyncTask; onPostExecute unboxes it.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws the list only when something changed and the task wasn't cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
