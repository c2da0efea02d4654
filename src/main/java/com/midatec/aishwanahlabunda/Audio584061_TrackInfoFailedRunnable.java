/*
 * Reports a failed track info lookup to the user with a long toast of unable_to_get_track_info,
 * once the activity's dialogs have been dismissed.
 */
package com.midatec.aishwanahlabunda;

import android.widget.Toast;

final class Audio584061_TrackInfoFailedRunnable implements Runnable {
	
		final Audio584061 activity;
		

		Audio584061_TrackInfoFailedRunnable(Audio584061 audio)
		{
			activity = audio;
		}
		
        public final void run()
        {
            activity.removeDialog(3);
            activity.cancelDelayedShowLoadingTrackInfoDialog();
            // Removes dialog 3 and the pending lookup first.
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
     
}
