/*
 * Receives a tag read's outcome: a result that may be null, or a failure.
 */
package com.lormelia.takutDJ;

interface TrackInfoListener
{
  /** info is null when the file has no tags. */
  void onInfoLoaded(TrackInfo info);

  /** The tags could not be read (an error). */
  void onInfoFailed();
}
