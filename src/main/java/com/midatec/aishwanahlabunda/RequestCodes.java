/*
 * Counts up atomically from 1000, so the first code is 1001 and concurrent callers get distinct
 * codes.
 */
package com.midatec.aishwanahlabunda;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes, each one once.
 */
public final class RequestCodes {
  private static final AtomicInteger lastCode = new AtomicInteger(1000);

  private RequestCodes() {
  }

  public static int next() {
    return (lastCode.incrementAndGet());
  }
}
