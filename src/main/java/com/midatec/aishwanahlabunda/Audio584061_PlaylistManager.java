/*
 * Runs playlist work on an IntentService worker thread, one intent at a time: loading a playlist
 * from a file, expanding the current playlist with tracks from string-array resources, and saving
 * it. Each step records a PlaylistStatus both in a field and in private SharedPreferences, so the
 * static helpers can report the state from any context without a service instance. Results go out
 * as local broadcasts carrying the filename, playlist id or status name. A loaded or expanded
 * playlist is kept in a static field that later expand and save intents read. Cancel requests are
 * handled in onStartCommand on the main thread by flagging the running loader or expander.
 */
package com.midatec.aishwanahlabunda;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio584061_PlaylistManager extends IntentService {
	private static final String PLAYLIST_MANAGER_PREFIX = "com.midatec.aishwanahlabunda.Audio584061.PlaylistManager.";
	/**
	 * Name of the private preferences file; setStatus and getStatus use it only for the STATUS
	 * entry.
	 */
	private static final String PLAYLIST_MANAGER_PREFERENCES_FILE = "com.midatec.aishwanahlabunda.Audio584061.PlaylistManager";
	private static final String STATUS_PREFERENCE = "STATUS";
	private static final String LOAD_PLAYLIST_ACTION = "com.midatec.aishwanahlabunda.Audio584061.PlaylistManager.action.LOAD";
	private static final String EXPAND_PLAYLIST_ACTION = "com.midatec.aishwanahlabunda.Audio584061.PlaylistManager.action.EXPAND";
	private static final String SAVE_PLAYLIST_ACTION = "com.midatec.aishwanahlabunda.Audio584061.PlaylistManager.action.SAVE";
	private static final String CANCEL_PLAYLIST_MANAGER_ACTION = "com.midatec.aishwanahlabunda.Audio584061.PlaylistManager.action.CANCEL";
	private static final String Audio584061_PlaylistLoadedAction = "com.midatec.aishwanahlabunda.Audio584061.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String Audio584061_PlaylistNotLoadedAction = "com.midatec.aishwanahlabunda.Audio584061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String Audio584061_PlaylistExpandedAction = "com.midatec.aishwanahlabunda.Audio584061.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String Audio584061_PlaylistSavedAction = "com.midatec.aishwanahlabunda.Audio584061.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String Audio584061_PlaylistManagerErrorAction = "com.midatec.aishwanahlabunda.Audio584061.PlaylistManager.broadcast.ERROR";
	private static final String FILENAME_EXTRA = "com.midatec.aishwanahlabunda.PlaylistManager.extra.FILENAME";
	private static final String MAX_AGE_EXTRA = "com.midatec.aishwanahlabunda.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String STATUS_EXTRA = "com.midatec.aishwanahlabunda.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_ID_EXTRA = "com.midatec.aishwanahlabunda.PlaylistManager.extra.PLAYLIST_ID";
	private static final String FILES_RES_ID_EXTRA = "com.midatec.aishwanahlabunda.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = "com.midatec.aishwanahlabunda.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.midatec.aishwanahlabunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = "com.midatec.aishwanahlabunda.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.midatec.aishwanahlabunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * One day, 24 * 60 * 60 * 1000 ms, used when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECONDS = 86400000L;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Used for both loading and saving; volatile because onStartCommand and onDestroy change its
	 * state from the main thread while the worker uses it.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so it outlives this service instance; set by successful loads and expansions and by
	 * setCurrentPlaylist, and read by expand and save.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a cancel intent and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelRequested;

	public Audio584061_PlaylistManager() {
		super("Audio584061_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD_PLAYLIST_ACTION, null, context,
				Audio584061_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
		// accepted.
		intent.putExtra(MAX_AGE_EXTRA, 0l);
		return intent;
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				PLAYLIST_MANAGER_PREFERENCES_FILE, MODE_PRIVATE);
		// Without a stored entry the result is UNKNOWN; a stored name must match a PlaylistStatus
		// constant, as setStatus writes it, or valueOf throws.
		if (preferences != null && preferences.contains(STATUS_PREFERENCE))
			status = PlaylistStatus.valueOf(preferences.getString(STATUS_PREFERENCE,
					PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Returns null when the file is cancelled, failed, stale, missing or unreadable. Cancel leaves
	 * the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist p = null;
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader == null)
			return p;
		try {
			// The time is read before loading, so age is measured from the start of the load.
			long currentTime = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if (!playlistLoader.isCancelled() && !playlistLoader.hasError()) {
				// Example: maxAge 86400000 and a timestamp 25 hours old give age 90000000, which
				// is STALE; a timestamp in the future, with negative age, is STALE as well.
				long age = currentTime - playlistLoader.timestamp;
				if (maxAgeMilliseconds > 0
						&& (age < 0 || age > maxAgeMilliseconds)) {
					setStatus(PlaylistStatus.STALE);
					return p;
				} else {
					p = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// The loaded playlist is handed to AudioService before the caller broadcasts
					// it.
					AudioService.onPlaylistLoaded(p);
					return p;
				}
			} else {
				// A failed load is ERROR_LOADING; the caller reports a cancel.
				if (playlistLoader.hasError())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return p;
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return p;
	}

	/**
	 * Updates the field first, then commits synchronously, so getStatus in other components sees
	 * the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences(
				PLAYLIST_MANAGER_PREFERENCES_FILE, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS_PREFERENCE, newStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio584061_PlaylistManagerErrorAction);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell the kind of failure from this status name, so setStatus must run before
		// this call.
		intent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null)
			intent.putExtra(FILENAME_EXTRA, filename);
		if (playlistId != null)
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public static String getPrefix() {
		return PLAYLIST_MANAGER_PREFIX;
	}

	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// Reads the persisted status rather than the field, so it works without a service
		// instance.
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left running so the file write is not cut off; a running or
		// pending load is marked CANCELLED.
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isRunning() || playlistLoader.isPending()))
			playlistLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		if (playlistExpander != null
				&& (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String playlistId;
		String filename;
		int filesResId;
		int titlesResId;
		int descriptionsResId;
		int trackTypesResId;
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_PLAYLIST_ACTION.equals(action)) {
				// LOADING is recorded before the filename is checked, so isLoading is true for the
				// whole attempt.
				setStatus(PlaylistStatus.LOADING);
				Playlist p = null;
				filename = intent.getStringExtra(FILENAME_EXTRA);
				long maxAgeMillis = intent.getLongExtra(MAX_AGE_EXTRA,
						DEFAULT_MAX_AGE_MILLISECONDS);
				// If there is a filename, load the playlist
				if (filename != null && !"".equals(filename)) {
					p = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked first, so a cancel wins even when a playlist was
					// returned, and it is reported as an error broadcast carrying
					// CANCELLED_LOADING.
					if (cancelRequested
							|| (playlistLoader != null && playlistLoader
									.isCancelled())
							|| (playlistExpander != null && playlistExpander
									.isCancelled())) {
						// The loading has been cancelled:
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					} else if (p != null) {
						// The playlist has been successfully loaded, so
						// broadcast it:
						if (p != null) {
							Intent newIntent = new Intent();
							newIntent
									.setAction(Audio584061_PlaylistLoadedAction);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on success, so a failed load keeps
							// the previous playlist for later expand or save intents.
							currentPlaylist = p;
							newIntent.putExtra(FILENAME_EXTRA, filename);
							newIntent.putExtra(PLAYLIST_ID_EXTRA, p.id);
							broadcastManager.sendBroadcast(newIntent);
						}
						return;
					} else {
						// The playlist couldn't be loaded
						Intent newIntent = new Intent();
						newIntent.setAction(Audio584061_PlaylistNotLoadedAction);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status explains why: STALE, NOT_FOUND or ERROR_LOADING.
						newIntent.putExtra(STATUS_EXTRA, status.name());
						newIntent.putExtra(FILENAME_EXTRA, filename);
						broadcastManager.sendBroadcast(newIntent);
						return;
					}
				} else {
					// The filename is empty
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			} else if (EXPAND_PLAYLIST_ACTION.equals(action)) {
				// EXPANDING makes both isBusy and isLoading true until a final status is set.
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfterExpanding;
				Playlist p = null;
				Playlist playlist = null;
				playlist = currentPlaylist;
				if (playlist == null) {
					// There is no playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				playlistId = playlist.id;
				// Missing resource ids default to 0.
				filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
				titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
				descriptionsResId = intent.getIntExtra(
						DESCRIPTIONS_RES_ID_EXTRA, 0);
				trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA,
						0);
				filename = intent.getStringExtra(FILENAME_EXTRA);
				// A null filename also passes this test; savePlaylist later rejects it and records
				// ERROR_SAVING.
				if (!"".equals(filename))
					saveAfterExpanding = intent.getBooleanExtra(
							SAVE_AFTER_EXPANDING_EXTRA, false);
				else
					saveAfterExpanding = false;
				// The cancel request may have arrived before this intent was
				// handled
				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources;
					if ((resources = getResources()) != null) {
						// The expander starts from the current playlist's id and name and copies
						// its title, author, description and artwork; expand(...).build() then
						// yields a new Playlist.
						playlistExpander = new Playlist.PlaylistExpander(
								playlist.id, playlist.name);
						if (playlistExpander != null) {
							String[] filenames = resources
									.getStringArray(filesResId);
							String[] titles = resources
									.getStringArray(titlesResId);
							String[] descriptions = resources
									.getStringArray(descriptionsResId);
							String[] trackTypes = resources
									.getStringArray(trackTypesResId);
							playlistExpander.title = playlist.title;
							playlistExpander.author = playlist.author;
							playlistExpander.description = playlist.description;
							playlistExpander.artwork = playlist.artwork;
							p = playlistExpander.expand(filenames,
									titles, descriptions, trackTypes).build();
						}
					}
				}
				// Se l'expander e' stato cancellato:
				if (playlistExpander != null && playlistExpander
						.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (p != null) {
					// EXPANDED is set before the broadcast; a requested save below then moves the
					// status on to SAVING and then SAVED or ERROR_SAVING, with its own broadcast.
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the built playlist, which also becomes currentPlaylist.
					AudioService.onPlaylistExpanded(p);
					if (p != null) {
						Intent newIntent = new Intent();
						newIntent
								.setAction(Audio584061_PlaylistExpandedAction);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = p;
						newIntent.putExtra(PLAYLIST_ID_EXTRA, p.id);
						broadcastManager.sendBroadcast(newIntent);
					}
					// Se il parametro indica di salvare la nuova playlist:
					if (saveAfterExpanding)
						savePlaylist(p, filename);
					return;
				} else {
					// Reached when no expanded playlist was built.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			} else if (SAVE_PLAYLIST_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = null;
				// Saves whatever currentPlaylist holds; with none, savePlaylist records
				// ERROR_SAVING.
				playlist = currentPlaylist;
				filename = intent.getStringExtra(FILENAME_EXTRA);
				savePlaylist(playlist, filename);
				return;
			} else if (CANCEL_PLAYLIST_MANAGER_ACTION.equals(action)) {
				// Nothing is left to do here, since the cancel was already applied in
				// onStartCommand when the intent arrived.
				return;
			}
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Checked here, before the intent is queued, because onHandleIntent runs one intent at
			// a time and would only see the cancel after the current work ends.
			if (CANCEL_PLAYLIST_MANAGER_ACTION.equals(action)) {
				cancelRequested = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				// The intent is still passed to super after this, so it is queued and later
				// ignored by onHandleIntent.
				stopSelf();
				return super.onStartCommand(intent, flags, startId);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist p, String filename) {
		// Any failed check or IOException falls through to ERROR_SAVING and an error broadcast
		// carrying the filename.
		if (p != null && filename != null && !"".equals(filename)) {
			Intent newIntent;
			setStatus(PlaylistStatus.SAVING);
			// Replaces playlistLoader with a saver wrapping p; with the status at SAVING,
			// onDestroy leaves it alone.
			playlistLoader = new Playlist.PlaylistFile(p);
			if (playlistLoader == null)
				return;
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				newIntent = new Intent();
				newIntent.setAction(Audio584061_PlaylistSavedAction);
				newIntent.addCategory(Intent.CATEGORY_DEFAULT);
				newIntent.putExtra(FILENAME_EXTRA, filename);
				broadcastManager.sendBroadcast(newIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
}
