/*
 * Models a playlist together with its persistence. Builder assembles one from parallel track
 * arrays, Expander fills a Builder from resource arrays while keeping the playlist's maps, and
 * Loader writes it to a binary file and reads it back. The constructor taking a Loader adopts what
 * was read. next and previous walk either list order or shuffleOrder, depending on shuffleMode,
 * and move currentIndex. That index starts at -1 for "no track", and setCurrentIndex does not
 * check its argument, so readers go through isValidIndex.
 */
package com.lormelia.takutDJ;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An ordered list of tracks with a current index, a shuffle order and a repeat mode. Its identity
 * (id) is "ownerClassName:path", so a rebuilt or reloaded copy isSameAs the original.
 */
public class Playlist
{
  public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  public enum LoadMode { AUTOMATIC }

  /** MANUAL: the user asked for another track; COMPLETED: the track ended on its own. */
  public enum AdvanceReason { MANUAL, COMPLETED }

  public String name;
  public String id;
  public String ownerClassName;
  public String folder;
  public String source;
  public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  public LoadMode loadMode = LoadMode.AUTOMATIC;
  public RepeatMode repeatMode = RepeatMode.OFF;
  public Builder.Origin origin = Builder.Origin.RESOURCES;
  public List<AudioItem> items = new ArrayList<>();
  public List<Integer> shuffleOrder = new ArrayList<>();
  public AudioService.State state = AudioService.State.Stopped;
  public Map<String, String> attributes = new HashMap<>();
  public Map<String, String> metadata = new HashMap<>();
  public Map<String, String> settings = new HashMap<>();
  public Map<String, String> extras = new HashMap<>();
  private int currentIndex = -1;

  /**
   * Only Builder and Loader create playlists from scratch.
   */
  private Playlist()
  {
  }

  /** The playlist the loader read. */
  public Playlist(Loader loader, Context context)
  {
    // The lists and maps are taken over by reference, not copied, so this playlist and
    // loader.playlist share them. loader.playlist must already be set, or this throws
    // NullPointerException. context is not used.
    Playlist read = loader.playlist;
    name = read.name;
    id = read.id;
    ownerClassName = read.ownerClassName;
    folder = read.folder;
    source = read.source;
    shuffleMode = read.shuffleMode;
    loadMode = read.loadMode;
    repeatMode = read.repeatMode;
    origin = read.origin;
    items = read.items;
    shuffleOrder = read.shuffleOrder;
    state = read.state;
    attributes = read.attributes;
    metadata = read.metadata;
    settings = read.settings;
    extras = read.extras;
    currentIndex = read.currentIndex;
  }

  /** Nothing is cached between comparisons, so a comparison needs no preparation. */
  public static void beginCompare()
  {
  }

  public static boolean isExpandable(Context context)
  {
    // Decided only by the boolean resource playlist_expandable.
    return context.getResources().getBoolean(R.bool.playlist_expandable);
  }

  public int size()
  {
    return items.size();
  }

  public boolean isSameAs(Playlist other)
  {
    // Compares identity only: two playlists with the same id match even if their tracks differ,
    // and two null ids also match.
    return other != null && ObjectUtils.equal(id, other.id);
  }

  public int getCurrentIndex()
  {
    return currentIndex;
  }

  public void setCurrentIndex(int index)
  {
    currentIndex = index;
  }

  public boolean isCurrentIndex(int index)
  {
    return index == currentIndex;
  }

  public boolean isValidIndex(int index)
  {
    return index >= 0 && index < items.size();
  }

  public AudioItem getItem(int index)
  {
    // Returns null for any out-of-range index, including -1 for "no track".
    return isValidIndex(index) ? items.get(index) : null;
  }

  public AudioItem getCurrentItem()
  {
    return getItem(currentIndex);
  }

  public String getUri(int index)
  {
    AudioItem item = getItem(index);
    return item != null ? item.url : null;
  }

  /** A new random play order; it is walked only while shuffleMode is SHUFFLE. */
  public void shuffle()
  {
    // Builds [0, 1, ..., n-1] and permutes it; with three tracks this could give [2, 0, 1]. The
    // order covers only the items present at the time of the call.
    List<Integer> order = new ArrayList<>();
    for (int i = 0; i < items.size(); i++)
    {
      order.add(i);
    }
    Collections.shuffle(order);
    // The list is replaced rather than edited, so a reference to the old order keeps its old
    // contents.
    shuffleOrder = order;
  }

