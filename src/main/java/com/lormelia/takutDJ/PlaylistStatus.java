/*
 * Constants fall into steps in progress, their outcomes, and a cancelled or failed variant of each
 * step.
 */
package com.lormelia.takutDJ;

/** The playlist manager's last step and its outcome, persisted by name. */
public enum PlaylistStatus
{
  UNKNOWN, LOADING, EXPANDING, SAVING, FRESH, STALE, NOT_FOUND, EXPANDED, SAVED,
  CANCELLED_LOADING, CANCELLED_EXPANDING, ERROR_LOADING, ERROR_EXPANDING, ERROR_SAVING
}
