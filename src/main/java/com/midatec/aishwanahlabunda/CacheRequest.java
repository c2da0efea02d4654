package com.midatec.aishwanahlabunda;

/**
 * A pending load of a track through the audio cache.
 */
class CacheRequest {
}
