/*
 * Mutable result whose fields the lookups fill directly; any field left unset stays 0, or the
 * empty title.
 */
package com.midatec.aishwanahlabunda;

/**
 * The result of a track-info lookup: a live stream's SHOUTcast status, or a file's title and bitrate.
 */
final class TrackResult {

  /**
   * Every caller shares this one instance, so its fields must never be written.
   */
  private static final TrackResult EMPTY = new TrackResult();

  /** 0 when the stream's source is offline. */
  int status;
  int currentListeners;
  int uniqueListeners;
  int peakListeners;
  int maxListeners;
  /** In kbit/s. */
  int bitrate;
  String songTitle = "";

  /**
   * The result that holds no info. Callers compare with it by identity.
   */
  static TrackResult empty() {
    return EMPTY;
  }

  /**
   * Never null; empty when the title is unknown.
   */
  String getSongTitle() {
    return songTitle;
  }
}
