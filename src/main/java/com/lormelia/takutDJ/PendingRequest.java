package com.lormelia.takutDJ;

/**
 * A request that waits for the cache service; the screen only holds and clears it.
 */
final class PendingRequest
{
}
