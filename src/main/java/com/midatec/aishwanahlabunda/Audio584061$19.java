package com.midatec.aishwanahlabunda;

import android.widget.Toast;

final class Audio584061$19 implements Runnable {
	
		final Audio584061 Audio584061;
		

		Audio584061$19(Audio584061 x)
		{
			Audio584061 = x;
		}
		
        public final void run()
        {
            Audio584061.removeDialog(3);
            Audio584061.cancelDelayedShowLoadingTrackInfoDialog();
            // Removes dialog 3 and the pending lookup first. A duration of 1 is Toast.LENGTH_LONG.
            Toast.makeText(Audio584061, R.string.unable_to_get_track_info, 1).show();
        }
     
}
