/*
 * Operations a client needs to query and drive the audio cache, keyed by a track's uri. They cover
 * lookups of an item's presence, file and state, starting a download or deleting a file, and
 * setters for the status, the downloaded flag and the download progress.
 */
package com.midatec.aishwanahlabunda;

/**
 * What a client of the audio cache may ask of it: the state of the cached items by their uri (key) and their download.
 */
public interface AudioCacheControl {

  /** True if the cache has an item for the given key. */
  boolean isTracked(String key);

  /** True if the item of the given key is downloaded. */
  boolean isCached(String key);

  /** The local path of the item of the given key, or of the cached file of the given name. */
  String getCachePath(String key);

  /** The item of the given key, or an empty item. */
  CacheItem getCacheItem(String key);

  /** Starts downloading the given uri into the cache. */
  boolean download(String fromUri);

  /** Deletes the cached file of the given uri and resets its item. */
  boolean deleteFile(String fromUri);

  void setStatus(String key, CacheItem.CacheStatus status);

  void setDownloaded(String key, boolean downloaded);

  void setProgress(String key, int progress);
}
