/*
 * Holds one track's cache state in public mutable fields; a new item, such as empty() gives, is
 * NONE, not downloaded, with an empty file name and zero progress and position.
 */
package com.midatec.aishwanahlabunda;

/**
 * The cache's record of one track, kept in an {@link AudioCacheMap} under the track's uri.
 */
public class CacheItem {

  public enum CacheStatus {
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
  }

  public CacheStatus status = CacheStatus.NONE;

  /** True once the file is downloaded. */
  public boolean downloaded;

  /** The name of the local file in the cache directory, or "". */
  public String fileName = "";

  public int progress;

  /** Where playback of the track resumes, in ms. */
  public int position;

  /** A new item with nothing cached. */
  public static CacheItem empty() {
    return new CacheItem();
  }
}
