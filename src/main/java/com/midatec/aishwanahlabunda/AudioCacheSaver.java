/*
 * Writes one registered cache map back to its file on the IntentService worker thread, one request
 * at a time, and announces SAVED or ERROR by local broadcast. While it works it runs in the
 * foreground under the notification built by notification().
 */
package com.midatec.aishwanahlabunda;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Saves the {@link AudioCacheMap} registered under a filename with {@link AudioCacheService#putCacheMap} to that file
 * among the app's private files, and broadcasts SAVED or ERROR with the FILENAME. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

  private static final String P = "com.midatec.aishwanahlabunda.";

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Calling startForeground in onCreate ties the service to the notification before any request
    // is handled, with R.id.audio_download_notification as the notification id.
    startForeground(R.id.audio_download_notification, notification(this));
  }

  @Override
  protected void onHandleIntent(Intent request) {
    String filename = request.getStringExtra(P + "extra.FILENAME");
    String result = "SAVED";
    try {
      AudioCacheService.getCacheMap(filename).save(this, filename);
    } catch (IOException | JSONException e) {
      result = "ERROR";
    }
    // Unlike the loader, only the file name is sent back, not all of the request's extras.
    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(P + "AudioCacheSaver.broadcast." + result)
        .addCategory(Intent.CATEGORY_DEFAULT).putExtra(P + "extra.FILENAME", filename));
  }

  /** The notification of a cache service in the foreground, on the channel AudioCacheService makes. */
  static Notification notification(Context context) {
    return new NotificationCompat.Builder(context, "audio_cache")
        .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .build();
  }
}
