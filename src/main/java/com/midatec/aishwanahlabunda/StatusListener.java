/*
 * Single-method callback that receives the item's cache key along with its new status.
 */
package com.midatec.aishwanahlabunda;

/**
 * Told of each change of a cache item's status.
 */
public interface StatusListener {

  void onStatusChanged(String key, CacheItem.CacheStatus status);
}
