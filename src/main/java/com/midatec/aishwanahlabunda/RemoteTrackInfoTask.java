/*
 * Fetches a remote file's metadata with MediaMetadataRetriever and turns it into a TrackResult
 * through the base class's readFile.
 */
package com.midatec.aishwanahlabunda;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the title and bitrate of an audio file on the web. An unreadable file gives the empty
 * result.
 */
final class RemoteTrackInfoTask extends TrackInfoTask<String> {

  RemoteTrackInfoTask(Listener listener) {
    super(listener);
  }

  @Override
  protected TrackResult doInBackground(String... uris) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // Sends an empty header map; a uri the retriever can't open throws a RuntimeException, which
      // is answered with the empty result.
      retriever.setDataSource(uris[0], new HashMap<String, String>());
      return readFile(retriever);
    } catch (RuntimeException e) {
      e.printStackTrace();
      return TrackResult.empty();
    } finally {
      // The retriever is released on success and on failure alike.
      release(retriever);
    }
  }
}
