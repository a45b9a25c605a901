/*
 * Holds three optional tags; read fills them from a retriever that has a data source and returns
 * null instead of an all-null object.
 */
package com.lormelia.takutDJ;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file shown by the track info dialog.
 */
class TrackInfo
{
  String artist;
  String album;
  String year;

  TrackInfo(String artist, String album, String year)
  {
    this.artist = artist;
    this.album = album;
    this.year = year;
  }

  /**
   * Reads artist, album and year from a retriever whose data source is set; null when the file
   * has none of them.
   */
  static TrackInfo read(MediaMetadataRetriever retriever)
  {
    String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
    String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
    String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    // A file with only some tags still gives an object, with the missing ones null, so callers
    // must check each field.
    return artist == null && album == null && year == null ? null : new TrackInfo(artist, album, year);
  }
}
