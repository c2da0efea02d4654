/*
 * Repeats a tick on the main thread: start schedules the first tick half a second later, and each
 * tick reposts itself until stop.
 */
package com.midatec.aishwanahlabunda;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start and stop.
 */
public class Blinker {
  private static final long INTERVAL_MS = 500;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable loop;

  public Blinker(final Runnable tick) {
    loop = new Runnable() {
      @Override
      public void run() {
        tick.run();
        handler.postDelayed(this, INTERVAL_MS);
      }
    };
  }

  public void start() {
    // Dropping any pending tick first keeps repeated starts from running two loops.
    handler.removeCallbacks(loop);
    handler.postDelayed(loop, INTERVAL_MS);
  }

  public void stop() {
    handler.removeCallbacks(loop);
  }
}
