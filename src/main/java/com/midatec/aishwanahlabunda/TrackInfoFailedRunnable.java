/*
 * Runnable bound to one Audio584077 screen that reports a failed track-info lookup. It removes a
 * dialog and shows a toast, so it must run on the main thread.
 */
package com.midatec.aishwanahlabunda;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    
	final Audio584077 audio;
	
	TrackInfoFailedRunnable(final Audio584077 audio) {
		this.audio = audio;
	}
	
	/**
	 * Closes dialog 3 and drops the pending lookup, then shows a long toast saying the track info
	 * failed.
	 */
	public final void run() {
		audio.removeDialog(3);
		audio.cancelDelayedShowLoadingTrackInfoDialog();
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
