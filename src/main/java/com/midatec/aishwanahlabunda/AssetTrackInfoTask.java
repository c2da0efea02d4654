/*
 * Gets the track details of an asset through MediaMetadataRetriever and the inherited readFile,
 * and always releases the retriever and closes the descriptor afterwards.
 */
package com.midatec.aishwanahlabunda;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title and bitrate of an audio file in the app's assets, then closes the file. An
 * unreadable file gives the empty result.
 */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

  AssetTrackInfoTask(Listener listener) {
    super(listener);
  }

  @Override
  protected TrackResult doInBackground(AssetFileDescriptor... files) {
    AssetFileDescriptor file = files[0];
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // An asset descriptor can point into the packaged app file, so the start offset and length
      // pick out the track's own bytes.
      retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
      return readFile(retriever);
    } catch (RuntimeException e) {
      e.printStackTrace();
      return TrackResult.empty();
    } finally {
      release(retriever);
      try {
        file.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }
}
