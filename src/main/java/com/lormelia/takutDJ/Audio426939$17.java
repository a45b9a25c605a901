package com.lormelia.takutDJ;

final class Audio426939$17
  implements TrackInfoListener
{
  final Audio426939 activity;
  final AudioItem item;

  Audio426939$17(Audio426939 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  /**
   * The fields are set before showDialog(2) so the dialog can read them.
   */
  @Override
  public final void onInfoLoaded(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    Audio426939.access$5300(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      // A null trackInfo blanks artist, album and year so values from an earlier track do not
      // show.
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio426939.access$5100(this.activity);
    this.activity.showingTrackInfo = true;
    Audio426939.access$5500(this.activity);
    this.activity.showDialog(2);
  }
}
