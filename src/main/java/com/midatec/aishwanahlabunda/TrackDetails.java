/*
 * Mutable holder whose three string fields are assigned directly and stay null until set.
 */
package com.midatec.aishwanahlabunda;

/**
 * A track's artist, album and year.
 */
final class TrackDetails {
  String artist;
  String album;
  String year;
}
