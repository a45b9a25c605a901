/*
 * load runs MediaMetadataRetriever on the url with empty request headers and returns
 * TrackInfo.read's result, which is null for an untagged file; deliver passes it to the listener
 * through deliverTo.
 */
package com.lormelia.takutDJ;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file.
 */
class StreamMetadataTask
  extends MetadataLoadTask<String, TrackInfo>
{
  private final TrackInfoListener listener;

  StreamMetadataTask(TrackInfoListener listener)
  {
    this.listener = listener;
  }

  @Override
  TrackInfo load(String url)
    throws Exception
  {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try
    {
      retriever.setDataSource(url, new HashMap<String, String>());
      return TrackInfo.read(retriever);
    }
    finally
    {
      // Releases the retriever even when setDataSource throws.
      retriever.release();
    }
  }

  @Override
  void deliver(TrackInfo info)
  {
    deliverTo(listener, info);
  }
}
