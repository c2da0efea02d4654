/*
 * Clears the pending loading dialog on the given activity, starts playing, fills its track info
 * from the item alone with artist, album, year and stream fields blanked, then shows the track
 * info dialog.
 */
package com.midatec.aishwanahlabunda;

final class ShowTrackInfoRunnable implements Runnable {

    final Audio584077 audio;
    final AudioItem item;
	
    ShowTrackInfoRunnable(final Audio584077 audio, final AudioItem item) {
    	this.audio = audio;
    	this.item = item;
    }
    
	@Override
	public final void run() {
		// get rid of the progress dialog and start playing the track
		audio.removeDialog(3);
		audio.cancelDelayedShowLoadingTrackInfoDialog();
		audio.startPlayingAudioItem();
		audio.trackInfoTitle = item.title;
		// Blanking these keeps values from an earlier track from showing.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updatePlayPauseFromTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
