/*
 * Keeps the current audio cache map in memory and drives the helper services that download,
 * delete, save, load and update cache files. Intents sent to onStartCommand and calls through the
 * AudioCacheControl binder reach the same methods. These change cacheMap, start FileDownloader,
 * AudioCacheSaver or AudioCacheLoader, and return at once. Results come back as local broadcasts,
 * caught by the four inner receivers registered in onCreate. The receivers update the map, the
 * pendingDownloads set, the activeDownloads count and the savingFilename, loadingFilename and
 * queuedFilename fields, then rebroadcast the outcome under AudioCache broadcast actions. Status
 * changes reported to statusBroadcaster raise lastChangeTime, and a confirmed save sets
 * lastSaveTime; hasChangesSinceSave compares the two to decide whether saves run when downloads
 * end and on destroy, while a static registry keyed by filename keeps maps for files other than
 * the current one.
 */
package com.midatec.aishwanahlabunda;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handles all interactions with the audio cache: downloading and deleting cached audio files, and having the
 * {@link AudioCacheMap} of the current cache file saved by {@link AudioCacheSaver} and loaded by {@link AudioCacheLoader}.
 */
public class AudioCacheService extends Service implements AudioCacheControl {

    /**
     * @inheritDoc
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this same instance, so bound clients and
        // Intent senders share one cacheMap and one set of counters.
        return new ServiceBinder<AudioCacheControl>(this);
    }

    /**
     * @inheritDoc
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // An Intent whose action is START matches none of the branches below. It does no work
        // beyond what onCreate has already set up, apart from leaving the service started.
        final String action = intent.getAction();
        if (!action.equals("com.midatec.aishwanahlabunda.AudioCache.action.START")) {

            if (action.equals("com.midatec.aishwanahlabunda.AudioCache.action.SAVE_CACHE")) {

                // When the Intent carries no filename, the save goes to currentFilename. For
                // example, an empty FILENAME extra with currentFilename "main" saves "main". If
                // both are empty, startSaving ignores the request.
                String pendingSave = intent.getStringExtra("com.midatec.aishwanahlabunda.extra.FILENAME");
                if ((pendingSave == null || pendingSave.length() == 0)
                        && this.currentFilename != null && this.currentFilename.length() > 0) {
                    pendingSave = this.currentFilename;
                }
                // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE always starts a save.
                // With the flag set, the save runs only when lastChangeTime is later than
                // lastSaveTime.
                if (!intent.getBooleanExtra("com.midatec.aishwanahlabunda.extra.ONLY_IF_CHANGED", false)
                        || hasChangesSinceSave()) {
                    saveCache(pendingSave);
                }
            } else if (action.equals("com.midatec.aishwanahlabunda.AudioCache.action.LOAD_CACHE")) {

                // Uses the same filename fallback as saving. startLoading then drops an empty name
                // and any file that is already being loaded.
                String pendingLoad = intent.getStringExtra("com.midatec.aishwanahlabunda.extra.FILENAME");
                if ((pendingLoad == null || pendingLoad.length() == 0)
                        && this.currentFilename != null && this.currentFilename.length() > 0) {
                    pendingLoad = this.currentFilename;
                }
                startLoading(pendingLoad);
            } else if (action.equals("com.midatec.aishwanahlabunda.AudioCache.action.SET_ITEM")) {

                // Setting single cache items by Intent is not handled
            } else if (action.equals("com.midatec.aishwanahlabunda.AudioCache.action.DOWNLOAD")) {

                // The four extras go to downloadFile unchanged. A missing FROM_URI gives null,
                // which downloadFile answers with false and no download. A missing AUTOPLAY_INTENT
                // is simply not forwarded to the downloader.
                String download = intent.getStringExtra("com.midatec.aishwanahlabunda.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.midatec.aishwanahlabunda.extra.OVERWRITE",false);
                boolean autoplay = intent.getBooleanExtra("com.midatec.aishwanahlabunda.extra.AUTOPLAY", false);
                PendingIntent pendingIntent = intent.getParcelableExtra("com.midatec.aishwanahlabunda.extra.AUTOPLAY_INTENT");
                downloadFile(download, overwrite, autoplay, pendingIntent);
            } else if (action.equals("com.midatec.aishwanahlabunda.AudioCache.action.DELETE")) {

                // deleteFile does nothing for a missing URI, for a URI the map does not contain,
                // or when NetworkUtils.isOnline() returns false.
                String toDelete = intent.getStringExtra("com.midatec.aishwanahlabunda.extra.FROM_URI");
                deleteFile(toDelete);
            }
        }

        // If the service is killed, don't restart it
        return Service.START_NOT_STICKY;
    }

    /**
     * Called when the service is terminated.  Unregisters all receivers and saves the cache if it has changed.
     */
    @Override
    public void onDestroy() {

        // Each receiver is unregistered and nulled, so no broadcast can reach the receivers after
        // destruction. This includes the result of the final save started below.
        if (this.downloaderReceiver != null) {

            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {

            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            // Clearing savingFilename means saveCurrentCache below is not blocked by the
            // duplicate-file check in startSaving, even if a save of the same file was still
            // running.
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {

            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {

            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // Runs only when hasChangesSinceSave is true and currentFilename is non-empty. It runs
        // after the receivers are gone, so this instance never sees the outcome of the save.
        saveCurrentCache();

        if (this.cacheMap != null) {

            // The map may still be held in the static cacheMaps registry, so its listeners are
            // cleared to stop it holding references to this destroyed service.
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
        this.cacheMap = null;

        super.onDestroy();
    }

    /**
     * Called when this service creates itself.  Sets up the notification channel, the cache map and the receivers.
     */
    @Override
    public void onCreate() {

        super.onCreate();

        // Every receiver below registers with this manager, and every broadcast this class sends
        // goes through it, so only receivers inside the app's process take part.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // NetworkUtils answers without a Context, and the maps keep their files in the app's private files
        NetworkUtils.context = getApplicationContext();
        // AudioCacheMap.directory is static, so this one assignment sets the folder name for all
        // maps in the process. downloadFile later creates cacheMap.getDirectory() with mkdirs
        // before each download.
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getPath();
        this.notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. On older versions, NotificationCompat
        // ignores the "audio_cache" channel id that the builder passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The channel has low importance, no lights, no vibration, no badge and is hidden on
            // the lock screen, so frequent progress updates stay quiet.
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // Start with a fresh map if there is none yet or only the shared empty one
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {

            cacheMap = new AudioCacheMap(this.mapListener);
        }
        // statusListener is set on every create, so each status change in the map updates
        // lastChangeTime and is rebroadcast. The constructor receives only the delete listener.
        cacheMap.statusListener = this.statusBroadcaster;

        // Each receiver is created only once per lifetime of the service
        if (this.downloaderReceiver == null) {

            // Collects the five FileDownloader result actions. CATEGORY_DEFAULT is added because a
            // broadcast only matches a filter that contains every category the broadcast carries.
            IntentFilter downloadFilter = new IntentFilter("com.midatec.aishwanahlabunda.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.midatec.aishwanahlabunda.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.midatec.aishwanahlabunda.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.midatec.aishwanahlabunda.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.midatec.aishwanahlabunda.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {

                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, downloadFilter);
            }
        }
        if (this.saverReceiver == null) {

            // Saver results are SAVED, CANCELLED and ERROR. savingFilename starts empty, so the
            // first startSaving call is never treated as a duplicate.
            IntentFilter saverFilter = new IntentFilter("com.midatec.aishwanahlabunda.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.midatec.aishwanahlabunda.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.midatec.aishwanahlabunda.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {

                this.localBroadcastManager.registerReceiver(this.saverReceiver, saverFilter);
                this.savingFilename = "";
            }
        }
        if (this.loaderReceiver == null) {

            // FILE_NOT_FOUND is listened for as well, because a merge request uses it to mark a
            // file so that merging it is not tried again.
            IntentFilter loaderFilter = new IntentFilter("com.midatec.aishwanahlabunda.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.midatec.aishwanahlabunda.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.midatec.aishwanahlabunda.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.midatec.aishwanahlabunda.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {

                this.localBroadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
                this.loadingFilename = "";
            }
        }
        if (this.updaterReceiver == null) {

            // The updater reports on downloads that were recorded into cache files other than the
            // current one. FileDownloaderReceiver forwards those downloads to it.
            IntentFilter updaterFilter = new IntentFilter("com.midatec.aishwanahlabunda.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.midatec.aishwanahlabunda.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.midatec.aishwanahlabunda.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {

                this.localBroadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    public void onLowMemory() {

        super.onLowMemory();
    }

    /**
     * @inheritDoc
     */
    @Override
    public boolean onUnbind(Intent intent) {

        // Returning true makes the system call onRebind, rather than onBind, when a client binds
        // again after all clients have unbound.
        return true;
    }

    /**
     * @inheritDoc
     */
    @Override
    public void onTaskRemoved(Intent intent) {

        super.onTaskRemoved(intent);
    }


    /**
     * Stores the given {@link AudioCacheMap} under the given filename in the static registry, or removes the entry when the map is
     * null.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {

        // A null or empty filename is ignored, so nothing is ever registered under "". The
        // registry is created on the first put, and a null map removes the entry instead of
        // storing it.
        if (filename != null && filename.length() > 0) {

            if (cacheMaps == null) {

                // ConcurrentHashMap rejects null keys and values. The checks here already keep
                // both out.
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {

                if (map != null) {

                    cacheMaps.put(filename,map);
                } else {

                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns the {@link AudioCacheMap} stored under the given filename in the static registry, or null.
     */
    public static AudioCacheMap getCacheMap(String filename) {

        // Returns null for an empty name and also before any map has been registered.
        return filename != null && filename.length() > 0 && cacheMaps != null ? cacheMaps.get(filename) : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isTracked(String key) {

        // Each query falls back to a neutral answer when cacheMap is null: false here and in
        // isCached, "" in getCachePath and CacheItem.empty() in getCacheItem.
        return cacheMap != null ? cacheMap.isTracked(key) : false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isCached(String key) {

        return cacheMap != null ? cacheMap.contains(key) : false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getCachePath(String key) {

        return cacheMap != null ? cacheMap.getPath(key) : "";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final CacheItem getCacheItem(String key) {

        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean download(final String fromUri) {

        // The binder path never overwrites, never autoplays and passes no PendingIntent. It
        // returns downloadFile's result as is.
        return downloadFile(fromUri, false, false, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean deleteFile(String fromUri) {

        // All five conditions must hold, including the key already being in the map. Otherwise
        // false is returned and the map is left as it is.
        if (this.cacheMap != null && fromUri != null && fromUri.length() > 0 && NetworkUtils.isOnline()
                && this.cacheMap.contains(fromUri)) {

            final String key = fromUri;
            // key and path are captured as finals, so the callback reports the path the file had
            // when deletion was requested, even if the map entry changes meanwhile.
            final String path = this.cacheMap.getPath(key);
            if (path != null && path.length() > 0) {

                final File file = new File(path);
                if (file.exists()) {

                    // On success, the item stays in the map but is reset to not downloaded and
                    // READY, and DELETED is broadcast. On failure, only an ERROR broadcast with
                    // the localized message goes out and the map is left alone.
                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {

                        @Override
                        public void onDeleted(boolean result) {

                            if (result) {

                                AudioCacheService.this.cacheMap.setDownloaded(key, false);
                                AudioCacheService.this.cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                                broadcastDeleted(key, path);
                            } else {

                                broadcastErrorMessage(
                                        key,
                                        AudioCacheService.this.getString(
                                                R.string.unable_to_delete_file,
                                                path
                                        )
                                );
                            }
                        }
                    });

                    deleter.execute(path);
                    // true means the deletion was started, not that it succeeded. The outcome
                    // arrives later through the callback.
                    return true;
                }

                // The file is already gone, so only the item needs resetting
                this.cacheMap.setDownloaded(key, false);
                this.cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
            }
            // Also returns true when the mapped path is empty. In that case nothing is deleted or
            // reset.
            return true;
        }
        return false;
    }

    /**
     * Asks {@link FileDownloader} to cancel the download of the given URI if it is queued or downloading.
     */
    public final void cancelDownload(String fromUri) {

        if (this.cacheMap != null && fromUri != null && fromUri.length() > 0) {

            // A cancel request is sent only for QUEUED or DOWNLOADING items; DOWNLOADED or READY
            // items are ignored. The status becomes CANCELLED only when FileDownloaderReceiver
            // later gets the downloader's CANCELLED broadcast.
            final CacheItem.CacheStatus status = this.cacheMap.getStatus(fromUri);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {

                final Intent cancelIntent = new Intent(
                        "com.midatec.aishwanahlabunda.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class
                );
                cancelIntent.putExtra("com.midatec.aishwanahlabunda.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.midatec.aishwanahlabunda.extra.TIMESTAMP", System.currentTimeMillis());
                // This is the cache filename that FileDownloaderReceiver reads from the
                // downloader's broadcasts and compares with currentFilename to set its handling
                // flag.
                cancelIntent.putExtra("com.midatec.aishwanahlabunda.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Asks {@link AudioCacheLoader} to load the given cache file so that it is merged into the current cache and then deleted,
     * unless the file was marked as not found before or is the current cache file.
     */
    public final void mergeCacheFile(String filename) {

        // filename must not be null, because length() is called on it before any check.
        if (filename.length() > 0) {

            boolean notFound = false;
            if (filename.length() > 0) {

                final SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null) {

                    // The "notfound_" flag is written by markNotFound after a merge or after
                    // FILE_NOT_FOUND in merge mode, so files that were already merged or found
                    // missing are skipped here.
                    notFound = preferences.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(this.currentFilename)) {

                final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.midatec.aishwanahlabunda.extra.FILENAME", filename);
                // MERGE_AND_DELETE sends the loader's answers into the merge branches of
                // AudioCacheLoaderReceiver. loadingFilename is not set, so this load neither
                // blocks nor is blocked by startLoading.
                loaderIntent.putExtra("com.midatec.aishwanahlabunda.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    /**
     * Switches the service to the cache of the given file.  If another cache file is in use, its map is kept in the registry and
     * saved first.
     */
    public final void setCacheFilename(String filename) {

        // filename must not be null. If it equals the current name, nothing happens. If no file
        // was current yet, the switch uses mergeRuntime true, so entries gathered before any file
        // was chosen are folded into the file's map. Otherwise the old map is registered and
        // saved, and the switch does not merge.
        if (filename.length() > 0) {

            if (this.cacheMap != null) {

                if (filename.equals(this.currentFilename)) {

                    return;
                }
                if (this.currentFilename == null || this.currentFilename.length() <= 0) {

                    switchToFile(filename, true);
                    return;
                }
                // Registering the old map keeps it findable by its filename after cacheMap is
                // replaced. saveCache then starts a save even when nothing changed.
                putCacheMap(this.currentFilename, this.cacheMap);
                saveCache(this.currentFilename);
            }
            // Also reached when cacheMap is null. That case never merges.
            switchToFile(filename, false);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setStatus(String key, CacheItem.CacheStatus status) {

        if (cacheMap != null) {

            cacheMap.setStatus(key, status);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setDownloaded(String key, boolean downloaded) {

        if (cacheMap != null) {

            cacheMap.setDownloaded(key, downloaded);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setProgress(String key, int progress) {

        if (cacheMap != null) {

            cacheMap.setProgress(key, progress);
        }
    }

    /**
     * Sets where playback of the given key's track resumes, in ms.
     */
    public final void setPlaybackPosition(String key, int ms) {

        if (cacheMap != null) {

            // The position is stored per key in the map, as setStatus and setProgress store their
            // values.
            cacheMap.setPosition(key, ms);
        }
    }

    /**
     * Returns true if the {@link AudioCacheMap} has changed since the last time it was saved.
     */
    private boolean hasChangesSinceSave() {

        // Both times start at 0, so a fresh service reports no changes until the first status
        // change. For example, a save starts at 1000, a change happens at 1500 and SAVED arrives
        // at 2000: lastSaveTime becomes 1000, which is below 1500, so this still returns true.
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Convenience method for returning the {@link NotificationCompat.Builder} for this service's foreground notification, which
     * is used for reporting download progress.  The builder is created once and reused.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        // Built once and reused, so every progress update edits the same ongoing notification.
        // setOnlyAlertOnce keeps those updates from alerting again.
        if (this.notificationBuilder == null) {

            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Sends an Intent to {@link AudioCacheSaver} to save the cache to the given file
     */
    private void saveCache(String filename) {

        // Unlike saveCurrentCache, this saves whether or not anything changed. It still skips a
        // file that is already being saved.
        startSaving(filename, this.cacheMap);
    }

    /**
     * Sends an Intent to {@link AudioCacheSaver} to save the cache if it has changed since the last save, and to the last file used
     */
    private void saveCurrentCache() {

        if (hasChangesSinceSave()) {

            // Nothing happens when currentFilename is empty, because startSaving rejects empty
            // names.
            startSaving(this.currentFilename, this.cacheMap);
        }
    }

    /**
     * Starts saving the given map to the given file unless that file is already being saved
     */
    private void startSaving(String filename, AudioCacheMap map) {

        if (filename != null && filename.length() > 0 && map != null) {

            // A second save of a file that is already being saved is dropped, not queued. Starting
            // a save of another file replaces savingFilename, so the saver receiver then ignores
            // results for the earlier file.
            if (!filename.equals(this.savingFilename)) {

                final Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                // The saver gets only the filename through the Intent, so the map is registered
                // under that name before the saver starts.
                putCacheMap(filename, map);
                saverIntent.putExtra("com.midatec.aishwanahlabunda.extra.FILENAME", filename);
                this.savingFilename = filename;
                // This start time becomes lastSaveTime only if SAVED arrives for this file.
                // ContextCompat uses startForegroundService from API 26 and startService before
                // that.
                this.savingStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, saverIntent);
            }

        }
    }

    /**
     * Sends an Intent to {@link AudioCacheLoader} to load the cache from the given file
     */
    final void startLoading(String filename) {

        if (filename != null && filename.length() > 0) {
            // A file already being loaded is not requested again. loadingFilename is cleared by
            // the loader receiver on LOADED for the current file, on CANCELLED, and on
            // FILE_NOT_FOUND or ERROR outside merge mode.
            if (!filename.equals(this.loadingFilename)) {

                final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.midatec.aishwanahlabunda.extra.FILENAME", filename);
                this.loadingFilename = filename;
                startService(loaderIntent);

                // If the queued filename is the one we're loading now, it's no longer queued
                if (filename.equals(this.queuedFilename)) {

                    this.queuedFilename = "";
                }
            }
        }
    }

    /**
     * Starts {@link FileDownloader} to download the given audio file.
     */
    public final boolean downloadFile(final String fromUri, final boolean overwrite, final boolean autoplay,
            final PendingIntent intent) {

        // A URI that is already pending returns true without a second request, so activeDownloads
        // is raised only once for it. isPending also handles a null URI.
        if (isPending(fromUri)) {

            return true;
        }

        if (this.cacheMap != null && fromUri != null && fromUri.length() > 0) {

            // With overwrite false and a file present at the mapped path, the item is marked READY
            // and ALREADY_IN_CACHE is broadcast instead of downloading. With overwrite true, this
            // check is skipped.
            if (!overwrite && this.cacheMap.contains(fromUri)) {

                final String toPath = this.cacheMap.getPath(fromUri);
                final File localFile = new File(toPath);
                if (localFile.exists()) {

                    this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    final Intent alreadyIntent = new Intent();
                    alreadyIntent.setAction("com.midatec.aishwanahlabunda.AudioCache.broadcast.ALREADY_IN_CACHE");
                    alreadyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    alreadyIntent.putExtra("com.midatec.aishwanahlabunda.extra.FROM_URI", fromUri);
                    alreadyIntent.putExtra("com.midatec.aishwanahlabunda.extra.TO_PATH", toPath);
                    this.localBroadcastManager.sendBroadcast(alreadyIntent);
                    return true;
                }
            }

            // When NetworkUtils.isOnline() returns false, nothing changes and false is returned.
            if (NetworkUtils.isOnline()) {

                final Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The count and the foreground state are taken only here, where a download really starts.
                this.activeDownloads++;
                // Each download that really starts raises activeDownloads by one. Each finish,
                // cancel or error for a pending URI lowers it. For example, two downloads give 2;
                // the first DOWNLOADED leaves 1 and keeps the notification; the second reaches 0,
                // saves if changed and stops the foreground state.
                startForeground(R.id.audio_download_notification, notification);

                this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                final File downloadPath = new File(this.cacheMap.getDirectory());
                downloadPath.mkdirs();
                // The new path is stored in the map first, and TO_PATH below reads it back from
                // the map.
                final String toPath = this.cacheMap.generatePath(fromUri);
                this.cacheMap.setPath(fromUri, toPath);
                final Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("com.midatec.aishwanahlabunda.extra.FROM_URI", fromUri);
                downloaderIntent.putExtra("com.midatec.aishwanahlabunda.extra.TO_PATH", this.cacheMap.getPath(fromUri));
                downloaderIntent.putExtra("com.midatec.aishwanahlabunda.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.midatec.aishwanahlabunda.extra.AUTOPLAY", autoplay);
                // Records the cache file the download was requested for. If the service has
                // switched files by the time DOWNLOADED arrives, the receiver hands the result to
                // AudioCacheUpdater for this file.
                downloaderIntent.putExtra("com.midatec.aishwanahlabunda.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                downloaderIntent.putExtra("com.midatec.aishwanahlabunda.extra.TIMESTAMP", System.currentTimeMillis());
                if (intent != null) {

                   downloaderIntent.putExtra("com.midatec.aishwanahlabunda.extra.AUTOPLAY_INTENT", intent);
                }
                // The downloader always gets OVERWRITE false. The overwrite argument only decides
                // whether the existing-file check above runs.
                downloaderIntent.putExtra("com.midatec.aishwanahlabunda.extra.OVERWRITE", false);

                final ArrayList<String> unacceptable = new ArrayList<>();
                // text/html is the only MIME type listed as unacceptable for the download.
                unacceptable.add("text/html");
                downloaderIntent.putStringArrayListExtra(
                        "com.midatec.aishwanahlabunda.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptable
                );

                startService(downloaderIntent);
                // The URI enters pendingDownloads only after the request is sent. The downloader's
                // DOWNLOADING broadcast adds it again, which the set ignores.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Tracks a new pending download by its source URI.
     */
    private void addPendingDownload(String fromUri) {

        // The set is created lazily, and the receivers set it back to null when it empties, so
        // null and empty both mean nothing is pending.
        if (this.pendingDownloads == null) {

            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(fromUri);
    }

    /**
     * Returns true if the given source URI is in the list of pending downloads
     */
    final boolean isPending(String fromUri) {

        if (this.pendingDownloads != null && fromUri != null) {

            return this.pendingDownloads.contains(fromUri);
        }
        return false;
    }

    /**
     * Sends the given download/location pair via a Broadcast
     */
    final void broadcastDownloaded(String fromUri, String toPath) {

        // FROM_URI carries the cache key and TO_PATH the local file, the same extra names the
        // downloader uses.
        Intent broadcast = new Intent();
        broadcast.setAction("com.midatec.aishwanahlabunda.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.midatec.aishwanahlabunda.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.midatec.aishwanahlabunda.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends the given load result via a Broadcast
     */
    final void broadcastLoaded(String fromPath) {

        // FILENAME here is the cache file that was loaded or merged, not an audio file.
        Intent broadcast = new Intent();
        broadcast.setAction("com.midatec.aishwanahlabunda.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.midatec.aishwanahlabunda.extra.FILENAME", fromPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends the given cancelled intent via a Broadcast
     */
    final void broadcastCancelled(String fromPath) {

        // Used for both cancelled saves and cancelled loads. Listeners can tell them apart only by
        // the filename.
        Intent broadcast = new Intent();
        broadcast.setAction("com.midatec.aishwanahlabunda.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.midatec.aishwanahlabunda.extra.FILENAME", fromPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends a general error via a Broadcast
     */
    final void broadcastError() {

        // Carries an empty FILE and no ERROR_MESSAGE. broadcastErrorMessage uses the same ERROR
        // action but fills both extras.
        Intent broadcast = new Intent();
        broadcast.setAction("com.midatec.aishwanahlabunda.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.midatec.aishwanahlabunda.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends the given deletion result via a Broadcast
     */
    final void broadcastDeleted(String fromUri, String fromPath) {

        // Sent both by deleteFile's callback and by mapListener. Both use the same FROM_URI and
        // TO_PATH extras.
        Intent broadcast = new Intent();
        broadcast.setAction("com.midatec.aishwanahlabunda.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.midatec.aishwanahlabunda.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.midatec.aishwanahlabunda.extra.TO_PATH", fromPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends the given error message via a Broadcast
     */
    final void broadcastErrorMessage(String fromFile, String errorMessage) {

        // Same action as broadcastError, so listeners must check ERROR_MESSAGE to tell the two
        // apart.
        Intent broadcast = new Intent();
        broadcast.setAction("com.midatec.aishwanahlabunda.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.midatec.aishwanahlabunda.extra.ERROR_MESSAGE", errorMessage);
        broadcast.putExtra("com.midatec.aishwanahlabunda.extra.FILE", fromFile);
        localBroadcastManager.sendBroadcast(broadcast);
    }


    /**
     * Updates {@link #cacheMap} to use the given filename, and switches from whatever filename is currently being used.  If no map
     * is registered for the filename, a new one is created and loading from the file is started.
     */
    private void switchToFile(String filename, boolean mergeRuntime) {

        // A registered map is reused with both listeners reattached, and with mergeRuntime true
        // the current entries are merged into it. Otherwise a fresh map is registered and loading
        // starts. The loaded data are adopted later in the loader receiver, which calls this
        // method again.
        final AudioCacheMap map = getCacheMap(filename);
        if (map != null) {

            map.deleteListener = this.mapListener;
            map.statusListener = this.statusBroadcaster;
            if (mergeRuntime && this.cacheMap != null && map != this.cacheMap) {

                map.mergeFrom(this.cacheMap);
            }
            this.cacheMap = map;
        } else {

            this.cacheMap = new AudioCacheMap(this.mapListener);
            this.cacheMap.statusListener = this.statusBroadcaster;
            putCacheMap(filename,cacheMap);
            startLoading(filename);
        }
        // Set last. The LOADED branch compares against currentFilename, so a load started here is
        // accepted when it finishes.
        this.currentFilename = filename;
    }

    /**
     * This receiver listens for events coming from the {@link AudioCacheSaver} service.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * @inheritDoc
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // Each outcome counts only if its filename matches savingFilename. Results for older
            // or replaced saves are ignored.
            String action = intent.getAction();

            if ("com.midatec.aishwanahlabunda.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent.getStringExtra("com.midatec.aishwanahlabunda.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {

                    // lastSaveTime is set only when SAVED arrives for the file being saved, to
                    // when that save started, so a change made while it ran is saved later.
                    // CANCELLED and ERROR leave it unchanged, so hasChangesSinceSave stays true
                    // and a later save is attempted.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.savingStartTime;
                    // Rebroadcasts the save under the service's own SAVED action so that clients
                    // only need to know AudioCache actions.
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.midatec.aishwanahlabunda.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.midatec.aishwanahlabunda.extra.FILENAME", filename);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcast);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {

                        // A load that was queued while the save ran is started after each of the
                        // three outcomes. queuedFilename is cleared so it starts only once.
                        startLoading(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            } else if ("com.midatec.aishwanahlabunda.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.midatec.aishwanahlabunda.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {

                    // A cancelled save leaves lastSaveTime unchanged, so the cache still counts as
                    // changed.
                    broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {

                        startLoading(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            } else if ("com.midatec.aishwanahlabunda.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.midatec.aishwanahlabunda.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {

                    // The error broadcast carries no filename, so listeners cannot tell which save
                    // failed.
                    broadcastError();
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {

                        startLoading(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            }
        }
    } // End AudioCacheSaverReceiver

    /**
     * This receiver listens for events coming from the {@link AudioCacheLoader} service.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * @inheritDoc
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // Non-merge results count only for loadingFilename, except LOADED, which is checked
            // against currentFilename.
            String action = intent.getAction();

            if ("com.midatec.aishwanahlabunda.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra("com.midatec.aishwanahlabunda.extra.FILENAME");
                if (filename != null && filename.length() > 0) {

                    // Merge the current map into the loaded one and use it, then delete the loaded file and mark it as
                    // not found so it is not merged again
                    if (intent.getBooleanExtra("com.midatec.aishwanahlabunda.extra.MERGE_AND_DELETE", false)) {

                        boolean foundIt = false;
                        // Merge happens only for a file other than the current one, and only if a
                        // map is registered under its name. For example, with current "main" and
                        // merge file "old", old's map takes main's entries, becomes cacheMap and
                        // is registered under "main", while "old" is removed from the registry,
                        // its file deleted and the name flagged not found.
                        if (filename.length() > 0 && !filename.equals(AudioCacheService.this.currentFilename)) {

                            final AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                if (map != null) {

                                    map.deleteListener = AudioCacheService.this.mapListener;
                                    map.statusListener = AudioCacheService.this.statusBroadcaster;
                                    if (map != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {

                                        map.mergeFrom(AudioCacheService.this.cacheMap);
                                    }
                                    AudioCacheService.this.cacheMap = map;
                                    putCacheMap(AudioCacheService.this.currentFilename, AudioCacheService.this.cacheMap);
                                }
                                // getFileStreamPath resolves the name inside the app's files
                                // directory. The delete is attempted only if that file exists, and
                                // its result is ignored.
                                final File file = getFileStreamPath(filename);
                                final String toDelete = file.getAbsolutePath();
                                if (file.exists()) {

                                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {

                                        @Override
                                        public void onDeleted(boolean result) {

                                            // Nothing to do once the merged file is deleted
                                        }
                                    });

                                    deleter.execute(toDelete);
                                }
                                // The name is flagged even when the file was already absent, so
                                // mergeCacheFile will not ask for it again.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0) {

                                    if (cacheMaps != null) {

                                        cacheMaps.remove(filename);
                                    }
                                }
                                foundIt = true;
                            }
                        }
                        // Without a registered map, nothing changes and no LOADED broadcast is
                        // sent. Merge mode never touches loadingFilename.
                        if (foundIt) {

                            // Setting lastChangeTime makes the merged map count as unsaved, so the
                            // next conditional save writes it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(AudioCacheService.this.currentFilename)) {

                        // A normal LOADED is accepted only for the current file. switchToFile with
                        // mergeRuntime true folds the in-memory entries into the map registered
                        // under that name. A LOADED for a file the service has already left is
                        // ignored.
                        switchToFile(filename, true);
                        if (filename.equals(AudioCacheService.this.queuedFilename)) {

                            AudioCacheService.this.queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            } else if ("com.midatec.aishwanahlabunda.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                // Only a cancel of the file being loaded is reported and clears loadingFilename.
                String filename = intent.getStringExtra("com.midatec.aishwanahlabunda.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {

                    broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.midatec.aishwanahlabunda.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String filename = intent.getStringExtra("com.midatec.aishwanahlabunda.extra.FILENAME");
                // In merge mode, a missing file is only flagged so it is not retried. For a normal
                // load, the error is reported only if it concerns the file being loaded.
                if (intent.getBooleanExtra("com.midatec.aishwanahlabunda.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {

                    broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.midatec.aishwanahlabunda.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.midatec.aishwanahlabunda.extra.FILENAME");
                // Loader errors in merge mode are dropped without a broadcast.
                if (!intent.getBooleanExtra("com.midatec.aishwanahlabunda.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {

                        broadcastError();
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            }
        }
    } // End AudioCacheLoaderReceiver

    /**
     * this receiver listens for events coming from the {@link FileDownloader} service.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * @inheritDoc
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // First check whether the message is relevant to us based on the Filename included in the Intent
            final String slaveCacheFilename = intent.getStringExtra(
                    "com.midatec.aishwanahlabunda.extra.AUDIO_CACHE_FILENAME"
            );
            // handling is true when the broadcast's cache filename equals currentFilename. When it
            // is false, each branch still acts if the current map tracks the URI. For example, a
            // download requested under "a" while "b" is current and also tracks the URI updates
            // b's map here and is also forwarded to the updater.
            final boolean handling = (
                    (slaveCacheFilename != null &&
                            slaveCacheFilename.equals(AudioCacheService.this.currentFilename))
            );

            if ("com.midatec.aishwanahlabunda.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String fromUri = intent.getStringExtra("com.midatec.aishwanahlabunda.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (handling || AudioCacheService.this.cacheMap.isTracked(fromUri))) {

                    String toPath = intent.getStringExtra("com.midatec.aishwanahlabunda.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setStatus(
                            fromUri,
                            CacheItem.CacheStatus.DOWNLOADING
                    );
                    // Adding the URI here also makes downloads first seen through this broadcast
                    // count as pending, so their later outcome lowers activeDownloads. The count
                    // is clamped at zero.
                    AudioCacheService.this.addPendingDownload(fromUri);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.midatec.aishwanahlabunda.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.midatec.aishwanahlabunda.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.midatec.aishwanahlabunda.extra.TO_PATH", toPath);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcast);
                }
            }

            if ("com.midatec.aishwanahlabunda.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                final String fromUri = intent.getStringExtra("com.midatec.aishwanahlabunda.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    if (handling || AudioCacheService.this.cacheMap.isTracked(fromUri)) {

                        String toPath = intent.getStringExtra("com.midatec.aishwanahlabunda.extra.TO_PATH");
                        AudioCacheService.this.cacheMap.setDownloaded(fromUri, true);
                        AudioCacheService.this.cacheMap.setStatus(
                                fromUri,
                                CacheItem.CacheStatus.DOWNLOADED
                        );

                        // The autoplay PendingIntent is sent only with AUTOPLAY true. A
                        // CanceledException is swallowed, so a cancelled intent just skips
                        // playback.
                        if (intent.getBooleanExtra("com.midatec.aishwanahlabunda.extra.AUTOPLAY", false)) {

                            final PendingIntent pendingIntent = intent.getParcelableExtra(
                                    "com.midatec.aishwanahlabunda.extra.AUTOPLAY_INTENT"
                            );
                            if (pendingIntent != null) {
                                try {

                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // pending is read before the URI is removed below, because isPending would
                        // be false afterwards.
                        boolean pending = handling || isPending(fromUri);

                        // The download is no longer pending
                        if (AudioCacheService.this.pendingDownloads != null) {

                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {

                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        // DOWNLOADED is rebroadcast before the count drops, so listeners hear
                        // about the file before the save and before the notification is removed.
                        broadcastDownloaded(fromUri, toPath);
                        if (pending) {

                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {

                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveCurrentCache();
                                // stopForeground(true) also removes the progress notification.
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs even when the current map tracked the URI and was updated above,
                    // so both maps record the download.
                    if (!handling) {

                        // The download belongs to another cache file, so have AudioCacheUpdater record it there
                        String toPath = intent.getStringExtra("com.midatec.aishwanahlabunda.extra.TO_PATH");
                        // The result is forwarded only when the cache filename, URI and path are
                        // all non-empty. The original extras are copied first, so AUTOPLAY and
                        // AUTOPLAY_INTENT travel along, and then the cache filename, KEY and PATH
                        // are set.
                        if (slaveCacheFilename != null && slaveCacheFilename.length() > 0 &&
                                fromUri != null && fromUri.length() > 0 &&
                                toPath != null && toPath.length() > 0) {

                            final Intent updateFileIntent = new Intent(
                                    "com.midatec.aishwanahlabunda.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class
                            );

                            if (intent != null) {

                                updateFileIntent.putExtras(intent.getExtras());
                            }
                            updateFileIntent.putExtra(
                                    "com.midatec.aishwanahlabunda.extra.AUDIO_CACHE_FILENAME",
                                    slaveCacheFilename
                            );
                            updateFileIntent.putExtra("com.midatec.aishwanahlabunda.extra.KEY", fromUri);
                            updateFileIntent.putExtra("com.midatec.aishwanahlabunda.extra.PATH", toPath);
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this,
                                    updateFileIntent
                            );
                        }
                    }
                }
            }

            if ("com.midatec.aishwanahlabunda.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String fromUri = intent.getStringExtra("com.midatec.aishwanahlabunda.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (handling || AudioCacheService.this.cacheMap.isTracked(fromUri))) {

                    // Missing extras default to 0 bytes.
                    final long progressBytes = intent.getLongExtra("com.midatec.aishwanahlabunda.extra.PROGRESS_BYTES", 0L);
                    final long totalBytes = intent.getLongExtra("com.midatec.aishwanahlabunda.extra.TOTAL_BYTES", 0L);
                    String linkDescription = intent.getStringExtra("com.midatec.aishwanahlabunda.extra.TO_PATH");
                    linkDescription = linkDescription != null ? linkDescription : "";
                    // Show only the file name part of the path
                    int idx = linkDescription.lastIndexOf('/');
                    // Shows only the last path part. "a/b/track.mp3" gives "track.mp3". If there
                    // is no slash, a backslash is tried, so "dir\track.mp3" also gives
                    // "track.mp3". A name with neither stays as it is.
                    if (idx < 0) {

                        idx = linkDescription.lastIndexOf('\\');
                    }
                    if (idx >= 0) {

                        linkDescription = linkDescription.substring(idx + 1);
                    }
                    // The byte counts are cast to int for setProgress. For example, 1,000,000 of
                    // 4,000,000 bytes shows a quarter-filled bar.
                    final Notification notification = getNotificationBuilder()
                            .setContentText(linkDescription)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Uses the same id as startForeground in downloadFile, so this updates the
                    // foreground notification in place.
                    notificationManager.notify(
                            R.id.audio_download_notification,
                            notification
                    );
                }
            }

            if ("com.midatec.aishwanahlabunda.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra("com.midatec.aishwanahlabunda.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (handling || AudioCacheService.this.cacheMap.isTracked(fromUri))) {

                    // CANCELLED is set on the item whether or not it was pending. Only pending
                    // downloads lower activeDownloads.
                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    final boolean pending = handling || isPending(fromUri);
                    if (pending) {
                        if (AudioCacheService.this.pendingDownloads != null) {

                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {

                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {

                            AudioCacheService.this.activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.midatec.aishwanahlabunda.FileDownloader.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra("com.midatec.aishwanahlabunda.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (handling || AudioCacheService.this.cacheMap.isTracked(fromUri))) {

                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

                    // A downloader message is put into the FILE extra of the ERROR broadcast.
                    // Without a message, broadcastError sends an empty FILE.
                    String message = intent.getStringExtra("com.midatec.aishwanahlabunda.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {

                        Intent broadcast = new Intent();
                        broadcast.setAction("com.midatec.aishwanahlabunda.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.midatec.aishwanahlabunda.extra.FILE", message);
                        AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcast);
                    } else {

                        broadcastError();
                    }
                    // Same bookkeeping as CANCELLED: the URI leaves the pending set, the count
                    // drops, and at zero the cache is saved if changed and the notification
                    // removed.
                    final boolean pending = handling || isPending(fromUri);
                    if (pending) {
                        if (AudioCacheService.this.pendingDownloads != null) {

                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {

                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {

                            AudioCacheService.this.activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    } // End FileDownloaderReceiver

    /**
     * This receiver listens for {@link AudioCacheUpdater}, which updates a cache file that is not presently loaded into the
     * cache of this Service.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        /**
         * @inheritDoc
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // KEY and PATH here are the values FileDownloaderReceiver put on the Intent it
            // forwarded to AudioCacheUpdater.
            String action = intent.getAction();

            if ("com.midatec.aishwanahlabunda.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                final String key = intent.getStringExtra("com.midatec.aishwanahlabunda.extra.KEY");
                if (key != null && key.length() > 0) {

                    final String path = intent.getStringExtra("com.midatec.aishwanahlabunda.extra.PATH");
                    // Autoplay is triggered here for downloads recorded into another cache file,
                    // just as DOWNLOADED does for the current one.
                    if (intent.getBooleanExtra("com.midatec.aishwanahlabunda.extra.AUTOPLAY", false)) {

                        final PendingIntent pendingIntent = intent.getParcelableExtra(
                                "com.midatec.aishwanahlabunda.extra.AUTOPLAY_INTENT"
                        );
                        if (pendingIntent != null) {
                            try {

                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // If this service counted the download as pending, it leaves the set and
                    // lowers activeDownloads. Either way, DOWNLOADED is broadcast with the key and
                    // path.
                    if (AudioCacheService.this.isPending(key)) {

                        if (AudioCacheService.this.pendingDownloads != null) {

                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {

                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {

                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {

                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.midatec.aishwanahlabunda.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                final String key = intent.getStringExtra("com.midatec.aishwanahlabunda.extra.KEY");
                if (key != null && key.length() > 0) {

                    // A cancelled update only settles the pending set and the count. No broadcast
                    // is sent.
                    if (AudioCacheService.this.isPending(key)) {

                        if (AudioCacheService.this.pendingDownloads != null) {

                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {

                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {

                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.midatec.aishwanahlabunda.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                final String key = intent.getStringExtra("com.midatec.aishwanahlabunda.extra.KEY");
                if (key != null && key.length() > 0) {

                    // Same as CANCELLED. An updater error is not reported to listeners.
                    if (AudioCacheService.this.isPending(key)) {

                        if (AudioCacheService.this.pendingDownloads != null) {

                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {

                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {

                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    } // End AudioCacheUpdaterReceiver

    /** Manages local Broadcasting events */
    LocalBroadcastManager localBroadcastManager;

    /** Listens for Download events */
    private FileDownloaderReceiver downloaderReceiver;

    /** Listens for Save events */
    private AudioCacheSaverReceiver saverReceiver;

    /** Listens for Load events */
    private AudioCacheLoaderReceiver loaderReceiver;

    /** Listens for Update events */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /** Timestamp of the last time the cache was saved to file */
    private long lastSaveTime;

    /** Timestamp of the start of the save currently running */
    private long savingStartTime;

    /** Timestamp of the last time the cache changed */
    private long lastChangeTime;

    /** The number of downloads started and not yet finished, cancelled or failed */
    private int activeDownloads;

    /** Source URIs (keys) of the downloads currently pending completion */
    private Set<String> pendingDownloads;

    /** Used to update the download progress notification */
    private NotificationManager notificationManager;

    /** The filename of the Cache currently being saved, otherwise an empty string */
    private String savingFilename;

    /** The filename of the Cache currently being loaded, otherwise an empty string */
    private String loadingFilename;

    /**
     * An empty string means no cache file has been chosen. downloadFile and cancelDownload send it
     * as AUDIO_CACHE_FILENAME, and the downloader receiver compares it against that extra.
     */
    private String currentFilename = "";

    /**
     * If we're loading into the {@link #cacheMap} whilst saving from it we must wait.  This will be the filename of a queued Load
     * operation or an empty string.
     */
    private String queuedFilename = "";

    /**
     * Created on first use by getNotificationBuilder and kept for the service's lifetime.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Listener which is registered with the {@link AudioCacheMap} which intercepts updated items of the cache and automatically
     * broadcasts the changed items to notify any Activities or other services which are bound to this service and can therefore
     * update any "views" of the cache to reflect the changes.
     */
    private StatusListener statusBroadcaster = new StatusListener() {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {

            // Every status change marks the cache as changed. hasChangesSinceSave compares this
            // time with lastSaveTime.
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

            // Broadcast this information to any Activities or other receivers
            Intent broadcast = new Intent();
            broadcast.setAction("com.midatec.aishwanahlabunda.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // status.name() sends the enum constant's name, such as "DOWNLOADED", and FILE carries
            // the cache key.
            broadcast.putExtra("com.midatec.aishwanahlabunda.extra.STATUS", status.name());
            broadcast.putExtra("com.midatec.aishwanahlabunda.extra.FILE", key);
            localBroadcastManager.sendBroadcast(broadcast);

            // Pass the event on to the external listener as well, if there is one
            if (externalStatusListener != null) {

                // Called after the broadcast, on the same thread as the map's status change.
                externalStatusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Listens for the results of deleting a cached File from local storage
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onDeleted(String key, String path, boolean result) {

            // Attached to every map this class creates or switches to. It reports deletions with
            // the same DELETED and ERROR broadcasts as deleteFile's callback.
            if (result) {

                // Broadcast this information to any Activities or other receivers
                broadcastDeleted(key, path);
            } else {

                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /** The cache map currently in use */
    AudioCacheMap cacheMap = new AudioCacheMap(this.mapListener);

    /**
     * Static registry of {@link AudioCacheMap} objects by filename, so that maps other than the current one can be kept and found.
     */
    private static Map<String,AudioCacheMap> cacheMaps;

    /**
     * Optional listener for when cache status changes happen within the {@link AudioCacheMap}
     */
    private StatusListener externalStatusListener;

    /**
     * Marks the given cache name as "not found" in local storage, so that merging from that file is not attempted again.
     */
    private static void markNotFound(Context context, String filename) {

        // Writes to the same "AudioCacheService" preferences and "notfound_" key that
        // mergeCacheFile reads. apply() updates the in-memory preferences at once and writes to
        // disk later, so the next mergeCacheFile call already sees the flag.
        if (filename != null && filename.length() > 0) {

            final SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {

                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {

                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

} // End AudioCacheService
