/*
 * Marks one key as downloaded in a given cache file. It uses the map registered for that file
 * name, or else loads the file, or else starts from an empty map. It then applies the path, the
 * downloaded flag and the DOWNLOADED status, and saves the file.
 */
package com.midatec.aishwanahlabunda;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the one in use (SET_DOWNLOADED: AUDIO_CACHE_FILENAME, KEY, PATH),
 * in its registered map if there is one, and broadcasts SAVED or ERROR with the request's extras. It is started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService {

  private static final String P = "com.midatec.aishwanahlabunda.";

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    startForeground(R.id.audio_download_notification, AudioCacheSaver.notification(this));
  }

  @Override
  protected void onHandleIntent(Intent request) {
    String filename = request.getStringExtra(P + "extra.AUDIO_CACHE_FILENAME");
    String key = request.getStringExtra(P + "extra.KEY");
    String result = "SAVED";
    try {
      // A registered map is changed in place, so every holder of that map sees the download at
      // once.
      AudioCacheMap map = AudioCacheService.getCacheMap(filename);
      if (map == null) {
        try {
          map = AudioCacheMap.load(this, filename);
        } catch (FileNotFoundException e) {
          map = new AudioCacheMap(null);
        }
      }
      map.setPath(key, request.getStringExtra(P + "extra.PATH"));
      map.setDownloaded(key, true);
      map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
      map.save(this, filename);
    } catch (IOException | JSONException e) {
      result = "ERROR";
    }
    // The broadcast carries all of the request's extras back, KEY and PATH among them.
    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(P + "AudioCacheUpdater.broadcast." + result)
        .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
  }
}
