/*
 * Called back with the looked-up TrackDetails of item. It clears dialog 3 and the delayed loading
 * dialog, fills the activity's fields, sets showingTrackInfo and only then starts playback.
 */
package com.midatec.aishwanahlabunda;

/**
 * Fills the track info fields from item and metadata, then shows dialog 2.
 */
final class Audio584061_TrackInfoCallback implements TrackDetailsCallback
  {
    final Audio584061 activity;
    
    final AudioItem item;
    
    Audio584061_TrackInfoCallback(Audio584061 audio, AudioItem audioItem)
    {
      activity = audio;
      item = audioItem;
    }
    
    @Override
    public final void onTrackDetails(TrackDetails metadata)
    {
        activity.removeDialog(3);

        activity.cancelDelayedShowLoadingTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        // Null metadata means no details were found; the three fields then become empty strings,
        // so the dialog never shows values left from another track.
        if (metadata != null) {
          activity.trackInfoArtist = metadata.artist;
          activity.trackInfoAlbum = metadata.album;
          activity.trackInfoYear = metadata.year;
        } else {
          activity.trackInfoArtist = "";
          activity.trackInfoAlbum = "";
          activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updatePlayPauseFromTrackInfo();
        // This is set before startPlayingAudioItem is called.
        activity.showingTrackInfo = true;
        activity.startPlayingAudioItem();
        activity.showDialog(2);
    }
  }
