/*
 * Single-method callback that receives a TrackDetails with artist, album and year.
 */
package com.midatec.aishwanahlabunda;

interface TrackDetailsCallback {
  void onTrackDetails(TrackDetails details);
}
