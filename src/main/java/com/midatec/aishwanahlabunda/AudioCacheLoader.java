/*
 * Handles one load at a time on the IntentService worker thread. It reads the named cache file,
 * registers the resulting map under that file name and reports the outcome by local broadcast.
 */
package com.midatec.aishwanahlabunda;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the {@link AudioCacheMap} of a cache file among the app's private files, registers it with
 * {@link AudioCacheService#putCacheMap} and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

  private static final String P = "com.midatec.aishwanahlabunda.";

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent request) {
    String filename = request.getStringExtra(P + "extra.FILENAME");
    String result = "LOADED";
    try {
      // A missing file is told apart from a broken one because FileNotFoundException is caught
      // before the wider IOException.
      AudioCacheService.putCacheMap(filename, AudioCacheMap.load(this, filename));
    } catch (FileNotFoundException e) {
      result = "FILE_NOT_FOUND";
    } catch (IOException | JSONException e) {
      result = "ERROR";
    }
    // putExtras copies every extra of the request into the broadcast, so the receiver gets back
    // FILENAME, MERGE_AND_DELETE and anything else it sent.
    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(P + "AudioCacheLoader.broadcast." + result)
        .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
  }
}
