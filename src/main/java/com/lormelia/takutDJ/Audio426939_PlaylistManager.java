/*
 * Handles playlist LOAD, EXPAND and SAVE requests one after another on the IntentService worker
 * thread and reports each outcome as a local broadcast. Each status change is stored both in a
 * volatile field and in private SharedPreferences under STATUS, so the static helpers can query it
 * from other components. A static field holds the loaded or expanded playlist for the whole
 * process. EXPAND and SAVE operate on whatever that field holds, so a LOAD or setCurrentPlaylist
 * must come first. CANCEL is caught on the main thread in onStartCommand, which flags the active
 * loader and expander; the worker checks those flags after each step.
 */
package com.lormelia.takutDJ;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio426939_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives any one service instance and is shared between requests; EXPAND and
   * SAVE read it, LOAD and EXPAND replace it.
   */
  private static Playlist currentPlaylist;
  /**
   * Set on the main thread and read on the worker thread. It is never cleared in this class, so it
   * affects every intent this instance handles after the cancel.
   */
  private volatile boolean cancelled;
  private volatile Playlist.Loader playlistLoader;
  private volatile Playlist.Expander playlistExpander;
  private LocalBroadcastManager broadcaster;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public static String getActionPrefix() {
    return "com.lormelia.takutDJ.Audio426939.PlaylistManager.";
  }

  /**
   * A missing key gives UNKNOWN. The stored name goes to valueOf, which throws
   * IllegalArgumentException for a name that is not a constant.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper) {
    SharedPreferences preferences = wrapper.getSharedPreferences("com.lormelia.takutDJ.Audio426939.PlaylistManager", MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return PlaylistStatus.UNKNOWN;
  }

  /**
   * These read the persisted status rather than the field, so they reflect the last write by any
   * instance, including one already destroyed.
   */
  static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus currentStatus = readStatus(wrapper);
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper wrapper) {
    PlaylistStatus currentStatus = readStatus(wrapper);
    return currentStatus == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus currentStatus = readStatus(wrapper);
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  public Audio426939_PlaylistManager() {
    super("Audio426939_PlaylistManager");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs before the intent is queued, so a cancel takes effect while the worker is still
    // busy with an earlier request. The CANCEL intent is still passed on to super and later
    // reaches onHandleIntent, which does nothing with it.
    if ((intent != null) && ("com.lormelia.takutDJ.Audio426939.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistLoader != null)
        this.playlistLoader.state = Playlist.Loader.State.CANCELLED;
      if (this.playlistExpander != null)
        this.playlistExpander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy()
  {
    // While the status is SAVING the loader is left untouched, so a write in progress is not
    // marked cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.state == Playlist.Loader.State.LOADING) || (this.playlistLoader.state == Playlist.Loader.State.SAVING)))
    {
      this.playlistLoader.state = Playlist.Loader.State.CANCELLED;
    }

    if ((this.playlistExpander != null) && ((this.playlistExpander.state == Playlist.Expander.State.PENDING) || (this.playlistExpander.state == Playlist.Expander.State.RUNNING)))
    {
      this.playlistExpander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Called only from the worker thread. commit writes synchronously, so the static helpers see the
   * new value as soon as this returns.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;

    SharedPreferences preferences = getSharedPreferences("com.lormelia.takutDJ.Audio426939.PlaylistManager", MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * The STATUS extra carries whatever status was set just before, which is how receivers tell
   * which step failed.
   */
  private void broadcastError(String fileName, String playlistId) {
    Intent errorIntent = new Intent();
    errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra("com.lormelia.takutDJ.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      errorIntent.putExtra("com.lormelia.takutDJ.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      errorIntent.putExtra("com.lormelia.takutDJ.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcaster.sendBroadcast(errorIntent);
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static Intent createLoadIntent(Context context, String fileName) {
    Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio426939_PlaylistManager.class);
    loadIntent.putExtra("com.lormelia.takutDJ.PlaylistManager.extra.FILENAME", fileName);
    // 0 disables the age check. Without this extra, a LOAD defaults to one day.
    loadIntent.putExtra("com.lormelia.takutDJ.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return loadIntent;
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if ((getActionPrefix() + "action.LOAD").equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.lormelia.takutDJ.PlaylistManager.extra.FILENAME");
        // With no MAX_AGE extra a playlist older than one day counts as stale.
        long maxAge = intent.getLongExtra("com.lormelia.takutDJ.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

        if ((fileName != null) && (!"".equals(fileName))) {
          Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);
          // A cancel takes priority: even a successfully loaded playlist is reported as
          // CANCELLED_LOADING.
          if ((this.cancelled) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
          else if (loadedPlaylist == null) {
            // Reached for NOT_FOUND, STALE and loader failures alike; the STATUS extra tells
            // which.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notLoadedIntent.putExtra("com.lormelia.takutDJ.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.lormelia.takutDJ.PlaylistManager.extra.FILENAME", fileName);
            this.broadcaster.sendBroadcast(notLoadedIntent);
          } else if (loadedPlaylist != null) {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static is set before broadcasting, so receivers can read the playlist through
            // getCurrentPlaylist.
            currentPlaylist = loadedPlaylist;
            loadedIntent.putExtra("com.lormelia.takutDJ.PlaylistManager.extra.FILENAME", fileName);
            loadedIntent.putExtra("com.lormelia.takutDJ.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
            this.broadcaster.sendBroadcast(loadedIntent);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
      } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // A local copy, so later changes to the static do not affect this expansion.
        Playlist sourcePlaylist = currentPlaylist;

        if (sourcePlaylist != null) {
          String playlistId = sourcePlaylist.id;

          // All four resource ids are needed; the default 0 is not a valid id and would make
          // getStringArray below throw Resources.NotFoundException, which is not caught here.
          int filesResId = intent.getIntExtra("com.lormelia.takutDJ.PlaylistManager.extra.FILES_RES_ID", 0);

          int titlesResId = intent.getIntExtra("com.lormelia.takutDJ.PlaylistManager.extra.TITLES_RES_ID", 0);

          int descriptionsResId = intent.getIntExtra("com.lormelia.takutDJ.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

          int trackTypesResId = intent.getIntExtra("com.lormelia.takutDJ.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

          String fileName = intent.getStringExtra("com.lormelia.takutDJ.PlaylistManager.extra.FILENAME");
          // A null file name passes this check, but savePlaylist later rejects it with
          // ERROR_SAVING.
          boolean saveAfterExpanding = (!"".equals(fileName)) && (intent.getBooleanExtra("com.lormelia.takutDJ.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

          Playlist expandedPlaylist = null;

          if (this.cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
          } else if (sourcePlaylist != null) {
            Resources resources = getResources();

            if (resources != null) {
              // The expander is stored in the field before expanding so that onStartCommand and
              // onDestroy can cancel it mid-run.
              this.playlistExpander = new Playlist.Expander(sourcePlaylist.id, sourcePlaylist.source);

              if (this.playlistExpander != null) {
                String[] files = resources.getStringArray(filesResId);

                String[] titles = resources.getStringArray(titlesResId);

                String[] descriptions = resources.getStringArray(descriptionsResId);

                String[] trackTypes = resources.getStringArray(trackTypesResId);

                Playlist.Expander expander = this.playlistExpander;

                // These are plain reference assignments, so the expanded playlist is built from
                // the same objects as the source.
                expander.attributes = sourcePlaylist.attributes;
                expander.metadata = sourcePlaylist.metadata;
                expander.settings = sourcePlaylist.settings;
                expander.extras = sourcePlaylist.extras;

                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          // With no expander (null resources), this ends in ERROR_EXPANDING because
          // expandedPlaylist stays null.
          // A cancel seen before expanding was reported above, once.
          if ((!this.cancelled) && ((this.playlistExpander == null) || (!this.playlistExpander.isCancelled()))) {
            if (expandedPlaylist != null) {
              setStatus(PlaylistStatus.EXPANDED);
              // AudioService is notified before the broadcast goes out.
              AudioService.onPlaylistExpanded(expandedPlaylist);
              if (expandedPlaylist != null) {
                Intent expandedIntent = new Intent();
                expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = expandedPlaylist;
                expandedIntent.putExtra("com.lormelia.takutDJ.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                this.broadcaster.sendBroadcast(expandedIntent);
              }
              if (saveAfterExpanding)
                savePlaylist(expandedPlaylist, fileName);
            }
            else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          } else if (!this.cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
        setStatus(PlaylistStatus.SAVING);

        String fileName = intent.getStringExtra("com.lormelia.takutDJ.PlaylistManager.extra.FILENAME");

        // A null current playlist ends in ERROR_SAVING inside savePlaylist.
        savePlaylist(currentPlaylist, fileName);
      } else {
        // cancelling is handled in onStartCommand
        (getActionPrefix() + "action.CANCEL").equals(action);
      }
    }
  }

  /**
   * Returns the playlist only when loading succeeded and was not cancelled, and the data is fresh
   * enough. In every other case it returns null and the status records why.
   */
  private Playlist loadPlaylist(String fileName, long maxAge) {
    this.playlistLoader = new Playlist.Loader();
    Playlist loadedPlaylist = null;
    if (this.playlistLoader != null) {
      try {
        // The time is taken before loading, so slow reads do not add to the age.
        long now = System.currentTimeMillis();
        this.playlistLoader.load(this, fileName);
        if ((!this.playlistLoader.isCancelled()) && (this.playlistLoader.state != Playlist.Loader.State.FAILED))
        {
          long age = now - this.playlistLoader.timestamp;

          // maxAge 0 or less disables the check. A timestamp in the future gives a negative age,
          // which is stale. Example: data saved two hours ago with the one-day default is FRESH.
          if ((maxAge <= 0L) || ((age >= 0L) && (age <= maxAge))) {
            loadedPlaylist = new Playlist(this.playlistLoader, this);

            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(loadedPlaylist);
          }
          else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      }
      catch (FileNotFoundException notFound) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioException) {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return loadedPlaylist;
  }

  private void savePlaylist(Playlist playlist, String fileName) {
    if ((playlist == null) || (fileName == null) || ("".equals(fileName)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);
    // The playlist is wrapped in a loader so that its state field tracks the write, which
    // onDestroy and onStartCommand can inspect.
    this.playlistLoader = new Playlist.Loader(playlist);

    if (this.playlistLoader == null)
      return;
    try {
      this.playlistLoader.state = Playlist.Loader.State.SAVING;

      DataOutputStream outputStream = null;
      try {
        outputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));

        this.playlistLoader.write(outputStream);

        this.playlistLoader.state = Playlist.Loader.State.FINISHED;
      } catch (IOException ioException) {
        this.playlistLoader.state = Playlist.Loader.State.FAILED;
        throw ioException;
      }
      finally {
        // A failure in flush or close also lands in the outer catch, even after the state is
        // FINISHED. The stream is closed even when flush fails.
        if (outputStream != null) {
          try {
            outputStream.flush();
          } finally {
            outputStream.close();
          }
        }
      }

      setStatus(PlaylistStatus.SAVED);
      Intent savedIntent = new Intent();
      savedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
      savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      savedIntent.putExtra("com.lormelia.takutDJ.PlaylistManager.extra.FILENAME", fileName);
      this.broadcaster.sendBroadcast(savedIntent);
      return;
    }
    catch (IOException ioException)
    {
      ioException.printStackTrace();
    }

    // writing failed
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
}
