/*
 * Stores listener counts, bitrate and status as plain mutable fields, and the title is fixed at
 * construction. empty() always returns the same object, so any change to its fields is seen by
 * every caller.
 */
package com.lormelia.takutDJ;

/**
 * A live stream's state as read from its server's status page.
 */
class MetadataInfo
{
  private static final MetadataInfo EMPTY = new MetadataInfo("");

  int streamStatus;
  int currentListeners;
  int uniqueListeners;
  int peakListeners;
  int maxListeners;
  int bitrate;
  private final String songTitle;

  MetadataInfo(String songTitle)
  {
    // A null title is stored as "", so getSongTitle never returns null.
    this.songTitle = songTitle != null ? songTitle : "";
  }

  String getSongTitle()
  {
    return songTitle;
  }

  /** The shared "no metadata" instance. */
  static MetadataInfo empty()
  {
    return EMPTY;
  }
}
