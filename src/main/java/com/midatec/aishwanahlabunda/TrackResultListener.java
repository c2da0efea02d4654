/*
 * Connects one track-info lookup to the Audio584077 screen. Results go to showTrackInfo together
 * with the AudioItem captured at construction, and error codes -1 and -3 store the error text in
 * the screen's lastBadHtml. ShoutcastInfoTask reports -1 with the stream's uri, so in that case
 * the uri is what gets stored.
 */
package com.midatec.aishwanahlabunda;

final class TrackResultListener implements TrackInfoTask.Listener {

    final Audio584077 audio;
    final AudioItem item;
    
    TrackResultListener(Audio584077 audio, final AudioItem item) {
    	this.audio = audio;
    	this.item = item;
    }
	
	public final void onTrackInfo(final TrackResult r) {
		audio.showTrackInfo(item, r);
	}
	
	/**
	 * Responds to a failure retrieving the track info.
	 * @param badHtml for error codes -3 and -1 this text is kept for inspection
	 */
	public final void onTrackInfoError(String badHtml, int errorCode) {
		// Only codes -3 and -1 keep the failing text on the activity. Any other code is ignored
		// and leaves the earlier text in place.
		switch (errorCode) {
			case -3: 
				// fall through to next case
			case -1: 
				audio.lastBadHtml = badHtml;
				break;
			default:
				break;
		}
	}
	
}
