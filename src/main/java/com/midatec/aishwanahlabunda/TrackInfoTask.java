/*
 * Base for background track-info lookups, where each subclass chooses the parameter type P. A
 * subclass builds a TrackResult in doInBackground, and onPostExecute hands it to the listener on
 * the main thread. readFile and release are shared helpers for lookups that read a file's tags
 * with a MediaMetadataRetriever.
 */
package com.midatec.aishwanahlabunda;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Looks up a track's info in the background and hands it to the listener on the main thread. A
 * cancelled task delivers nothing.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackResult> {

  interface Listener {
    void onTrackInfo(TrackResult result);

    /**
     * The default body is empty, so a listener that ignores failures only needs onTrackInfo.
     */
    default void onTrackInfoError(String response, int errorCode) {
    }
  }

  final Listener listener;

  TrackInfoTask(Listener listener) {
    this.listener = listener;
  }

  @Override
  protected void onPostExecute(TrackResult result) {
    listener.onTrackInfo(result);
  }

  /**
   * The title and bitrate of the file the retriever was set to, or the empty result when it has
   * neither.
   */
  static TrackResult readFile(MediaMetadataRetriever retriever) {
    String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
    String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
    if ((title == null) && (bitrate == null)) {
      return TrackResult.empty();
    }
    TrackResult result = new TrackResult();
    if (title != null) {
      result.songTitle = title;
    }
    // "128000" yields 128; a bitrate string that is not a number throws NumberFormatException to
    // the caller. A result with only a title keeps bitrate 0.
    if (bitrate != null) {
      // The retriever gives bit/s; a stream's bitrate is in kbit/s.
      result.bitrate = Integer.parseInt(bitrate) / 1000;
    }
    return result;
  }

  static void release(MediaMetadataRetriever retriever) {
    try {
      retriever.release();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