  // the item index at a position of the play order, and back
  private int indexAt(int position)
  {
    // In SEQUENTIAL mode a position and an item index are the same number.
    return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get(position) : position;
  }

  private int positionOf(int index)
  {
    // Linear search; an index not found in shuffleOrder yields -1.
    return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.indexOf(index) : index;
  }

  /**
   * Moves to the next track of the play order and returns its index, or returns -1 and stays when
   * there is none. A track that COMPLETED under ONE_TRACK is played again; MANUAL moves on under
   * ONE_TRACK too. Past the last track the order wraps only under ALL_TRACKS. With no current
   * index, the first track of the order is next.
   */
  public int next(AdvanceReason reason)
  {
    int count = items.size();
    if (count == 0)
    {
      return -1;
    }
    if (!isValidIndex(currentIndex))
    {
      // With no valid current track, the first entry of the order is chosen: item 0 in SEQUENTIAL,
      // or shuffleOrder[0] in SHUFFLE.
      return currentIndex = indexAt(0);
    }
    // Only a natural end repeats the track; a MANUAL skip falls through and advances.
    if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK)
    {
      return currentIndex;
    }
    // With shuffleOrder [2, 0, 1] and current item 0: positionOf(0) is 1, the next position is 2,
    // and indexAt(2) gives item 1.
    int position = positionOf(currentIndex) + 1;
    if (position >= count)
    {
      // From item 1, the last one in [2, 0, 1], position 3 is past the end: the result is -1, or
      // item 2 under ALL_TRACKS.
      if (repeatMode != RepeatMode.ALL_TRACKS)
      {
        return -1;
      }
      position = 0;
    }
    return currentIndex = indexAt(position);
  }

  /**
   * Moves to the previous track of the play order and returns its index, or returns -1 and stays
   * when there is none (no current track, or the first one unless ALL_TRACKS wraps to the last).
   */
  public int previous()
  {
    if (!isValidIndex(currentIndex))
    {
      return -1;
    }
    // With [2, 0, 1] and current item 0: position 1 minus 1 is 0, so the previous track is item 2.
    int position = positionOf(currentIndex) - 1;
    if (position < 0)
    {
      if (repeatMode != RepeatMode.ALL_TRACKS)
      {
        return -1;
      }
      // Wraps to the last position of the order, not necessarily the last item.
      position = items.size() - 1;
    }
    return currentIndex = indexAt(position);
  }

  public static class Builder
  {
    public enum Origin { RESOURCES }

    public String path;
    public Origin origin = Origin.RESOURCES;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String ownerClassName;
    // carried over from an expander
    Map<String, String> attributes = new HashMap<>();
    Map<String, String> metadata = new HashMap<>();
    Map<String, String> settings = new HashMap<>();
    Map<String, String> extras = new HashMap<>();
    private final List<AudioItem> items = new ArrayList<>();

    /** The context is not needed to build; the signature matches the callers. */
    public Builder(Context context)
    {
    }

    /** Entry i of the four parallel arrays describes track i; a type is an AudioItem.Type name. */
    public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types)
    {
      // Calling setTracks again replaces the tracks instead of adding to them.
      items.clear();
      for (int i = 0; i < files.length; i++)
      {
        // An unknown type name throws IllegalArgumentException, and arrays shorter than files
        // throw ArrayIndexOutOfBoundsException.
        items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.valueOf(types[i])));
      }
    }

    public Playlist build()
    {
      Playlist playlist = new Playlist();
      playlist.ownerClassName = ownerClassName;
      // For owner "Owner" and path "lists/rock", id is "Owner:lists/rock" and name is "rock"; a
      // null path gives the id "Owner:null".
      playlist.id = ownerClassName + ":" + path;
      // With no '/' in the path, lastIndexOf returns -1 and the whole path becomes the name.
      playlist.name = path == null ? null : path.substring(path.lastIndexOf('/') + 1);
      playlist.folder = path;
      playlist.source = path;
      playlist.origin = origin;
      playlist.loadMode = loadMode;
      playlist.shuffleMode = shuffleMode;
      playlist.repeatMode = repeatMode;
      // The items are copied, so a later setTracks on this builder leaves the built playlist
      // alone. The maps below are shared with the builder.
      playlist.items = new ArrayList<>(items);
      playlist.attributes = attributes;
      playlist.metadata = metadata;
      playlist.settings = settings;
      playlist.extras = extras;
      // a shuffle order is always ready, so switching to SHUFFLE needs no extra step
      playlist.shuffle();
      return playlist;
    }
  }

  /**
   * Reads and writes a playlist file: a header, the write time, then every field in order. A file
   * that does not start with the header is not a playlist file (IOException).
   */
  public static class Loader
  {
    public enum State { IDLE, LOADING, SAVING, FINISHED, FAILED, CANCELLED }

    private static final int MAGIC = 0x504c5331; // "PLS1"

    /**
     * volatile so a CANCELLED state set on another thread is seen by a load in progress.
     */
    public volatile State state = State.IDLE;
    /** When the file was written (System.currentTimeMillis). */
    public long timestamp;
    Playlist playlist;

    public Loader()
    {
    }

    public Loader(Playlist playlist)
    {
      this.playlist = playlist;
    }

    public boolean isCancelled()
    {
      return state == State.CANCELLED;
    }

    /**
     * The field order here must match load() exactly; any change must be made in both methods, or
     * older files will be misread.
     */
    public void write(DataOutputStream out) throws IOException
    {
      Playlist p = playlist;
      // The stored timestamp is set to this write's time before anything is written.
      timestamp = System.currentTimeMillis();
      out.writeInt(MAGIC);
      out.writeLong(timestamp);
      writeString(out, p.name);
      writeString(out, p.id);
      writeString(out, p.ownerClassName);
      writeString(out, p.folder);
      writeString(out, p.source);
      writeString(out, name(p.shuffleMode));
      writeString(out, name(p.loadMode));
      writeString(out, name(p.repeatMode));
      writeString(out, name(p.origin));
      writeString(out, name(p.state));
      // Written unchanged, so -1 ("no track") survives the round trip.
      out.writeInt(p.currentIndex);
      out.writeInt(p.items.size());
      for (AudioItem item : p.items)
      {
        writeString(out, item.url);
        writeString(out, item.title);
        writeString(out, item.description);
        writeString(out, name(item.type));
        writeString(out, item.artist);
        writeString(out, item.album);
        writeString(out, item.year);
      }
      // The shuffle order is saved as it is, so a reloaded playlist plays in the same order.
      out.writeInt(p.shuffleOrder.size());
      for (Integer index : p.shuffleOrder)
      {
        out.writeInt(index);
      }
      writeMap(out, p.attributes);
      writeMap(out, p.metadata);
      writeMap(out, p.settings);
      writeMap(out, p.extras);
    }

    /** Reads the file from app storage; FileNotFoundException when it is missing. */
    public void load(Context context, String filename) throws IOException
    {
      state = State.LOADING;
      // FileNotFoundException is an IOException, so a missing file also ends in FAILED.
      try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename))))
      {
        if (in.readInt() != MAGIC)
        {
          throw new IOException("not a playlist file: " + filename);
        }
        Playlist p = new Playlist();
        timestamp = in.readLong();
        p.name = readString(in);
        p.id = readString(in);
        p.ownerClassName = readString(in);
        p.folder = readString(in);
        p.source = readString(in);
        p.shuffleMode = readEnum(in, ShuffleMode.class);
        p.loadMode = readEnum(in, LoadMode.class);
        p.repeatMode = readEnum(in, RepeatMode.class);
        p.origin = readEnum(in, Builder.Origin.class);
        p.state = readEnum(in, AudioService.State.class);
        p.currentIndex = in.readInt();
        for (int i = in.readInt(); i > 0; i--)
        {
          // Cancellation is checked once per track. Returning here leaves playlist unchanged and
          // the state CANCELLED, and the stream is still closed.
          if (isCancelled())
          {
            return;
          }
          // Java evaluates arguments from left to right, so the fields are read in the order
          // write() stored them.
          AudioItem item = new AudioItem(readString(in), readString(in), readString(in), readEnum(in, AudioItem.Type.class));
          item.artist = readString(in);
          item.album = readString(in);
          item.year = readString(in);
          p.items.add(item);
        }
        for (int i = in.readInt(); i > 0; i--)
        {
          p.shuffleOrder.add(in.readInt());
        }
        p.attributes = readMap(in);
        p.metadata = readMap(in);
        p.settings = readMap(in);
        p.extras = readMap(in);
        // playlist is set before the cancel check, so a cancel arriving after the last track still
        // publishes the result, but the state stays CANCELLED.
        playlist = p;
        if (!isCancelled())
        {
          state = State.FINISHED;
        }
      }
      catch (IOException e)
      {
        // The state is recorded before rethrowing, so a caller polling state sees the failure too.
        state = State.FAILED;
        throw e;
      }
    }

    private static String name(Enum<?> value)
    {
      return value == null ? null : value.name();
    }

    private static <E extends Enum<E>> E readEnum(DataInputStream in, Class<E> type) throws IOException
    {
      String name = readString(in);
      return name == null ? null : Enum.valueOf(type, name);
    }

    // a presence flag, so null strings survive the round trip
    private static void writeString(DataOutputStream out, String value) throws IOException
    {
      out.writeBoolean(value != null);
      if (value != null)
      {
        // writeUTF throws UTFDataFormatException for a string longer than 65535 encoded bytes.
        out.writeUTF(value);
      }
    }

    private static String readString(DataInputStream in) throws IOException
    {
      return in.readBoolean() ? in.readUTF() : null;
    }

    private static void writeMap(DataOutputStream out, Map<String, String> map) throws IOException
    {
      // A null map is written as size 0 and read back as an empty map, not as null.
      out.writeInt(map == null ? 0 : map.size());
      if (map != null)
      {
        for (Map.Entry<String, String> entry : map.entrySet())
        {
          writeString(out, entry.getKey());
          writeString(out, entry.getValue());
        }
      }
    }

    private static Map<String, String> readMap(DataInputStream in) throws IOException
    {
      Map<String, String> map = new HashMap<>();
      for (int i = in.readInt(); i > 0; i--)
      {
        // The key is read before the value because arguments are evaluated left to right; a
        // repeated key keeps its last value.
        map.put(readString(in), readString(in));
      }
      return map;
    }
  }

  /** Builds a playlist's tracks from the four resource arrays, keeping its identity and maps. */
  public static class Expander
  {
    public enum State { PENDING, RUNNING, FINISHED, CANCELLED }

    public volatile State state = State.PENDING;
    public Map<String, String> attributes = new HashMap<>();
    public Map<String, String> metadata = new HashMap<>();
    public Map<String, String> settings = new HashMap<>();
    public Map<String, String> extras = new HashMap<>();
    private final String ownerClassName;
    private final String path;

    /** id is "ownerClassName:path"; source is the playlist's asset folder. */
    public Expander(String id, String source)
    {
      // "Owner:lists/rock" gives ownerClassName "Owner", and an id without a colon is used whole.
      // The path comes from source, not from the part of the id after the colon.
      int colon = id.indexOf(':');
      ownerClassName = colon >= 0 ? id.substring(0, colon) : id;
      path = source;
    }

    public void cancel()
    {
      state = State.CANCELLED;
    }

    public boolean isCancelled()
    {
      return state == State.CANCELLED;
    }

    public Builder expand(String[] files, String[] titles, String[] descriptions, String[] types)
    {
      // A cancelled expander still builds, but its state stays CANCELLED, so callers must check
      // isCancelled before using the result.
      if (!isCancelled())
      {
        state = State.RUNNING;
      }
      // Builder ignores its context, so null is passed.
      Builder builder = new Builder(null);
      builder.path = path;
      builder.ownerClassName = ownerClassName;
      builder.origin = Builder.Origin.RESOURCES;
      // The maps are passed by reference, so entries added to the expander's maps end up in the
      // built playlist.
      builder.attributes = attributes;
      builder.metadata = metadata;
      builder.settings = settings;
      builder.extras = extras;
      builder.setTracks(files, titles, descriptions, types);
      if (!isCancelled())
      {
        state = State.FINISHED;
      }
      return builder;
    }
  }
}
