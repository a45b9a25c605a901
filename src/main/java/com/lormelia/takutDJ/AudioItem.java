/*
 * Describes one playlist entry and classifies its url by scheme. No scheme means an asset path,
 * http or https means the url can be shared, and those of them that are not live streams can be
 * downloaded. equals compares every field, while isSame compares only normalized urls, ignoring
 * case, and is what the player uses to recognise the current track. Items travel between
 * components as Parcelables, and writeToParcel and CREATOR must keep their field order in step.
 */
package com.lormelia.takutDJ;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * One track of a playlist. An asset url is a path inside the playlist's asset folder; other urls
 * carry a scheme (http, https, file, ...).
 */
public class AudioItem implements Parcelable
{
  public enum Type
  {
    AUDIO_FILE, LIVE_STREAM;

    public boolean isLiveStream()
    {
      return this == LIVE_STREAM;
    }
  }

  /**
   * empty() returns this one shared instance, so a change to it shows everywhere it is used.
   */
  private static final AudioItem EMPTY = new AudioItem("", "", "", Type.AUDIO_FILE);

  static
  {
    EMPTY.artist = EMPTY.album = EMPTY.year = "";
  }

  public String title;
  public String description;
  public String url;
  public String artist;
  public String album;
  public String year;
  public Type type;

  public AudioItem(String url, String title, String description, Type type)
  {
    this.url = url;
    this.title = title;
    this.description = description;
    this.type = type;
  }

  public static AudioItem empty()
  {
    return EMPTY;
  }

  /** The url's lower-case scheme, or null when it has none. */
  private static String scheme(String url)
  {
    if (url == null)
    {
      return null;
    }
    int colon = url.indexOf(':');
    // Follows the URI scheme grammar: a letter, then letters, digits, "+", "." or "-". So
    // "song.mp3" and "music/a:b.mp3" have no scheme and count as assets, and ":x" has none either.
    if (colon <= 0 || !url.substring(0, colon).matches("[A-Za-z][A-Za-z0-9+.-]*"))
    {
      return null;
    }
    return url.substring(0, colon).toLowerCase();
  }

  public boolean isAsset()
  {
    return url != null && !url.isEmpty() && scheme(url) == null;
  }

  public boolean hasShareableUrl()
  {
    String scheme = scheme(url);
    return "http".equals(scheme) || "https".equals(scheme);
  }

  public boolean isDownloadable()
  {
    // A null type counts as not live.
    return hasShareableUrl() && (type == null || !type.isLiveStream());
  }

  /** Trims the uri and removes "." and ".." path segments; an unparsable uri is only trimmed. */
  public static String normalizeUri(String uri)
  {
    if (uri == null)
    {
      return null;
    }
    String trimmed = uri.trim();
    try
    {
      return new URI(trimmed).normalize().toString();
    }
    catch (URISyntaxException e)
    {
      return trimmed;
    }
  }

  /** Same track: both non-null with equal normalized urls, ignoring case. */
  public static boolean isSame(AudioItem a, AudioItem b)
  {
    // Case is ignored over the whole string, path included, so ".../A.mp3" and ".../a.mp3" count
    // as the same track.
    return a != null && b != null && a.url != null && b.url != null
        && normalizeUri(a.url).equalsIgnoreCase(normalizeUri(b.url));
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (!(o instanceof AudioItem))
    {
      return false;
    }
    AudioItem other = (AudioItem)o;
    return ObjectUtils.equal(url, other.url) && ObjectUtils.equal(title, other.title)
        && ObjectUtils.equal(description, other.description) && type == other.type
        && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(album, other.album)
        && ObjectUtils.equal(year, other.year);
  }

  @Override
  public int hashCode()
  {
    return java.util.Objects.hash(url, title, description, type, artist, album, year);
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags)
  {
    out.writeString(url);
    out.writeString(title);
    out.writeString(description);
    // type is written by name (null allowed) and read back with valueOf; a name this enum lacks
    // throws on reading.
    out.writeString(type == null ? null : type.name());
    out.writeString(artist);
    out.writeString(album);
    out.writeString(year);
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
  {
    @Override
    public AudioItem createFromParcel(Parcel in)
    {
      String url = in.readString();
      String title = in.readString();
      String description = in.readString();
      String type = in.readString();
      // Fields are read in exactly the order writeToParcel wrote them; a change to one side must
      // be made to the other.
      AudioItem item = new AudioItem(url, title, description, type == null ? null : Type.valueOf(type));
      item.artist = in.readString();
      item.album = in.readString();
      item.year = in.readString();
      return item;
    }

    @Override
    public AudioItem[] newArray(int size)
    {
      return new AudioItem[size];
    }
  };
}
