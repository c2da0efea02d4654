/*
 * Runs for an item whose details come only from the item itself. It clears dialog 3 and the
 * delayed loading dialog, starts playback, fills the activity's track info fields and then shows
 * dialog 2.
 */
package com.midatec.aishwanahlabunda;

/**
 * Shows track info with only the item's title and description. The other fields are blanked.
 */
final class Audio584061_ShowTrackInfoRunnable implements Runnable
{
    final Audio584061 activity;
    
    final AudioItem item;
    
    Audio584061_ShowTrackInfoRunnable(Audio584061 audio, AudioItem audioItem)
    {
      activity = audio;
      item = audioItem;
    }

    public final void run()
    {
        activity.removeDialog(3);
        activity.cancelDelayedShowLoadingTrackInfoDialog();

        // Here playback starts before the fields are assigned and before showingTrackInfo
        // is set.
        activity.startPlayingAudioItem();
        activity.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are overwritten with empty strings, not null, so
        // values left from an earlier track never remain.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updatePlayPauseFromTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
