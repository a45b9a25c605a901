/*
 * A process-wide atomic counter starting at 1000 makes the first code 1001 and gives concurrent
 * callers distinct codes.
 */
package com.lormelia.takutDJ;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one each call, so they don't replace each other.
 */
final class RequestCodes
{
  private static final AtomicInteger lastCode = new AtomicInteger(1000);

  static int next()
  {
    return lastCode.incrementAndGet();
  }
}
