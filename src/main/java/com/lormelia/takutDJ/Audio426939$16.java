package com.lormelia.takutDJ;

/**
 * Passes metadata results for one item to the activity.
 */
final class Audio426939$16
  implements ShoutcastMetadataTask.Listener
{
  final Audio426939 activity;
  final AudioItem item;

  Audio426939$16(Audio426939 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackLoaded(MetadataInfo metadataInfo)
  {
    Audio426939.access$3300(this.activity, this.item, metadataInfo);
  }

  @Override
  public final void onFileStatus(String html, int status)
  {
    // only the responses with status -3 or -1 are kept
    if ((status != -3) && (status != -1))
      return;
    // Other statuses leave the previous lastBadHtml in place; it is not cleared.
    this.activity.lastBadHtml = html;
  }
}
