package com.midatec.aishwanahlabunda;

final class TrackInfoCallback implements TrackDetailsCallback {

    final Audio584077 audio;
    final AudioItem item;
    
    TrackInfoCallback(final Audio584077 audio, final AudioItem item) {
    	this.audio = audio;
    	this.item = item;
    }
	
	/**
	 * Fills in the track info (empty details if none were found), starts
	 * playing the track and shows the track info dialog.
	 */
	public final void onTrackDetails(final TrackDetails result) {
		// get rid of the progress dialog and start playing the track
		audio.removeDialog(3);
		audio.cancelDelayedShowLoadingTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		// When no details were found, artist, album and year become empty strings rather than
		// null.
		if (result != null) {
			audio.trackInfoArtist = result.artist;
			audio.trackInfoAlbum = result.album;
			audio.trackInfoYear = result.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Shoutcast is always cleared and the description always comes from the item, whatever the
		// result.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updatePlayPauseFromTrackInfo();
		// All track info fields are set before playback starts and before dialog 2 is shown.
		audio.showingTrackInfo = true;
		audio.startPlayingAudioItem();
		audio.showDialog(2);
	}
	
}
