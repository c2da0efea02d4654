/*
 * Lists the ways audio can be played; STREAM is the only one.
 */
package com.midatec.aishwanahlabunda;

/**
 * How the player gets its audio.
 */
public enum PlaybackMode {
  STREAM
}
