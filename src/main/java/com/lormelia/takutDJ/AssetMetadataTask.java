/*
 * Background step of MetadataLoadTask for a packaged asset: load points a MediaMetadataRetriever
 * at the descriptor's slice of the file and parses its tags into a TrackInfo, and deliver passes
 * that to the listener given at construction.
 */
package com.lormelia.takutDJ;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset file; closes the descriptor when done.
 */
class AssetMetadataTask
  extends MetadataLoadTask<AssetFileDescriptor, TrackInfo>
{
  private final TrackInfoListener listener;

  AssetMetadataTask(TrackInfoListener listener)
  {
    this.listener = listener;
  }

  @Override
  TrackInfo load(AssetFileDescriptor afd)
    throws Exception
  {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try
    {
      // Offset and length are needed because an asset descriptor points into the app's package
      // file rather than a standalone file.
      retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      return TrackInfo.read(retriever);
    }
    finally
    {
      // Both are released even when reading throws, so afd must not be used again after load.
      retriever.release();
      afd.close();
    }
  }

  @Override
  void deliver(TrackInfo info)
  {
    deliverTo(listener, info);
  }
}
