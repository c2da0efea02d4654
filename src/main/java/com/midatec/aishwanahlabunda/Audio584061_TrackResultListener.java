/*
 * Connects a track info task to the activity: a result goes to showTrackInfo together with the
 * item, and some errors leave the raw response in lastBadHtml.
 */
package com.midatec.aishwanahlabunda;

/**
 * Handles the result of a track info request for item.
 */
final class Audio584061_TrackResultListener implements TrackInfoTask.Listener {
   /**
    * Both fields are fixed at construction, so one listener serves one request for one item.
    */
   final Audio584061 activity;
   final AudioItem item;
   
   Audio584061_TrackResultListener(Audio584061 audio, AudioItem audioItem)
   {
     activity = audio;
     item = audioItem;
   }
     
   @Override
   public final void onTrackInfo(TrackResult trackInfo)
   {
     activity.showTrackInfo(item, trackInfo);
   }
   
   @Override
   public final void onTrackInfoError(String response, int errorCode)
   {
     // Only codes -3 and -1 keep the response, in lastBadHtml. Every other error code is ignored.
     switch (errorCode)
     {
     default: 
       return;
     case -3: 
     case -1: 
       activity.lastBadHtml = response;
       return;
     }
   }
}
