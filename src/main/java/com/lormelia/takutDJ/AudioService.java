/*
 * Runs one MediaPlayer for the current Playlist and mirrors every state change into the playlist,
 * a local broadcast and the notification. Commands arrive as started intents. A PLAY carrying a
 * PendingIntent first has the playlist manager load the playlist, which comes back through the
 * static callbacks and instance on the main thread. playTrack builds a fresh player and prepares
 * it asynchronously. onPrepared starts it unless it was paused meanwhile, and onCompletion
 * advances through the playlist. Failures retry the current track before an ERROR broadcast stops
 * the service.
 */
package com.lormelia.takutDJ;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays its playlist with one MediaPlayer: asset items from the playlist's asset folder, others by
 * URL. Every change of state, track, text or position is sent as a local broadcast. Started
 * intents carry the commands; bound clients call it through ServiceBinder.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
  public enum State { Preparing, Playing, Paused, Stopped }

  private static final String ACTION = "com.lormelia.takutDJ.audio.action.";
  private static final String BROADCAST = "com.lormelia.takutDJ.broadcast.";
  private static final String EXTRA = "com.lormelia.takutDJ.extra.";
  private static final String CHANNEL_ID = "audio_player";
  private static final int NOTIFICATION_ID = 426939;
  /** How often a failing track is tried again before the error is reported. */
  static final int MAX_RETRIES = 3;

  /** The running service, for the playlist manager's static calls. */
  private static volatile AudioService instance;

  /**
   * Incremented by fail and compared against MAX_RETRIES before another attempt.
   */
  public int retryCount;
  private Playlist playlist;
  private MediaPlayer player;
  private AudioItem currentItem;
  private State state = State.Stopped;
  /**
   * True only between onPrepared and the next releasePlayer; every MediaPlayer call that needs a
   * prepared player checks it first.
   */
  private boolean prepared;
  /**
   * Taken from PLAY intents and echoed in every STATE_CHANGED broadcast.
   */
  private int playerType;
  // a PLAY waiting for its playlist: set while the manager loads it
  private boolean autoPlay;
  private String pendingPlaylistId;
  /**
   * -1 means no track was named, so the selected or first track plays.
   */
  private int pendingTrackIndex = -1;
  private LocalBroadcastManager broadcaster;
  private Handler handler;

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
    // Bound to the main looper, so playlist offers from the manager's thread run on the thread
    // that handles intents and player callbacks.
    handler = new Handler(Looper.getMainLooper());
    // Notification channels exist only from Android 8 (API 26); creating an existing channel again
    // just updates it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
      channel.setShowBadge(false);
      ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }
    instance = this;
  }

  @Override
  public void onDestroy()
  {
    // Cleared only while it still points to this service, so destroying an older service can't
    // clear a newer one.
    if (instance == this)
    {
      instance = null;
    }
    releasePlayer();
    stopForeground(true);
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    return new ServiceBinder<>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    String action = intent != null ? intent.getAction() : null;
    if (getPlayAction().equals(action))
    {
      // Keeps the previous player type when the extra is absent.
      playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
      PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
      int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
      if (loadIntent != null)
      {
        // have the manager load the saved playlist; onPlaylistLoaded plays it when it arrives
        pendingPlaylistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        pendingTrackIndex = index;
        autoPlay = true;
        try
        {
          loadIntent.send();
        }
        catch (PendingIntent.CanceledException e)
        {
          // The load request was cancelled, so the waiting play is dropped and nothing starts.
          autoPlay = false;
        }
      }
      else
      {
        play(index);
      }
    }
    else if (getPauseAction().equals(action))
    {
      pause();
    }
    else if (getStopAction().equals(action))
    {
      stop();
    }
    else if (getNextAction().equals(action))
    {
      if (playlist != null)
      {
        skipTo(playlist.next(Playlist.AdvanceReason.MANUAL));
      }
    }
    else if (getPreviousAction().equals(action))
    {
      if (playlist != null)
      {
        skipTo(playlist.previous());
      }
    }
    // START_NOT_STICKY: a killed service is not recreated just to receive a null intent.
    return START_NOT_STICKY;
  }

  public String getPlayAction()
  {
    return ACTION + "PLAY";
  }

  public String getPauseAction()
  {
    return ACTION + "PAUSE";
  }

  public String getStopAction()
  {
    return ACTION + "STOP";
  }

  public String getNextAction()
  {
    return ACTION + "NEXT";
  }

  public String getPreviousAction()
  {
    return ACTION + "PREVIOUS";
  }

  static void onPlaylistLoaded(Playlist loaded)
  {
    offerPlaylist(loaded);
  }

  static void onPlaylistExpanded(Playlist expanded)
  {
    offerPlaylist(expanded);
  }

  // The manager calls from its worker thread; the service takes the playlist on the main thread.
  private static void offerPlaylist(final Playlist offered)
  {
    final AudioService service = instance;
    if (service == null || offered == null)
    {
      return;
    }
    service.handler.post(new Runnable()
    {
      @Override
      public void run()
      {
        // Anything else, no waiting PLAY or another playlist's id, is ignored, so an expanded
        // playlist never replaces the current one on its own.
        if (service.autoPlay && offered.id != null && offered.id.equals(service.pendingPlaylistId))
        {
          service.autoPlay = false;
          service.pendingPlaylistId = null;
          service.setPlaylist(offered);
          // pendingTrackIndex is -1 when PLAY named no track, and play then picks the selection or
          // the first track.
          service.play(service.pendingTrackIndex);
        }
      }
    });
  }

  public State getState()
  {
    return state;
  }

  public Playlist getPlaylist()
  {
    return playlist;
  }

  public void setPlaylist(Playlist playlist)
  {
    this.playlist = playlist;
  }

  /** false cancels a PLAY that waits for its playlist. */
  public void setAutoPlay(boolean autoPlay)
  {
    this.autoPlay = autoPlay;
  }

  public boolean isPrepared()
  {
    return prepared;
  }

  public boolean isPlaying()
  {
    return state == State.Playing;
  }

  public boolean isPaused()
  {
    return state == State.Paused;
  }

  public boolean isStopped()
  {
    return state == State.Stopped;
  }

  public boolean isStreaming()
  {
    return currentItem != null && !currentItem.isAsset();
  }

  public void seekTo(int position)
  {
    if (prepared)
    {
      player.seekTo(position);
      Intent intent = newBroadcast("POSITION_CHANGED");
      intent.putExtra(EXTRA + "SEEK_POSITION", position);
      broadcaster.sendBroadcast(intent);
    }
  }

  public int getCurrentPosition()
  {
    return prepared ? player.getCurrentPosition() : -1;
  }

  public int getDuration()
  {
    return prepared ? player.getDuration() : -1;
  }

  public String getNowPlayingText()
  {
    if (currentItem == null)
    {
      return "";
    }
    return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
  }

  public AudioItem getCurrentItem()
  {
    return currentItem;
  }

  public Playlist.RepeatMode getRepeatMode()
  {
    return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
  }

  public void setRepeatMode(Playlist.RepeatMode repeatMode)
  {
    if (playlist != null)
    {
      playlist.repeatMode = repeatMode;
    }
  }

  public Playlist.ShuffleMode getShuffleMode()
  {
    return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }

  /** Resumes the paused track when index names it (or is -1), otherwise plays the track at index. */
  private void play(int index)
  {
    if (playlist == null)
    {
      return;
    }
    // Compared by url through isSame. Trace: paused on track 2, a PLAY with index 2 or -1 resumes
    // it, while a PLAY with index 5 plays track 5 from the start.
    boolean sameTrack = index == -1 || currentItem != null && AudioItem.isSame(currentItem, playlist.getItem(index));
    if (sameTrack && state == State.Paused)
    {
      if (prepared)
      {
        player.start();
        setState(State.Playing);
      }
      else
      {
        // Paused before preparing finished: going back to Preparing lets onPrepared start the
        // track.
        setState(State.Preparing);
      }
      return;
    }
    // That track is already playing or preparing, so there is nothing to do.
    if (sameTrack && state != State.Stopped)
    {
      return;
    }
    if (index == -1)
    {
      // nothing named: the selected track, else the first in play order
      index = playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : playlist.next(Playlist.AdvanceReason.MANUAL);
    }
    playTrack(index);
  }

  /** While stopped only the selection moves (the state broadcast redraws the list); otherwise that track plays. */
  private void skipTo(int index)
  {
    if (state != State.Stopped)
    {
      playTrack(index);
    }
    else if (index != -1)
    {
      setState(State.Stopped);
    }
  }

  private void playTrack(int index)
  {
    AudioItem item = playlist != null ? playlist.getItem(index) : null;
    if (item == null)
    {
      return;
    }
    // Released before the selection moves, so only one MediaPlayer exists at a time.
    releasePlayer();
    playlist.setCurrentIndex(index);
    currentItem = item;
    broadcaster.sendBroadcast(newBroadcast("TRACK_CHANGED"));
    Intent textIntent = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
    textIntent.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
    broadcaster.sendBroadcast(textIntent);

    player = new MediaPlayer();
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    try
    {
      if (item.isAsset())
      {
        // Asset urls are relative to the playlist's folder: folder "music" and url "a.mp3" open
        // "music/a.mp3". The descriptor is closed once setDataSource has taken it.
        AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.url);
        player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
      }
      else
      {
        player.setDataSource(item.url);
      }
      // Set before prepareAsync, because onPrepared starts playback only in this state.
      setState(State.Preparing);
      player.prepareAsync();
    }
    catch (Exception e)
    {
      // A failure to open the source goes through fail, so it is retried like a player error.
      fail(e.getMessage());
    }
  }

  private void pause()
  {
    if (state == State.Playing || state == State.Preparing)
    {
      // Pausing a MediaPlayer that isn't prepared is an illegal state, so only the state changes
      // then.
      if (prepared)
      {
        player.pause();
      }
      setState(State.Paused);
    }
  }

  private void stop()
  {
    releasePlayer();
    setState(State.Stopped);
    // Stopping also ends the service; the next started command creates it again.
    stopSelf();
  }

  private void releasePlayer()
  {
    // Cleared first, so getters never touch a released player.
    prepared = false;
    if (player != null)
    {
      player.release();
      player = null;
    }
  }

  @Override
  public void onPrepared(MediaPlayer mp)
  {
    prepared = true;
    // a pause that came while preparing holds the track at its start
    if (state == State.Preparing)
    {
      player.start();
      setState(State.Playing);
    }
  }

  @Override
  public void onCompletion(MediaPlayer mp)
  {
    // COMPLETED lets the playlist apply its repeat mode; -1 means the end, so playback stops and
    // the service ends.
    int next = playlist != null ? playlist.next(Playlist.AdvanceReason.COMPLETED) : -1;
    if (next == -1)
    {
      stop();
    }
    else
    {
      // the same index again (ONE_TRACK) restarts the track
      playTrack(next);
    }
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra)
  {
    fail("what=" + what + " extra=" + extra);
    // Returning true marks the error as handled, so MediaPlayer does not also call onCompletion.
    return true;
  }

  /** Tries the track again up to MAX_RETRIES times, then stops and broadcasts ERROR. */
  private void fail(String detail)
  {
    releasePlayer();
    int index = playlist != null ? playlist.getCurrentIndex() : -1;
    // Example: a dead URL is tried again until retryCount reaches 3; the next failure broadcasts
    // ERROR with "what=... extra=..." appended to the message.
    if (retryCount < MAX_RETRIES && index != -1)
    {
      retryCount++;
      playTrack(index);
      return;
    }
    // Taken while currentItem still names the failed track.
    String name = getNowPlayingText();
    setState(State.Stopped);
    Intent intent = newBroadcast("ERROR");
    intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.audio_error_playing, name) + (detail != null ? " (" + detail + ")" : ""));
    broadcaster.sendBroadcast(intent);
    stopSelf();
  }

  private void setState(State newState)
  {
    state = newState;
    if (playlist != null)
    {
      // Mirrored into the playlist so anyone holding the playlist sees the state without asking
      // the service.
      playlist.state = newState;
    }
    Intent intent = newBroadcast("STATE_CHANGED");
    intent.putExtra(EXTRA + "STATE", newState.name());
    intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
    broadcaster.sendBroadcast(intent);
    updateNotification();
  }

  private Intent newBroadcast(String name)
  {
    Intent intent = new Intent(BROADCAST + name);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    return intent;
  }

  // Foreground with a notification while playing; the notification stays while paused.
  private void updateNotification()
  {
    if (state == State.Stopped)
    {
      // true removes the notification together with foreground status.
      stopForeground(true);
      return;
    }
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_play_arrow_black_24dp)
      .setContentTitle(getNowPlayingText())
      .setContentText(playlist.name)
      .setOnlyAlertOnce(true)
      .setShowWhen(false)
      .setOngoing(state != State.Paused);
    try
    {
      // Tapping reopens the screen whose class name the playlist stores. FLAG_UPDATE_CURRENT
      // refreshes the extras of an existing PendingIntent, and FLAG_IMMUTABLE is required from
      // Android 12.
      Intent open = new Intent(this, Class.forName(playlist.ownerClassName));
      open.putExtra("fromNotification", true);
      builder.setContentIntent(PendingIntent.getActivity(this, NOTIFICATION_ID, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }
    catch (ClassNotFoundException e)
    {
      // no owner to open: the notification only shows the track
    }
    if (state == State.Paused)
    {
      // false leaves the notification up; notify then redraws it as dismissible, because a paused
      // notification is not ongoing.
      stopForeground(false);
      ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, builder.build());
    }
    else
    {
      startForeground(NOTIFICATION_ID, builder.build());
    }
  }
}
