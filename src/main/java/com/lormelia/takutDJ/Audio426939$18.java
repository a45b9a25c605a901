package com.lormelia.takutDJ;

/**
 * Same result as a null track info: the item's title and description, with the other fields blank.
 */
final class Audio426939$18
  implements Runnable
{
  final Audio426939 activity;
  final AudioItem item;

  Audio426939$18(Audio426939 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio426939.access$5300(this.activity);
    Audio426939.access$5500(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio426939.access$5100(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
