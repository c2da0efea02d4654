/*
 * Gives the player's settings as static calls; the playback mode is STREAM whatever the context.
 */
package com.midatec.aishwanahlabunda;

import android.content.Context;

/**
 * The player's settings.
 */
public final class PodcastPreferences {
  private PodcastPreferences() {
  }

  /**
   * @return the playback mode; the app streams its audio.
   */
  public static PlaybackMode getPlaybackMode(Context context) {
    return (PlaybackMode.STREAM);
  }
}
