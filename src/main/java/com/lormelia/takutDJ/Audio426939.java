/*
 * Shows one playlist of audio tracks and drives a bound playback service and a bound
 * download-cache service from it. onCreate builds the controls and gets the playlist either
 * straight from string-array resources or by asking the playlist manager service, whose results
 * come back as local broadcasts to PlaylistManagerReceiver. onStart binds both services and
 * registers three local receivers, and onStop saves the playlist, cancels the cache sync, unbinds
 * and unregisters them. Once both services are connected, CacheSyncTask reconciles each item's
 * cache record with storage and with what the playback service is doing. Playback commands go to
 * the service as intents, and its state broadcasts update the seek bar, buttons and title. Track
 * details and ringtone setting run through managed dialogs and permission prompts that keep the
 * pending request in fields until the user answers.
 */
package com.lormelia.takutDJ;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements the click listener for the transport and indicator buttons, and the adapter's item
 * and context-menu listener interfaces, so the PlaylistAdapter created in refreshPlaylistAdapter
 * calls back into this activity for taps and long presses.
 */
public class Audio426939 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * File the playlist manager loads from and saves to. It is passed in the SAVE, LOAD and EXPAND
   * intents and to createLoadIntent for download-then-play.
   */
  private static final String PLAYLIST_FILENAME = "Audio426939_playlist.json";
  /**
   * Per-activity cache file that the cache connection merges into the shared cache file once the
   * cache service is bound.
   */
  private static final String CACHE_FILENAME = "Audio426939_cache.dat";
  /**
   * Position of this class in the activity_000_classes array, found in onCreate. It stays -1 when
   * no entry matches, and it is passed to AppNames.getTitle for the fallback share text.
   */
  int activityIndex = -1;

  /**
   * The playlist this activity shows. It can be swapped for the service's own instance when
   * isSameAs holds, or for the playlist the manager broadcasts as loaded or expanded.
   */
  private Playlist playlist;
  private int toolbarColor;  // used for music controls view
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView titleView;
  private SeekBar seekBar;
  private String statusText;  // needed when titleView hasn't been set yet
  private TextView currentTimeView;
  private TextView totalTimeView;
  private AudioService audioService;
  /**
   * Set in cacheServiceConnection.onServiceConnected and cleared on disconnect or in onStop;
   * startCacheSync needs it together with serviceBound.
   */
  private boolean cacheServiceBound;
  /**
   * Set when bindService is called for the cache service and cleared in onStop, so onStart does
   * not bind twice while the connection is still pending.
   */
  private boolean cacheServiceBindRequested;
  private AudioCacheService audioCacheService;

  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  private static boolean startupEnabled = true;
  /**
   * Item whose details are being fetched for the track info dialog. Non-null means the progress
   * dialog is in use, and it is saved and restored under "GettingTrackInfo" so a recreated
   * activity can resume the fetch.
   */
  AudioItem pendingTrackItem;
  /**
   * Running metadata task, kept so the progress dialog's cancel listener and onDestroy can cancel
   * it.
   */
  MetadataLoadTask trackInfoTask;
  /**
   * Switches for the context menu entries and the toolbar share action; all start true and nothing
   * in this class changes them.
   */
  private boolean showRingtoneMenu = true;
  private boolean showNotificationMenu = true;
  private boolean showAlarmMenu = true;
  private boolean showShareMenu = true;
  private boolean showShareAction = true;
  private CacheSyncTask cacheSyncTask;
  /**
   * Ringtone request code (1 ringtone, 2 notification, 3 alarm) kept while a permission prompt or
   * the system settings screen is open; -1 means none is pending.
   */
  private int pendingRequestCode = -1;
  /**
   * Playlist index that goes with pendingRequestCode; both are reset to -1 together once the
   * request runs or is declined.
   */
  private int pendingRequestArg = -1;
  /**
   * True when Playlist.isExpandable reports that the playlist is built and stored by the playlist
   * manager rather than built in place from resources. It is saved across recreation and decides
   * whether onStop saves and onRestart reloads.
   */
  private boolean playlistExpandable;
  /**
   * Set in onCreate only for a fresh launch; cleared after the first attempt to start playback, so
   * a later rebind or playlist reload does not start track 0 again.
   */
  private boolean autoPlayPending;

  private MenuItem refreshMenuItem;
  /**
   * Remembers a request for the refresh spinner made before the options menu existed;
   * onCreateOptionsMenu acts on it once the refresh item is found.
   */
  private boolean startProgressWhenActionReady;
  /**
   * Whether the options menu keeps the refresh item. It is set for expandable playlists and saved
   * across recreation.
   */
  private boolean needRefreshAction;

  /**
   * Visibility the next blink tick applies to the current time view; the blink runnable flips it
   * after each tick.
   */
  private boolean timeBlinkVisible = false;

  /**
   * Shared by all instances; isParentReachable asks it whether a parent screen can be navigated
   * to.
   */
  private static AndromoActivity.ParentChecker reachability = new AndromoActivity.ParentChecker();

  /**
   * Created with the activity, so its posts run on the UI thread; metadata task callbacks use it
   * to swap dialogs and show toasts there.
   */
  private final Handler mainHandler = new Handler();
  /**
   * Scroll offset of the track info dialog, saved with the instance state so the description is
   * shown at the same place after recreation; reset to 0 for newly fetched details.
   */
  int trackInfoScrollY;
  /**
   * Display rotation recorded in onCreate, -1 if no display was returned.
   */
  private int displayRotation = -1;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private PendingRequest pendingRequest;
  /**
   * Starting colors for the controls; applyThemeColors at the end of onCreate replaces both from
   * the toolbar theme or from the palette swatch.
   */
  private int activeColor = -0x20000001;
  private int inactiveColor = -0x20000001;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause. While set, the posted
   * removal of the progress dialog in onPrepareDialog is skipped.
   */
  private boolean retainingInstance;
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Track index from the "AutoPlayTrack" extra, or -1. It is played once a playlist and the
   * service are both available, then reset to -1.
   */
  private int autoPlayTrackIndex = -1;
  /**
   * One Toast reused by showToast, so a new mode message replaces the one on screen instead of
   * queueing behind it.
   */
  private Toast toast = null;
  /**
   * The trackInfo fields hold the text of the track info dialog; onPrepareDialog reads them, and
   * they are saved and restored with the instance state so the dialog can be refilled after
   * recreation.
   */
  String trackInfoDescription;
  String trackInfoShoutcast;
  String trackInfoYear;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoTitle;
  /**
   * Last stream URL whose status page was unreachable or not a status page; further info requests
   * for that URL skip the network fetch. It is volatile so a write from another thread is seen by
   * the next read.
   */
  volatile String lastBadStreamUrl;
  /**
   * True while the track info dialog should be on screen; both of its close paths clear it, and
   * its saved value tells onCreate to load the playlist with no age limit.
   */
  boolean showingTrackInfo;
  private View trackInfoView;

  // service connections
  private ServiceConnection serviceConnection = new ServiceConnection()
  {
    // Runs when the playback service binds. It refreshes the controls, then reconciles playlists:
    // a service playlist that isSameAs ours replaces our instance so both sides share one object;
    // an empty or missing service playlist is replaced by ours; a different service playlist is
    // left alone. Pending auto-play then starts, and cache sync begins if the cache service is
    // bound too.
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
      // The binder only holds a reference, and get() can return null; the checks below skip all
      // playlist work in that case.
      audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
      serviceBound = true;

      refreshPlaybackUi();

      // A service already paused on this playlist resumes the blinking time display that marks the
      // paused state.
      if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused)
      {
        startTimeBlink();
      }

      if (playlist != null && audioService != null)
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0)
        {
          if (playlist.isSameAs(servicePlaylist))
          {
            // same playlist: use the service's instance
            playlist = servicePlaylist;
            // Retry count and auto-play are reset whenever the activity attaches its playlist to
            // the service, so an earlier run's retry state does not carry over.
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          // service has no playlist yet, give it ours
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;
          audioService.setAutoPlay(false);
        }

        // An explicit track index takes precedence over the fresh-launch default of track 0; both
        // flags are cleared so auto-play happens only once. Without a playlist yet,
        // refreshPlaylistAdapter does this later.
        if (autoPlayTrackIndex >= 0)
        {
          playTrackAt(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
          playTrackAt(0);
          autoPlayPending = false;
        }
      }

      updateModeIndicators();
      // Whichever of the two connections arrives second actually starts the sync, because
      // startCacheSync needs both bound flags.
      startCacheSync();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className)
    {
      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
      // Same binder pattern as the playback service; the reference is dereferenced below without a
      // null check.
      audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
      cacheServiceBound = true;

      // switch the service to the shared audio cache file
      // The cache service is moved to the one shared cache file. If another file is loaded, it is
      // written back with saveCache before being unloaded, so its entries carry over.
      String sharedCacheFilename = "audio_cache.dat";
      if (sharedCacheFilename.length() > 0)
      {
        if (audioCacheService.cacheMap != null)
        {
          if (!sharedCacheFilename.equals(audioCacheService.currentFile))
          {
            if (audioCacheService.currentFile == null || audioCacheService.currentFile.length() <= 0)
            {
              audioCacheService.switchCache(sharedCacheFilename, true);
            }
            else
            {
              audioCacheService.saveCache(audioCacheService.currentFile);
              audioCacheService.switchCache(sharedCacheFilename, false);
            }
          }
        }
        else
        {
          // With no cache map loaded there is nothing to save, so the service switches straight to
          // the shared file.
          audioCacheService.switchCache(sharedCacheFilename, false);
        }
      }

      // merge older activity-specific audio cache file into the shared one
      // A per-activity cache file is merged only when it exists and isn't the file the service
      // currently uses. MERGE_AND_DELETE removes it afterwards, so the merge runs once per file.
      if (CACHE_FILENAME.length() > 0 && !AudioCacheService.isNotFound(audioCacheService, CACHE_FILENAME)
          && !CACHE_FILENAME.equals(audioCacheService.currentFile))
      {
        // Merging runs in the AudioCacheLoader service, started from the cache service's own
        // context, so it does not tie up this activity.
        Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
        intent.putExtra("com.lormelia.takutDJ.extra.FILENAME", CACHE_FILENAME);
        intent.putExtra("com.lormelia.takutDJ.extra.MERGE_AND_DELETE", true);
        audioCacheService.startService(intent);
      }
      // Covers the case where the playback service connected first and its own startCacheSync call
      // found cacheServiceBound still false.
      startCacheSync();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className)
    {
      cacheServiceBound = false;
      // Any queued permission request object is dropped along with the connection.
      pendingRequest = null;
    }
  };

  // brings the cached state of the items up to date once both services are connected
  private void startCacheSync()
  {
    // cacheSyncTask is only nulled in onStop, so the sync runs at most once between an onStart and
    // the following onStop, however often the services reconnect.
    if (serviceBound && cacheServiceBound && cacheSyncTask == null)
    {
      cacheSyncTask = new CacheSyncTask();
      // The task reads everything through this field, so it must be set before execute starts the
      // background work.
      cacheSyncTask.activity = this;
      cacheSyncTask.execute();
    }
  }

  // toggles the current time view while paused
  private BlinkController timeBlinker = new BlinkController(new Runnable()
  {
    // The runnable only flips visibility; posting and repeating it is up to BlinkController's
    // handler and interval, started by startTimeBlink and removed by stopTimeBlink.
    @Override
    public final void run()
    {
      if (currentTimeView != null)
      {
        currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
        timeBlinkVisible = !timeBlinkVisible;
      }
    }
  });

  /**
   * Refreshes the seek bar and elapsed time from the service, then reposts itself one second later
   * only while the service reports playing, so the loop ends by itself on pause or stop;
   * refreshPlaybackUi restarts it.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int position = audioService.getCurrentPosition();
          // -1 means the service has no position. The bar is given -1 anyway (ProgressBar clamps
          // it to its minimum) and the text shows 0:00.
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }

          if (audioService.isPlaying())
          {
            // update progress bar every second:
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // set variables
    broadcastManager = LocalBroadcastManager.getInstance(this);

    // Setup runs in order: inflate controls, attach click handlers, set up the list, find
    // activityIndex, restore saved state, read intent extras, then get the playlist, ads and theme
    // colors.
    setToolbarTitle(R.string.Audio426939_activity_title);

    // inflate view stubs
    ViewStub musicControlsStub = findViewById(R.id.music_controls);
    if (musicControlsStub != null)
    {
      musicControlsStub.setLayoutResource(R.layout.music_controls);
      // The inflated root keeps the id from its own layout. onToolbarSwatchReady looks it up
      // again by R.id.music_controls.
      musicControlsStub.setInflatedId(View.NO_ID);
      View musicControlsView = musicControlsStub.inflate();
      // If inflation yields nothing, the stub is hidden so it takes no space.
      if (musicControlsView == null)
      {
        musicControlsStub.setVisibility(View.GONE);
      }
    }

    // button event handlers
    if (playButton == null)
    {
      // Buttons are looked up only when not already cached, and each handler is attached only when
      // the view exists in this layout.
      playButton = findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null)
    {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }
    ImageButton button = findViewById(R.id.prev);
    if (button != null)
    {
      button.setOnClickListener(this);
    }
    button = findViewById(R.id.next);
    if (button != null)
    {
      button.setOnClickListener(this);
    }

    button = findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
      button.setOnClickListener(this);
    }
    button = findViewById(R.id.indicator_repeat);
    if (button != null)
    {
      button.setOnClickListener(this);
    }

    // playlist view setup
    recyclerView = findViewById(R.id.recycler);
    // The list's size does not depend on its content, so item changes do not trigger a full
    // relayout of the RecyclerView.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // find this activity's index in the activity class list
    if (activityIndex == -1)
    {
      // Each array entry is a class name relative to the package. For example an entry
      // "Audio426939" matches when getClass().getName() is "com.lormelia.takutDJ.Audio426939";
      // with no match, activityIndex stays -1.
      String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
      String myClassName = getClass().getName();
      String myClassPrefix = getPackageName() + ".";
      int index = 0;
      for (String activityClassName : activityClasses)
      {
        if (myClassName.equals(myClassPrefix + activityClassName))
        {
          activityIndex = index;
          break;
        }
        else
        {
          index++;
        }
      }
    }

    boolean readyForTrackInfo = false;

    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      readyForTrackInfo = showingTrackInfo;

      // Restored under the same key onSaveInstanceState writes, so a known-bad stream URL is
      // remembered across recreation.
      lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");

      // A pending item means the progress dialog was open; readyForTrackInfo then stops the
      // playlist reload from using a maximum age.
      pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackItem != null)
      {
        readyForTrackInfo = true;
      }

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      // restore status text if it was updated before activity stopped/started:
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
      {
        setTrackTitleText(statusText);
      }

      startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Process intent extras into member variables:
    boolean startedFromNotification = false;
    // "AutoPlayTrack" gives a track index to start; -1 when absent. "fromNotification" marks a
    // launch from the playback notification.
    Intent intent = getIntent();
    if (intent != null)
    {
      autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      startedFromNotification = intent.getBooleanExtra("fromNotification", false);
    }

    // Auto-play applies only to a fresh launch. A configuration change (saved state present) or a
    // launch from the notification never restarts playback, whatever track the intent names.
    autoPlayPending = savedInstanceState == null && !startedFromNotification;
    // Clearing the index here keeps refreshPlaylistAdapter and the service connection from
    // starting playback on a recreated activity.
    if (!autoPlayPending)
    {
      autoPlayTrackIndex = -1;
    }

    // Set up the playlist:
    if (!Audio426939_PlaylistManager.isLoadingOrExpanding(this))
    {
      // If the manager is already loading or expanding, nothing is requested again; the
      // PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast delivers the result instead.
      playlistExpandable = Playlist.isExpandable(this);
      if (playlistExpandable)
      {
        // For example, a fresh start asks for a file no older than DateUtils.DAY_IN_MILLIS
        // (86,400,000 ms); when track info is showing or being fetched, 0 is passed instead.
        needRefreshAction = true;  // during startup, playlist is empty so show Refresh button

        // reload a playlist older than a day, unless restoring track info
        loadPlaylistWithMaxAge(!showingTrackInfo && !readyForTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
      }
      else
      {
        // load playlist from resources
        Playlist.Builder builder = new Playlist.Builder(this);
        // Resource playlists are built synchronously from four parallel string arrays, so the
        // adapter can be filled immediately without a manager round trip.
        builder.path = "Audio426939/playlist_856202_591227_426939";
        builder.origin = Playlist.Builder.Origin.RESOURCES;
        Resources resources = getResources();
        builder.setTracks(resources.getStringArray(R.array.Audio426939_track_files), resources.getStringArray(R.array.Audio426939_track_titles), resources.getStringArray(R.array.Audio426939_track_descriptions), resources.getStringArray(R.array.Audio426939_track_types));
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        // Modes come from saved settings, not from the arrays, so the user's shuffle and repeat
        // choices apply to the rebuilt playlist.
        builder.shuffleMode = getShuffleModeSetting();
        builder.repeatMode = getRepeatModeSetting();
        builder.ownerClassName = getClass().getName();
        playlist = builder.build();

        refreshPlaylistAdapter();
      }
    }
    else
    {
      // A restored playlistExpandable is kept; only a fresh launch computes it and decides whether
      // the refresh item is needed.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this);
        needRefreshAction = playlistExpandable;
      }
      if (Audio426939_PlaylistManager.isExpanding(this))
      {
        // While the manager is expanding, the refresh spinner is requested; without a menu yet it
        // is deferred through startProgressWhenActionReady.
        showRefreshProgress();
      }
    }

    // Makes the hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Ad integration:
    LinearLayout adsLayout = findViewById(R.id.contentAdLayout);
    // The content ad goes into the contentAdLayout container; onDelayedAdLoad repeats this call
    // later.
    AdHelper.loadContentAd(this, adsLayout);

    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
    {
      displayRotation = display.getRotation();
    }

    // -1 tells applyThemeColors to take the active color from the toolbar theme rather than from a
    // palette swatch.
    applyThemeColors(-1);
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * Builds the two managed dialogs: 2 shows track details, 3 is an indeterminate progress dialog
   * while they are fetched. removeDialog discards an instance so the next showDialog builds it
   * again.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
    case 2: // track info
    {
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      // trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can read its
      // scroll position.
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.track_info_dialog_title);
      return builder.setView(trackInfoView)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dlg, int which)
          {
            // Both the OK button and cancelling clear the flag, so a later recreation does not
            // show the dialog again.
            showingTrackInfo = false;
          }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            showingTrackInfo = false;
          }
        })
        .create();
    }

    // Showing this dialog triggers the actual fetch, because onPrepareDialog for id 3 starts the
    // metadata task.
    case 3:  // get track info in progress
    {
      ProgressDialog msgDialog = new ProgressDialog(this);
      msgDialog.setMessage(getString(R.string.getting_track_info));
      msgDialog.setIndeterminate(true);
      msgDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          // cancel the metadata task when dialog is cancelled
          if (trackInfoTask != null)
          {
            // The task is cancelled and forgotten together with its item, so a late result is not
            // tied to a dialog the user dismissed.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            pendingTrackItem = null;
            removeDialog(3);
          }
        }
      });
      return msgDialog;
    }

    default:
      return super.onCreateDialog(id);
    }
  }

  /**
   * Runs on each showDialog. For id 2 it fills the dialog from the trackInfo fields; for id 3 it
   * starts fetching details for pendingTrackItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    if (id == 2) // track info
    {
      // Each optional section (artist, album, year, stream status, description) shows its heading,
      // divider line and text only when the value is non-empty and hides all three with GONE
      // otherwise.
      if (showingTrackInfo && trackInfoView != null)
      {
        TextView textView = trackInfoView.findViewById(R.id.title_text);
        if (textView != null)
        {
          // An empty or null title shows the track_has_no_title string instead of a blank line.
          textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        }

        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View headingLine = trackInfoView.findViewById(R.id.artist_line);
        textView = trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
          if (heading != null)
          {
            heading.setVisibility(View.VISIBLE);
          }
          if (headingLine != null)
          {
            headingLine.setVisibility(View.VISIBLE);
          }
          if (textView != null)
          {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (heading != null)
          {
            heading.setVisibility(View.GONE);
          }
          if (headingLine != null)
          {
            headingLine.setVisibility(View.GONE);
          }
          if (textView != null)
          {
            textView.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.album_heading);
        headingLine = trackInfoView.findViewById(R.id.album_line);
        textView = trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
          if (heading != null)
          {
            heading.setVisibility(View.VISIBLE);
          }
          if (headingLine != null)
          {
            headingLine.setVisibility(View.VISIBLE);
          }
          if (textView != null)
          {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (heading != null)
          {
            heading.setVisibility(View.GONE);
          }
          if (headingLine != null)
          {
            headingLine.setVisibility(View.GONE);
          }
          if (textView != null)
          {
            textView.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.year_heading);
        headingLine = trackInfoView.findViewById(R.id.year_line);
        textView = trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0)
        {
          if (heading != null)
          {
            heading.setVisibility(View.VISIBLE);
          }
          if (headingLine != null)
          {
            headingLine.setVisibility(View.VISIBLE);
          }
          if (textView != null)
          {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (heading != null)
          {
            heading.setVisibility(View.GONE);
          }
          if (headingLine != null)
          {
            headingLine.setVisibility(View.GONE);
          }
          if (textView != null)
          {
            textView.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        headingLine = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
          if (heading != null)
          {
            heading.setVisibility(View.VISIBLE);
          }
          if (headingLine != null)
          {
            headingLine.setVisibility(View.VISIBLE);
          }
          if (textView != null)
          {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (heading != null)
          {
            heading.setVisibility(View.GONE);
          }
          if (headingLine != null)
          {
            headingLine.setVisibility(View.GONE);
          }
          if (textView != null)
          {
            textView.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.description_heading);
        headingLine = trackInfoView.findViewById(R.id.description_line);
        textView = trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
          if (heading != null)
          {
            heading.setVisibility(View.VISIBLE);
          }
          if (headingLine != null)
          {
            headingLine.setVisibility(View.VISIBLE);
          }
          if (textView != null)
          {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            // Scrolling is posted so it runs after the dialog lays out the new text; before layout
            // there is nothing to scroll.
            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (heading != null)
          {
            heading.setVisibility(View.GONE);
          }
          if (headingLine != null)
          {
            headingLine.setVisibility(View.GONE);
          }
          if (textView != null)
          {
            textView.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == 3) // get track info in progress
    {
      // The item is copied to a final local because the listeners below capture it, while the
      // field itself is cleared when the result arrives.
      final AudioItem item = pendingTrackItem;
      if (item != null)
      {
        // For live streams, the stream metadata is fetched only when the URL differs from
        // lastBadStreamUrl. A matching or null URL shows the dialog at once with empty metadata.
        if (item.type.isLiveStream())
        {
          if (isNotLastBadStream(item.url))
          {
            // live stream: try to get shoutcast metadata
            pendingTrackItem = item;
            // The task result is routed through showTrackInfoDialogAsync, which moves the dialog
            // change onto the UI thread.
            MetadataListener listener = new MetadataListener()
            {
              @Override
              public void onMetadataRetrieved(MetadataInfo info)
              {
                showTrackInfoDialogAsync(item, info);
              }
            };
            // Passes the task's results for this item to the activity.
            ShoutcastMetadataTask shoutcastMetadataTask = new ShoutcastMetadataTask(new ShoutcastMetadataTask.Listener()
            {
              @Override
              public final void onTrackLoaded(MetadataInfo metadataInfo)
              {
                listener.onMetadataRetrieved(metadataInfo);
              }

              @Override
              public final void onFileStatus(String url, int status)
              {
                // only the unreachable and not-a-status-page responses are kept
                if ((status != ShoutcastMetadataTask.STATUS_NOT_STATUS_PAGE) && (status != ShoutcastMetadataTask.STATUS_UNREACHABLE))
                  return;
                // Other statuses leave the previous lastBadStreamUrl in place; it is not cleared.
                lastBadStreamUrl = url;
              }
            });
            // Stored so the progress dialog's cancel listener and onDestroy can cancel it.
            trackInfoTask = shoutcastMetadataTask;
            shoutcastMetadataTask.execute(item.url);
            return;
          }
          // Reached for a live stream with a null URL or the remembered bad URL.
          showTrackInfoDialogAsync(item, MetadataInfo.empty());
          return;
        }

        // Non-stream items use a TrackInfoListener that fills title and description from the item,
        // and artist, album and year from the loaded tags.
        pendingTrackItem = item;
        TrackInfoListener listener = new TrackInfoListener()
        {
          @Override
          public final void onInfoLoaded(TrackInfo trackInfo)
          {
            removeDialog(3);
            trackInfoTask = null;
            pendingTrackItem = null;
            trackInfoTitle = item.title;
            // A null result, which the asset failure path sends, gives empty artist, album and
            // year, so the dialog shows only title and description.
            if (trackInfo != null)
            {
              trackInfoArtist = trackInfo.artist;
              trackInfoAlbum = trackInfo.album;
              trackInfoYear = trackInfo.year;
            }
            else
            {
              trackInfoArtist = "";
              trackInfoAlbum = "";
              trackInfoYear = "";
            }
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(2);
          }

          @Override
          public final void onInfoFailed()
          {
            // Failure swaps the progress dialog for a toast on the UI thread; no details dialog is
            // shown.
            mainHandler.post(new Runnable()
            {
              @Override
              public final void run()
              {
                removeDialog(3);
                Toast.makeText(Audio426939.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
              }
            });
          }
        };

        // Assets are opened through the AssetManager and handed to the task as a file descriptor.
        if (item.isAsset())
        {
          // asset file: read metadata from the asset
          AssetMetadataTask assetMetadataTask = new AssetMetadataTask(listener);
          trackInfoTask = assetMetadataTask;
          try
          {
            String uri = item.url;
            String folderName = playlist.folder;
            // For example folder "tracks" and url "a.mp3" give "tracks/a.mp3"; a null or empty
            // folder leaves "a.mp3".
            String path = folderName != null && !"".equals(folderName) ? folderName + "/" + uri : uri;
            assetMetadataTask.execute(getAssets().openFd(path));
            return;
          }
          catch (IOException ex)
          {
            // If the asset cannot be opened, the task never starts; the listener is fed null
            // through the handler so the user still gets a dialog.
            ex.printStackTrace();
            trackInfoTask = null;
            pendingTrackItem = null;
            if (mainHandler != null)
            {
              mainHandler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  listener.onInfoLoaded(null);
                }
              });
            }
            return;
          }
        }

        // stream
        StreamMetadataTask streamMetadataTask = new StreamMetadataTask(listener);
        // Everything that is neither a live stream nor an asset is read from its URL by
        // StreamMetadataTask.
        trackInfoTask = streamMetadataTask;
        streamMetadataTask.execute(item.url);
        return;
      }

      // not getting track info anymore
      if (mainHandler != null)
      {
        // With no pending item, such as after the task finished, the progress dialog is removed in
        // a later message; it is kept while the instance is being retained.
        mainHandler.post(new Runnable()
        {
          @Override
          public void run()
          {
            if (!retainingInstance)
            {
              removeDialog(3);
            }
          }
        });
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    if (pendingTrackItem != null)
    {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastBadStreamUrl);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll offset is read from the live view only while the dialog is showing; otherwise the
    // previously saved value is not rewritten.
    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    // the refresh MenuItem isn't retained, so save the progress animation flag
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
    // Keeps the refresh item across recreation; onCreate restores it before the menu is rebuilt.
    outState.putBoolean("NeedRefreshAction", needRefreshAction);

    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  /**
   * Clears task and item on the calling thread at once, then posts the dialog swap to the UI
   * thread.
   */
  private void showTrackInfoDialogAsync(final AudioItem item, final MetadataInfo info)
  {
    trackInfoTask = null;
    pendingTrackItem = null;

    if (mainHandler != null)
    {
      mainHandler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // Order matters: the progress dialog goes first, the fields are set before showDialog(2)
          // so onPrepareDialog reads the new values, and the scroll reset sends the description to
          // the top.
          removeDialog(3);
          setTrackInfoFields(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);

          isNotLastBadStream(item.url);
        }
      });
    }
  }

  // fills the track info fields shown by the track info dialog
  private void setTrackInfoFields(AudioItem item, MetadataInfo info)
  {
    // Fills the dialog fields for a live stream from the stream status metadata; artist, album and
    // year are cleared because streams do not supply them.
    String shoutcastText;
    // Compared by reference with MetadataInfo.empty(), so the empty instance gives the plain title
    // and no status block.
    if (info != null && info != MetadataInfo.empty())
    {
      String lineSeparator = System.getProperty("line.separator");

      // For example item title "Radio One" and song "Tune" give "Radio One", a blank line, then
      // "Tune"; an empty song title leaves "Radio One".
      trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;

      // Five lines built from resource formats: online or offline (any non-zero streamStatus
      // counts as online), current and unique listeners, peak, maximum and bitrate.
      shoutcastText = new StringBuilder()
        .append(getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
        .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(lineSeparator)
        .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator)
        .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator)
        .append(getString(R.string.metadata_bitrate, info.bitrate))
        .toString();
    }
    else
    {
      trackInfoTitle = item.title;
      shoutcastText = "";
    }
    trackInfoShoutcast = shoutcastText;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Returns true only for a non-null URL that differs from lastBadStreamUrl. A null URL always
   * gives false.
   */
  private boolean isNotLastBadStream(String url)
  {
    if (url != null && !url.equals(lastBadStreamUrl))
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    // The player type is read fresh on every start, so a preference change takes effect when the
    // user returns.
    playerType = PodcastPreferences.getPlayerType(this);

    // serviceBindRequested and cacheServiceBindRequested stop a second bindService call in the gap
    // before onServiceConnected arrives. The flags are reset in onStop after unbinding.
    if (!serviceBound && !serviceBindRequested)
    {
      // The START action with player type 0 goes into the bind intent; BIND_AUTO_CREATE creates
      // the service if it is not running.
      serviceBindRequested = true;
      Intent intent = new Intent("com.lormelia.takutDJ.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.lormelia.takutDJ.extra.PLAYER_TYPE", 0);
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheServiceBound && !cacheServiceBindRequested)
    {
      cacheServiceBindRequested = true;
      bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is created and registered only when null; onStop unregisters and nulls it, so
    // a start/stop cycle registers each once.
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.lormelia.takutDJ.broadcast.STATE_CHANGED");
      filter.addAction("com.lormelia.takutDJ.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.lormelia.takutDJ.broadcast.POSITION_CHANGED");
      filter.addAction("com.lormelia.takutDJ.broadcast.TRACK_CHANGED");
      filter.addAction("com.lormelia.takutDJ.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      broadcastManager.registerReceiver(audioServiceReceiver, filter);
    }
    if (ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.lormelia.takutDJ.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.lormelia.takutDJ.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      broadcastManager.registerReceiver(ringtoneReceiver, filter);
    }
    if (playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.lormelia.takutDJ.Audio426939.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.lormelia.takutDJ.Audio426939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.lormelia.takutDJ.Audio426939.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.lormelia.takutDJ.Audio426939.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.lormelia.takutDJ.Audio426939.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      broadcastManager.registerReceiver(playlistReceiver, filter);
    }

    // Controls are refreshed now in case the service is already bound; onServiceConnected
    // refreshes again when it connects.
    refreshPlaybackUi();
  }

  /**
   * The seek bar is looked up again because onStop drops it. With the service on this playlist,
   * the bar, times, title and buttons follow the service; otherwise everything resets to "no
   * track" and the list is redrawn.
   */
  private void refreshPlaybackUi()
  {
    seekBar = findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      // update progress bar if playing
      if (audioService != null && isPlayingCurrentPlaylist())
      {
        seekBar.setEnabled(true);

        if (audioService.isPrepared())
        {
          seekBar.setMax(audioService.getDuration());
          // The title comes from the service only when no title view is cached, no status is known
          // or the status is still the no_track text, so an error or status message is not
          // overwritten.
          if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
          {
            String trackTitle = audioService.getNowPlayingText();
            setTrackTitleText(trackTitle);
          }

          int curPosition = audioService.getCurrentPosition();
          String text;
          if (curPosition != -1)
          {
            seekBar.setProgress(curPosition);
            text = TimeFormatter.format(curPosition);
          }
          else
          {
            seekBar.setProgress(0);
            text = "0:00";
          }
          setCurrentTimeText(text);

          int totalTime = audioService.getDuration();
          // Example: a duration of 185000 ms is shown through TimeFormatter; -1 from the service
          // shows 0:00.
          text = totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00";
          setTotalTimeText(text);

          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }

        // Dragging seeks only while the service is on this playlist, but the elapsed time text
        // follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            if (fromUser && audioService != null)
            {
              if (isPlayingCurrentPlaylist())
              {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar)
          {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar bar)
          {
          }
        });

        // update play/pause button(s)
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else
      {
        // Not playing this playlist: the bar is disabled so dragging it cannot seek another
        // playlist's track.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitleText(getString(R.string.no_track));

        stopTimeBlink();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  protected void onPause()
  {
    super.onPause();

    // Scroll position and player state are saved on every pause so refreshPlaylistAdapter can
    // restore the list position later.
    savePlaylistPosition();

    retainingInstance = false;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // After a restart, an expanded playlist is rebuilt from resources. A saved one is reloaded if
    // it is older than a day.
    if (playlistExpandable)
    {
      // A restart with an expandable playlist resets the ad helper and then looks at the manager's
      // last recorded status to decide how to refresh.
      AdHelper.reset();
      PlaylistStatus status = Audio426939_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylistFromResources();
        return;
      }
      if (status == PlaylistStatus.SAVED)
      {
        loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onStop()
  {
    super.onStop();

    // An expandable playlist is handed to the manager for saving unless it is saving or expanding
    // already.
    if (playlistExpandable && !Audio426939_PlaylistManager.isSavingOrExpanding(this))
    {
      savePlaylistToFile();
    }

    // Cancelling and nulling the sync task lets startCacheSync run a fresh one after the next
    // bind.
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // The bind flags are reset, so the next onStart binds again. A bind still waiting for its
    // connection is released too.
    if (serviceBound || serviceBindRequested)
    {
      // Unbinding also covers a requested bind that never connected, so the connection is not
      // leaked.
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    if (cacheServiceBound || cacheServiceBindRequested)
    {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
      cacheServiceBindRequested = false;
    }

    if (audioServiceReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Views are forgotten so the next refreshPlaybackUi and setTrackTitleText look them up again;
    // hiding the spinner also clears the deferred spinner flag.
    titleView = null;
    seekBar = null;
    hideRefreshProgress();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (showShareAction)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    // refreshMenuItem is kept only when the item stays in the menu, so showRefreshProgress and
    // hideRefreshProgress act on a live item.
    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenActionReady)
      {
        showRefreshProgress();
      }
    }
    else
    {
      refreshMenuItem = null; // ensure method doesn't try to animate it
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Without a menu item, the request is remembered in startProgressWhenActionReady and carried out
   * by onCreateOptionsMenu once the item exists.
   */
  private void showRefreshProgress()
  {
    // Shows an indeterminate ProgressBar in place of the refresh icon.
    if (refreshMenuItem != null)
    {
      refreshMenuItem.setActionView(new ProgressBar(this));
      startProgressWhenActionReady = false;
    }
    else
    {
      // until the menu item is created, flag that the progress animation should be started
      // as soon as it's created.
      startProgressWhenActionReady = true;
    }
  }

  /**
   * Restores the refresh icon if the item exists and clears the deferred request either way.
   */
  private void hideRefreshProgress()
  {
    if (refreshMenuItem != null)
    {
      refreshMenuItem.setActionView(null);
    }

    // reset saved flag
    startProgressWhenActionReady = false;
  }

  /**
   * Check marks follow the saved settings rather than the playlist, so they match what the
   * indicators show.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem item;
    SubMenu submenu;

    // update shuffle mode menu option
    item = menu.findItem(R.id.shuffle_mode);
    if (item != null)
    {
      submenu = item.getSubMenu();
      if (submenu != null)
      {
        Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
        // Any shuffle mode other than SEQUENTIAL checks the shuffle-on entry.
        item = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (item != null)
        {
          item.setChecked(true);
        }
      }
    }

    // update repeat mode menu option
    item = menu.findItem(R.id.repeat_mode);
    if (item != null)
    {
      submenu = item.getSubMenu();
      if (submenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatModeSetting();
        // Unknown repeat modes fall back to checking the off entry.
        int menuItemId = R.id.repeat_mode_off;
        switch (repeatMode)
        {
        case ONE_TRACK:
          menuItemId = R.id.repeat_mode_single;
          break;

        case ALL_TRACKS:
          menuItemId = R.id.repeat_mode_all;
          break;

        default:
          break;
        }

        item = submenu.findItem(menuItemId);
        if (item != null)
        {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;

    switch (item.getItemId())
    {
    // Always answered with the no_current_track toast.
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;

    case R.id.refresh:
      // The scroll position is saved first, because the expanded playlist arrives later by
      // broadcast and refreshPlaylistAdapter restores the position then.
      savePlaylistPosition();
      expandPlaylistFromResources();
      analyticsEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;

    case R.id.repeat_mode_all:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      break;

    case R.id.repeat_mode_off:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
      break;

    case R.id.repeat_mode_single:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      break;

    case R.id.share:
    {
      // Share text precedence: with a prepared service, its now-playing text plus a shareable URL;
      // otherwise the playlist's current item through buildListeningText; if both yield nothing,
      // listening_to with the app title.
      String nowPlayingDescription = "";

      if (audioService != null && audioService.isPrepared())
      {
        String trackTitle = audioService.getNowPlayingText();
        if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
        {
          nowPlayingDescription = getString(R.string.listening_to, trackTitle);
        }

        AudioItem nowPlayingItem = audioService.getCurrentItem();
        if (nowPlayingItem != null && nowPlayingItem.hasShareableUrl())
        {
          if (nowPlayingDescription.length() > 0)
          {
            nowPlayingDescription += " ";
          }
          nowPlayingDescription += nowPlayingItem.url;
        }
      }
      else if (playlist != null && playlist.getCurrentIndex() != -1)
      {
        nowPlayingDescription = buildListeningText(playlist.getCurrentItem());
      }

      String textToShare = nowPlayingDescription.length() == 0
        ? getString(R.string.listening_to, AppNames.getTitle(this, activityIndex)) : nowPlayingDescription;

      Intent sendIntent = new Intent(Intent.ACTION_SEND);
      sendIntent.setType("text/plain");
      sendIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
      startActivity(sendIntent);
      handled = true;
      break;
    }

    // Menu shuffle choices change the mode without a toast.
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;

    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;

    // Stop is sent as an intent with the service's stop action, not as a direct call.
    case R.id.stop:
      if (audioService != null)
      {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
      handled = true;
      break;

    default:
      break;
    }

    if (handled)
    {
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  /**
   * Builds "title (artist, album, year)" with only the parts present, adds a shareable URL, and
   * wraps the result in listening_to. For example "Song", artist "Ann", no album, year "1999"
   * gives "Song (Ann, 1999)"; a missing title falls back to the URL alone.
   */
  private String buildListeningText(AudioItem nowPlayingItem)
  {
    String nowPlayingDescription = "";
    if (nowPlayingItem != null)
    {
      String name = nowPlayingItem.title;
      if (name != null && name.length() > 0)
      {
        String artist = nowPlayingItem.artist;
        String album = nowPlayingItem.album;
        String year = nowPlayingItem.year;

        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear)
        {
          // The parentheses appear only when at least one of artist, album or year is non-empty.
          nowPlayingDescription = name + " (";
          if (hasArtist)
          {
            nowPlayingDescription += artist;
            if (hasAlbum)
            {
              nowPlayingDescription += ", " + album;
            }
            if (hasYear)
            {
              nowPlayingDescription += ", " + year;
            }
          }
          else
          {
            if (hasAlbum)
            {
              nowPlayingDescription += album;
              if (hasYear)
              {
                nowPlayingDescription += ", " + year;
              }
            }
            else
            {
              if (hasYear)
              {
                nowPlayingDescription += year;
              }
            }
          }
          nowPlayingDescription += ")";
        }
        else
        {
          nowPlayingDescription = name;
        }

        // The URL is appended after a space only for items that report a shareable URL.
        if (nowPlayingItem.hasShareableUrl())
        {
          if (nowPlayingDescription.length() > 0)
          {
            nowPlayingDescription += " ";
          }

          String url = nowPlayingItem.url;
          nowPlayingDescription += url;
        }
      }
      else
      {
        // name is empty - try to show URL:
        String url = nowPlayingItem.url;
        if (url != null && url.length() > 0)
        {
          nowPlayingDescription = nowPlayingItem.url;
        }
      }
    }

    return getString(R.string.listening_to, nowPlayingDescription);
  }

  private void savePlaylistToFile()
  {
    // give playlist to the manager so it can save it:
    Intent intent = new Intent("com.lormelia.takutDJ.Audio426939.PlaylistManager.action.SAVE", null, this, Audio426939_PlaylistManager.class);
    // The playlist itself goes through the manager's static slot, set before the service starts so
    // the manager finds it when handling SAVE.
    intent.putExtra("com.lormelia.takutDJ.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    Audio426939_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  @Override
  protected void onDestroy()
  {
    // A running metadata task is cancelled so its callback does not post dialog changes for a
    // finished activity.
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;

    // Dropping the service reference keeps queued callbacks from calling into the service after
    // destruction.
    audioService = null;

    super.onDestroy();
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
  }

  /**
   * Request codes 1, 2 and 3 match the ringtone, notification and alarm menu groups;
   * pendingRequestArg carries the playlist index through the permission prompt.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
  {
    switch (requestCode)
    {
    // A denial or an empty result array just falls through to clearing the pending fields.
    case 1:
      // If request is cancelled, the result arrays are empty.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
      {
        setRingtoneOfType(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
      }
      break;

    case 2:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
      {
        setRingtoneOfType(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;

    case 3:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
      {
        setRingtoneOfType(pendingRequestArg, RingtoneManager.TYPE_ALARM);
      }
      break;

    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }

    // clear pending flags - so they don't get run more than once
    pendingRequestCode = -1;
    pendingRequestArg = -1;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // 50 is the request code requestWriteSettingsAndSet uses for the system write-settings screen.
    if (requestCode == 50)
    {
      // returned from the write settings screen
      if (canWriteSettings())
      {
        if (pendingRequestCode != -1 && pendingRequestArg != -1)
        {
          // With settings access granted, the saved request moves on to the storage permission
          // step.
          setRingtoneWithPermission(pendingRequestCode, pendingRequestArg);
        }
      }
      else
      {
        // don't try setting ringtone anymore
        pendingRequestCode = -1;
        pendingRequestArg = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onToolbarSwatchReady(int rgb, int swatchColor)
  {
    // -1 means no toolbar color; the controls keep their background and only the icon colors are
    // updated.
    if (rgb != -1)
    {
      toolbarColor = rgb;

      LinearLayout musicControlsView = findViewById(R.id.music_controls);
      if (musicControlsView != null)
      {
        musicControlsView.setBackgroundColor(toolbarColor);
      }
    }

    applyThemeColors(swatchColor);
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio426939_activity_title);
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Asks the shared checker, with the "material" key, whether a parent screen can be reached.
   */
  @Override
  protected boolean isParentReachable()
  {
    return reachability.isReachable(this, "material");
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  /**
   * True only when the service holds a playlist that isSameAs ours; service broadcasts and
   * controls are ignored otherwise.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Only the file name part is used. For example "/old/dir/song.mp3" is looked up as song.mp3
   * inside the cache map's current directory.
   */
  private boolean isCachedFileAvailable(String filename)
  {
    return audioCacheService != null && filename != null && filename.length() > 0 && new File(audioCacheService.cacheMap.getDirectory(), new File(filename).getName()).exists();
  }

  /**
   * Pause shows and play hides only when the service plays this playlist; a service playing
   * another playlist leaves the play button showing here.
   */
  private void updatePlayPauseButtons(boolean isPlaying)
  {
    boolean isPlayingCurrent = isPlaying && isPlayingCurrentPlaylist();

    // update play button
    if (playButton == null)
    {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null)
    {
      if (isPlayingCurrent)
      {
        playButton.setVisibility(View.GONE);
      }
      else
      {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    // update pause button
    if (pauseButton == null)
    {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      if (isPlayingCurrent)
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Only ONE_TRACK uses the repeat-one icon. OFF is tinted with the inactive color, and ONE_TRACK
   * and ALL_TRACKS end with the active color applied by the final setColorFilter.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView imageView = findViewById(R.id.indicator_repeat);
    if (imageView != null)
    {
      int color = activeColor;
      switch (repeatMode)
      {
      case OFF:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = inactiveColor;
        break;

      case ONE_TRACK:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = activeColor;
        break;

      case ALL_TRACKS:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
        imageView.setColorFilter(primaryColor);
        color = activeColor;
        break;

      default:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * SHUFFLE keeps the current icon and only changes its tint; SEQUENTIAL resets the icon and tints
   * it inactive.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton imageButton = findViewById(R.id.indicator_shuffle);
    if (imageButton != null)
    {
      int color = activeColor;
      switch (shuffleMode)
      {
      case SEQUENTIAL:
        imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = inactiveColor;
        break;

      case SHUFFLE:
        color = activeColor;
        break;

      default:
        imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  private void updateModeIndicators()
  {
    updateShuffleIndicator(getShuffleModeSetting());
    updateRepeatIndicator(getRepeatModeSetting());
  }

  /**
   * Picks the active color from a palette swatch, or from the toolbar theme when given -1, derives
   * the inactive color from it, and tints every music control: play, pause, prev, next and the
   * texts take the active color, the two indicators the inactive one.
   */
  private void applyThemeColors(int themeColor)
  {
    if (themeColor == -1)
    {
      int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0)
      {
        activeColor = ThemeUtils.getActiveColor(ThemeUtils.loadTheme(this, toolbarThemeId));
      }
    }
    else
    {
      activeColor = themeColor;
    }

    // If the toolbar theme cannot be resolved, the inactive color equals the active one.
    inactiveColor = activeColor;
    int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarThemeId != 0)
    {
      inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.loadTheme(this, toolbarThemeId), activeColor);
    }

    // set color for music control play & pause icons
    ImageView imageView = findViewById(R.id.play);
    if (imageView != null)
    {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = findViewById(R.id.pause);
    if (imageView != null)
    {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    // set color for title
    TextView textView = findViewById(R.id.track_title);
    if (textView != null)
    {
      textView.setTextColor(activeColor);
    }

    // set color for current time
    textView = findViewById(R.id.time_current);
    if (textView != null)
    {
      textView.setTextColor(activeColor);
    }

    // set color for prev/next buttons
    imageView = findViewById(R.id.prev);
    if (imageView != null)
    {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = findViewById(R.id.next);
    if (imageView != null)
    {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    // set color for indicator icons
    imageView = findViewById(R.id.indicator_shuffle);
    if (imageView != null)
    {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = findViewById(R.id.indicator_repeat);
    if (imageView != null)
    {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    // set color for total time
    textView = findViewById(R.id.time_total);
    if (textView != null)
    {
      textView.setTextColor(activeColor);
    }
  }

  /**
   * Returns the localized name for the three RingtoneManager types; any other type throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int soundType)
  {
    int id;
    switch (soundType)
    {
    case RingtoneManager.TYPE_ALARM:
      id = R.string.alarm_sound;
      break;

    case RingtoneManager.TYPE_RINGTONE:
      id = R.string.ringtone;
      break;

    case RingtoneManager.TYPE_NOTIFICATION:
      id = R.string.notification_sound;
      break;

    default:
      throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return getString(id);
  }

  private void savePlaylistPosition()
  {
    // save current scroll state and player state
    int visiblePosition;
    if (layoutManager != null)
    {
      // With no fully visible row, NO_POSITION is stored as 0, the top of the list.
      visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (visiblePosition == RecyclerView.NO_POSITION)
      {
        visiblePosition = 0;
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", visiblePosition);

          if (playlist != null)
          {
            editor.putString("playerState", playlist.state.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          // commit writes synchronously, so the values are on disk before the activity can be
          // stopped.
          editor.commit();
        }
      }
    }
  }

  /**
   * Starts SetRingtoneService for one playlist item after checks made in order: external storage
   * mounted, playlist present, index valid, not a live stream, and for the ringtone type a device
   * with a phone radio. Each failed check shows its own toast.
   */
  private void setRingtoneOfType(int index, int soundType)
  {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        AudioItem item = null;
        if (playlist.isValidIndex(index))
        {
          item = playlist.getItem(index);
        }
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          }
          else if (!isCellularPhone() && soundType == RingtoneManager.TYPE_RINGTONE)
          {
            // no ringtone on devices without phone
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else
          {
            // The service gets the item, the playlist folder for resolving relative files, and the
            // RingtoneManager type.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.lormelia.takutDJ.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.lormelia.takutDJ.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.lormelia.takutDJ.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(intent);
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Reports a phone radio unless the TelephonyManager returns PHONE_TYPE_NONE; without a
   * TelephonyManager it answers true.
   */
  private boolean isCellularPhone()
  {
    boolean result = true;
    TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    if (tm != null)
    {
      int telephonyType = tm.getPhoneType();
      if (telephonyType == TelephonyManager.PHONE_TYPE_NONE)
      {
        result = false;
      }
    }
    return result;
  }

  /**
   * Applies a shuffle mode to both our playlist and the service's, updates the indicator, saves
   * the setting as PLAYLIST_MODE and shows an optional toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
      {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (audioService != null)
    {
      servicePlaylist = audioService.getPlaylist();
    }
    else
    {
      servicePlaylist = null;
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
      {
        // when shuffling the service playlist, make sure the shuffle order is the same
        boolean isResolved = false;
        if (playlist != null && playlist.shuffleOrder != null)
        {
          // The order is copied when the service playlist has no items or both have the same
          // length. For example 10 and 10 items share one order; 10 and 12 make the service
          // shuffle on its own.
          if (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || playlist.shuffleOrder.size() == servicePlaylist.items.size())
          {
            servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
            isResolved = true;
          }
        }

        if (!isResolved)
        {
          servicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIndicator(shuffleMode);

    // getShuffleModeSetting reads this value back, so it drives indicators, menus and new
    // playlists.
    SharedPreferences prefs = getSettingsPreferences();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (toast != null && toast.length() > 0)
    {
      showToast(toast);
    }
  }

  /**
   * Records the request, then gets WRITE_EXTERNAL_STORAGE before setting the sound. If permission
   * is already granted it runs immediately; otherwise the result arrives in
   * onRequestPermissionsResult.
   */
  private void setRingtoneWithPermission(int requestCode, int index)
  {
    // save request for later:
    pendingRequestCode = requestCode;
    pendingRequestArg = index;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        // Show an explanation to the user, then request the permission if they agree
        String message = getString(R.string.file_save_permission_request);
        showPermissionRationale(message, new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int option)
          {
            switch (option)
            {
            case Dialog.BUTTON_POSITIVE:
              // The permission request reuses pendingRequestCode, so the result handler maps it
              // back to the same sound type.
              ActivityCompat.requestPermissions(Audio426939.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                pendingRequestCode);
              break;

            default:
              // clear pending flags - so they don't get run after closing the dialog
              pendingRequestCode = -1;
              pendingRequestArg = -1;
              break;
            }
          }},
          new DialogInterface.OnCancelListener()
          {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
              // clear pending flags - so they don't get run after closing the dialog
              pendingRequestCode = -1;
              pendingRequestArg = -1;
            }
          });
      }
      else
      {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    }
    else
    {
      // permission has already been granted
      switch (requestCode)
      {
      // Request codes 1, 2 and 3 map to ringtone, notification and alarm; other codes do nothing.
      case 1:
        setRingtoneOfType(index, RingtoneManager.TYPE_RINGTONE);
        break;

      case 2:
        setRingtoneOfType(index, RingtoneManager.TYPE_NOTIFICATION);
        break;

      case 3:
        setRingtoneOfType(index, RingtoneManager.TYPE_ALARM);
        break;

      default:
        break;
      }

      // clear pending flags - so they aren't run more than once
      pendingRequestCode = -1;
      pendingRequestArg = -1;
    }
  }

  /**
   * OK and Cancel share one click listener, which tells them apart by the button constant; the
   * cancel listener handles back and outside taps.
   */
  private void showPermissionRationale(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener);
    builder.setNegativeButton(android.R.string.cancel, onClickListener);
    builder.setOnCancelListener(onCancelListener).create().show();
  }

  /**
   * Before Android 6.0 system settings need no runtime grant, so true is returned.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * Sets the repeat mode on the service and our playlist, updates the indicator, saves it as
   * REPEAT_MODE and shows an optional toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null)
    {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIndicator(repeatMode);

    SharedPreferences prefs = getSettingsPreferences();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (toast != null && toast.length() > 0)
    {
      showToast(toast);
    }
  }

  /**
   * Reads the saved mode, with SEQUENTIAL as the default name; Enum.valueOf throws
   * IllegalArgumentException for an unknown stored name.
   */
  private Playlist.ShuffleMode getShuffleModeSetting()
  {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getSettingsPreferences();
    if (prefs != null)
    {
      shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    // The playlist, the service and SEQUENTIAL are consulted only when no preferences object was
    // returned.
    if (shuffleMode == null)
    {
      if (playlist != null)
      {
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null)
      {
        shuffleMode = audioService.getShuffleMode();
      }
      else
      {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  private Playlist.RepeatMode getRepeatModeSetting()
  {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getSettingsPreferences();
    if (prefs != null)
    {
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    if (repeatMode == null)
    {
      if (playlist != null)
      {
        repeatMode = playlist.repeatMode;
      }
      else if (audioService != null)
      {
        repeatMode = audioService.getRepeatMode();
      }
      else
      {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Both mode settings live in one named preferences file, so they hold for every launch of this
   * screen.
   */
  private SharedPreferences getSettingsPreferences()
  {
    return getSharedPreferences("com.lormelia.takutDJ.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Asks the manager to load PLAYLIST_FILENAME; the result comes back as PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED, and the latter triggers an expand.
   */
  private void loadPlaylistWithMaxAge(long maxAgeMillis)
  {
    // load playlist file from internal storage
    Intent intent = new Intent("com.lormelia.takutDJ.Audio426939.PlaylistManager.action.LOAD", null, this, Audio426939_PlaylistManager.class);
    intent.putExtra("com.lormelia.takutDJ.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.lormelia.takutDJ.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  private void expandPlaylistFromResources()
  {
    // request the playlist manager to build the playlist from resource ids
    Intent intent = new Intent("com.lormelia.takutDJ.Audio426939.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio426939_PlaylistManager.class);

    // The template carries path, modes and owner but no tracks; the manager fills the tracks from
    // the resource array ids below.
    Playlist.Builder builder = new Playlist.Builder(this);
    builder.path = "Audio426939/playlist_856202_591227_426939";
    builder.loadMode = Playlist.LoadMode.AUTOMATIC;
    builder.shuffleMode = getShuffleModeSetting();
    builder.repeatMode = getRepeatModeSetting();
    builder.ownerClassName = getClass().getName();
    Audio426939_PlaylistManager.setCurrentPlaylist(builder.build());

    // Resource ids go in the intent instead of the arrays themselves; the manager reads the arrays
    // with its own context.
    intent.putExtra("com.lormelia.takutDJ.PlaylistManager.extra.FILES_RES_ID", R.array.Audio426939_track_files);
    intent.putExtra("com.lormelia.takutDJ.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio426939_track_titles);
    intent.putExtra("com.lormelia.takutDJ.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio426939_track_descriptions);
    intent.putExtra("com.lormelia.takutDJ.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio426939_track_types);
    intent.putExtra("com.lormelia.takutDJ.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // The manager saves the expanded playlist to PLAYLIST_FILENAME when it finishes.
    intent.putExtra("com.lormelia.takutDJ.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    // show animation while it's loading
    showRefreshProgress();
  }

  /**
   * Puts the playlist into the adapter, creating it on first use, restores the saved scroll
   * position, then handles any pending auto-play.
   */
  private void refreshPlaylistAdapter()
  {
    if (recyclerView == null)
    {
      return;
    }
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
      }
    }

    // restore scroll position
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    // The index comes from savePlaylistPosition; 0 when nothing was saved.
    if (prefs != null)
    {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    // Auto-play runs only with both a playlist and a bound service; otherwise the flags wait for
    // onServiceConnected.
    if (playlist != null && audioService != null)
    {
      if (autoPlayTrackIndex >= 0)
      {
        boolean isSame = playlist.isSameAs(audioService.getPlaylist());
        // && binds tighter than ||: playback starts when the service is stopped, or paused on some
        // other playlist. A service paused on this playlist is left as it is.
        if (audioService.isStopped() || audioService.isPaused() && !isSame)
        {
          playTrackAt(autoPlayTrackIndex);
        }
        autoPlayTrackIndex = -1;
      }
      else
      {
        // With no auto-play pending there is nothing to do; the early return also leaves
        // autoPlayPending false.
        if (!autoPlayPending)
        {
          return;
        }
        boolean isSame = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !isSame)
        {
          playTrackAt(0);
        }
      }
      autoPlayPending = false;
    }
  }

  // hands the new playlist to the service, keeping the current track when possible
  private void replaceServicePlaylist(Playlist newPlaylist)
  {
    // Gives the service a new playlist while keeping its current track. If our playlist differs
    // from the service's in any compared field and the service's playlist is not the same as the
    // new one, the service is left unchanged.
    if (audioService != null && newPlaylist != null)
    {
      Playlist originalPlaylist = audioService.getPlaylist();
      if (originalPlaylist != null)
      {
        // Playlist.beginCompare is called before the field-by-field comparison below.
        Playlist.beginCompare();
        boolean identical = true;
        if (playlist != originalPlaylist)
        {
          if (playlist != null)
          {
            if (!ObjectUtils.equal(originalPlaylist.name, playlist.name) || !ObjectUtils.equal(originalPlaylist.id, playlist.id)
                || !ObjectUtils.equal(originalPlaylist.ownerClassName, playlist.ownerClassName) || !ObjectUtils.equal(originalPlaylist.folder, playlist.folder)
                || !ObjectUtils.equal(originalPlaylist.shuffleMode, playlist.shuffleMode) || !ObjectUtils.equal(originalPlaylist.loadMode, playlist.loadMode)
                || !ObjectUtils.equal(originalPlaylist.repeatMode, playlist.repeatMode) || !ObjectUtils.equal(originalPlaylist.origin, playlist.origin)
                || !ObjectUtils.equal(originalPlaylist.items, playlist.items) || !ObjectUtils.equal(originalPlaylist.shuffleOrder, playlist.shuffleOrder))
            {
              identical = false;
            }
          }
          else
          {
            identical = false;
          }
        }

        if (!identical)
        {
          // A different playlist entirely: the service keeps playing its own list.
          if (!originalPlaylist.isSameAs(newPlaylist))
          {
            return;
          }

          int index = originalPlaylist.getCurrentIndex();
          // The service's stored index is kept if it still points at the item the service is
          // playing; otherwise the item is searched for in the new list.
          if (index == -1 || !AudioItem.isSame(originalPlaylist.getItem(index), audioService.getCurrentItem()))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
              // find the current item in the new playlist
              index = -1;
              if (newPlaylist.items != null)
              {
                int size = newPlaylist.items.size();
                for (int i = 0; i < size; i++)
                {
                  if (currentItem.equals(newPlaylist.items.get(i)))
                  {
                    index = i;
                    break;
                  }
                }
              }
              if (index == -1)
              {
                // fall back to matching by URL
                String url = currentItem.url;
                if (newPlaylist.items != null && url != null)
                {
                  int size = newPlaylist.items.size();
                  for (int i = 0; i < size; i++)
                  {
                    if (url.equalsIgnoreCase(newPlaylist.items.get(i).url))
                    {
                      index = i;
                      break;
                    }
                  }
                }
              }
            }
            else
            {
              index = -1;
            }
          }

          // Only a valid index is applied; with -1 the new playlist keeps its own current index.
          if (newPlaylist.isValidIndex(index))
          {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The service's current playback state is copied onto the new playlist.
        newPlaylist.state = audioService.getState();
      }
      // This branch also runs when the service had no playlist at all.
      audioService.setPlaylist(newPlaylist);
      audioService.retryCount = 0;
    }
  }

  /**
   * Records the text in statusText even when the view is missing, so onSaveInstanceState and later
   * refreshes can use it.
   */
  private void setTrackTitleText(String title)
  {
    statusText = title;
    if (titleView == null)
    {
      titleView = findViewById(R.id.track_title);
    }
    if (titleView != null)
    {
      titleView.setText(title);
    }
  }

  private void setCurrentTimeText(String timeText)
  {
    if (currentTimeView == null)
    {
      currentTimeView = findViewById(R.id.time_current);
    }
    if (currentTimeView != null)
    {
      currentTimeView.setText(timeText);
    }
  }

  private void setTotalTimeText(String timeText)
  {
    if (totalTimeView == null)
    {
      totalTimeView = findViewById(R.id.time_total);
    }
    if (totalTimeView != null)
    {
      totalTimeView.setText(timeText);
    }
  }

  /**
   * Resets the bar to 0 and the elapsed text to 0:00, looking up the bar if onStop dropped it.
   */
  private void resetProgress()
  {
    if (seekBar == null)
    {
      seekBar = findViewById(R.id.seekbar);
    }
    if (seekBar != null)
    {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Plays one track: selects it in our playlist, gives the playlist to the service, sends the play
   * action with the index, then refreshes the controls, or binds first if the service is not
   * bound.
   */
  private void playTrackAt(int index)
  {
    if (playlist != null)
    {
      playlist.setCurrentIndex(index);
    }

    // The item comes from the adapter's playlist; without an adapter or item nothing is sent to
    // the service.
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null)
    {
      PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
      if (playlistAdapter.playlist != null)
      {
        item = playlistAdapter.playlist.getItem(index);
      }
    }

    if (item != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.retryCount = 0;
      audioService.setAutoPlay(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.lormelia.takutDJ.extra.TRACK_INDEX", index);
      startService(intent);

      // The title view is dropped so the next setTrackTitleText looks it up again.
      titleView = null; // force re-get
      if (!serviceBound)
      {
        serviceBindRequested = true;
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        refreshPlaybackUi();
      }
    }
  }

  /**
   * Builds "audio_event" from the lowercased type name.
   */
  private static String analyticsEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * The running flag prevents a second post of the blink runnable, which would blink at twice the
   * rate.
   */
  private void startTimeBlink()
  {
    if (timeBlinker != null)
    {
      if (!timeBlinker.running)
      {
        timeBlinker.handler.postDelayed(timeBlinker.runnable, timeBlinker.interval);
        timeBlinker.running = true;
      }
    }
  }

  /**
   * Removes pending blink ticks and leaves the time visible; when the time view has not been found
   * yet nothing is changed.
   */
  private void stopTimeBlink()
  {
    // stop blinking and make the time visible again
    if (timeBlinker != null && currentTimeView != null)
    {
      timeBlinker.handler.removeCallbacks(timeBlinker.runnable);
      timeBlinker.running = false;
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onClick(View view)
  {
    // A null view is ignored; otherwise the view id picks the action.
    if (view == null)
    {
      return;
    }

    int id = view.getId();
    if (id == R.id.play)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        // Starts from the playlist's current index, or 0 without a playlist.
        intent.putExtra("com.lormelia.takutDJ.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.lormelia.takutDJ.extra.PLAYER_TYPE", 0);
        startService(intent);
        analyticsEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if (audioService != null)
      {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.stop)
    {
      if (audioService != null)
      {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.prev)
    {
      // While the service plays this playlist, prev and next go to it; otherwise only our
      // playlist's selection moves and the list is redrawn.
      if (isPlayingCurrentPlaylist())
      {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        return;
      }
      if (playlist != null)
      {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.next)
    {
      if (isPlayingCurrentPlaylist())
      {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        return;
      }
      if (playlist != null)
      {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.indicator_shuffle)
    {
      // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE with a toast naming the new
      // state.
      if (getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL)
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        return;
      }
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (id == R.id.indicator_repeat)
    {
      // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, OFF, each step with its own toast.
      switch (getRepeatModeSetting())
      {
      case OFF:
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;

      case ONE_TRACK:
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        break;

      case ALL_TRACKS:
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        break;

      default:
        break;
      }
    }
  }

  /**
   * Receives the playback service's local broadcasts and applies them to the controls, ignoring
   * all of them while the service plays another playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      // ignore updates for another playlist
      if (!isPlayingCurrentPlaylist())
      {
        return;
      }

      if ("com.lormelia.takutDJ.broadcast.STATE_CHANGED".equals(action))
      {
        String stateName = intent.getStringExtra("com.lormelia.takutDJ.extra.STATE");
        intent.getIntExtra("com.lormelia.takutDJ.extra.PLAYER_TYPE", 0);
        switch (AudioService.State.valueOf(stateName))
        {
        // Preparing: shows the new title and the pause button at once and zeroes the progress
        // before any position is known.
        case Preparing:
          if (audioService != null)
          {
            setTrackTitleText(audioService.getNowPlayingText());
          }
          updatePlayPauseButtons(true);
          stopTimeBlink();
          if (seekBar != null)
          {
            seekBar.setProgress(0);
          }
          setCurrentTimeText("0:00");
          break;

        case Stopped:
          resetProgress();
          updatePlayPauseButtons(false);
          stopTimeBlink();
          // Stopping blanks a track title but leaves the no_track text in place.
          if (statusText != null && !statusText.equals(getString(R.string.no_track)))
          {
            setTrackTitleText("");
          }
          break;

        // Playing: a full refresh reads duration and position and restarts the progress updater.
        case Playing:
          refreshPlaybackUi();
          updatePlayPauseButtons(true);
          stopTimeBlink();
          break;

        // Paused: the play button returns and the elapsed time starts blinking.
        case Paused:
          updatePlayPauseButtons(false);
          startTimeBlink();
          break;

        default:
          break;
        }

        // The list is redrawn after every state change so item rows can show the new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.lormelia.takutDJ.broadcast.POSITION_CHANGED".equals(action))
      {
        // Direct position updates move the bar and time without waiting for the next
        // progressUpdater tick.
        if (seekBar != null)
        {
          int position = intent.getIntExtra("com.lormelia.takutDJ.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      }
      else if ("com.lormelia.takutDJ.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlayingText = intent.getStringExtra("com.lormelia.takutDJ.extra.NOW_PLAYING_TEXT");
        // An empty text becomes no_track. While the service is stopped, a new text is blanked if a
        // title is already shown, so a stopped player does not display a stale track name.
        if (nowPlayingText == null || nowPlayingText.length() == 0)
        {
          nowPlayingText = getString(R.string.no_track);
        }
        else
        {
          // while stopped, don't replace a shown title
          if (audioService != null && audioService.getState() == AudioService.State.Stopped)
          {
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            {
              nowPlayingText = "";
            }
          }
        }
        setTrackTitleText(nowPlayingText);
      }
      else if (!"com.lormelia.takutDJ.broadcast.TRACK_CHANGED".equals(action) && "com.lormelia.takutDJ.broadcast.ERROR".equals(action))
      {
        // Error broadcasts put their message where the title goes; a missing message leaves the
        // title unchanged.
        String message = intent.getStringExtra("com.lormelia.takutDJ.extra.ERROR_MESSAGE");
        if (message != null)
        {
          setTrackTitleText(message);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Receives the playlist manager's results. LOADED and EXPANDED adopt the manager's playlist,
   * NOT_LOADED falls back to expanding from resources, and ERROR hides the spinner only for expand
   * failures.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.lormelia.takutDJ.Audio426939.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // only update the service if it isn't playing a different playlist
        boolean updateService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
        // updateService was computed above from the old playlist: true when a service exists and
        // has no playlist or one that isSameAs ours. The saved modes are read now so they override
        // whatever the loaded file stored.
        Playlist.RepeatMode currentRepeat = getRepeatModeSetting();
        Playlist.ShuffleMode currentShuffle = getShuffleModeSetting();

        // The playlist is passed through the manager's static slot, not in the broadcast intent.
        Playlist loadedPlaylist = Audio426939_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;

          // keep repeat and shuffle options
          playlist.repeatMode = currentRepeat;
          playlist.shuffleMode = currentShuffle;

          // The service's playlist is replaced before the adapter update, so playback position and
          // state carry over to the new instance.
          replaceServicePlaylist(playlist);

          refreshPlaylistAdapter();

          updateModeIndicators();

          // A loaded playlist is written back to the file right away.
          savePlaylistToFile();

          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }

          refreshPlaybackUi();

          // Same rule as on connection: a service paused on this playlist keeps the time blinking.
          if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused)
          {
            startTimeBlink();
          }
        }
      }
      else if ("com.lormelia.takutDJ.Audio426939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // A missing or too-old file is rebuilt from resources.
        expandPlaylistFromResources();
      }
      else if ("com.lormelia.takutDJ.Audio426939.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean updateService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode currentRepeat = getRepeatModeSetting();
        Playlist.ShuffleMode currentShuffle = getShuffleModeSetting();

        Playlist loadedPlaylist = Audio426939_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;

          // keep repeat and shuffle options
          playlist.repeatMode = currentRepeat;
          playlist.shuffleMode = currentShuffle;

          replaceServicePlaylist(playlist);

          refreshPlaylistAdapter();

          updateModeIndicators();

          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
        }

        // The spinner started by expandPlaylistFromResources ends whether or not a playlist came
        // back.
        hideRefreshProgress();
      }
      else if (!"com.lormelia.takutDJ.Audio426939.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.lormelia.takutDJ.Audio426939.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // The status name is parsed with PlaylistStatus.valueOf; save and load errors change
        // nothing on screen.
        String statusString = intent.getStringExtra("com.lormelia.takutDJ.PlaylistManager.extra.STATUS");
        if (statusString != null)
        {
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status)
          {
          case ERROR_SAVING:
          case ERROR_LOADING:
            break;

          case ERROR_EXPANDING:
            hideRefreshProgress();
            break;

          default:
            break;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.lormelia.takutDJ.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        "com.lormelia.takutDJ.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  // implement PlaylistAdapter.ContextMenuListener interface
  @Override
  public final void onCreateItemContextMenu(ContextMenu contextMenu, int index)
  {
    // Group ids tell onContextItemSelected the action and the item id carries the playlist index:
    // 6 details, 1 ringtone, 2 notification, 3 alarm, 4 share.
    if (playlist != null && playlist.isValidIndex(index))
    {
      AudioItem item = playlist.getItem(index);
      if (item != null)
      {
        contextMenu.setHeaderTitle(item.title);
        // Only a real item gets the details entry and its title as the header.
        contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry is offered only on devices with a phone radio.
      if (showRingtoneMenu && isCellularPhone())
      {
        contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }

      if (showNotificationMenu)
      {
        contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }

      if (showAlarmMenu)
      {
        contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (showShareMenu)
      {
        contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  // implement PlaylistAdapter.ItemListener interface
  @Override
  public final void onItemSelected(int dataIndex)
  {
    // Negative indexes from the adapter are ignored.
    if (dataIndex < 0)
    {
      return;
    }

    playTrackAt(dataIndex);

    analyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Dispatches a context menu choice by group id, with the item id used as the playlist index.
   * Groups 11 to 19 handle download, cancel, play, pause, stop, rewind and delete.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int position = item.getItemId();
    if (position == -1)
    {
      // if no associated item, use default handling:
      return super.onContextItemSelected(item);
    }

    int groupId = item.getGroupId();
    if (groupId == 6)
    {
      // track info
      if (playlist != null)
      {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null)
        {
          audioItem.type.isLiveStream();
          // Setting the pending item before showDialog(3) lets onPrepareDialog start the fetch for
          // it.
          pendingTrackItem = audioItem;
          showDialog(3);
        }
      }
      return true;
    }

    switch (groupId)
    {
    case 1: // ringtone
      if (showRingtoneMenu)
      {
        // System write-settings access is needed first; only then does the storage permission step
        // run.
        if (canWriteSettings())
        {
          setRingtoneWithPermission(1, position);
        }
        else
        {
          requestWriteSettingsAndSet(1, position);
        }
        return true;
      }
      break;

    case 2: // notification sound
      if (showNotificationMenu)
      {
        if (canWriteSettings())
        {
          setRingtoneWithPermission(2, position);
        }
        else
        {
          requestWriteSettingsAndSet(2, position);
        }
        return true;
      }
      break;

    case 3: // alarm sound
      if (showAlarmMenu)
      {
        if (canWriteSettings())
        {
          setRingtoneWithPermission(3, position);
        }
        else
        {
          requestWriteSettingsAndSet(3, position);
        }
        return true;
      }
      break;

    case 4: // share
      if (showShareMenu)
      {
        Intent shareIntent = null;
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null)
          {
            // An item that builds no text falls back to listening_to with the app title.
            String nowPlayingDescription = buildListeningText(audioItem);
            if (nowPlayingDescription.length() == 0)
            {
              nowPlayingDescription = getString(R.string.listening_to, AppNames.getTitle(this, activityIndex));
            }

            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingDescription);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        if (shareIntent != null)
        {
          startActivity(shareIntent);
          return true;
        }
      }
      break;

    case 11: // download, then play
      if (playlist != null)
      {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
        {
          // Two separate request codes from RequestCodes.next keep the play and load
          // PendingIntents from replacing each other.
          int requestCode = RequestCodes.next();
          Playlist currentPlaylist = playlist;
          String title = audioItem.title;
          Intent playIntent = new Intent("com.lormelia.takutDJ.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.lormelia.takutDJ.extra.TRACK_INDEX", position);
          playIntent.putExtra("com.lormelia.takutDJ.extra.PLAYER_TYPE", 0);
          if (currentPlaylist != null)
          {
            playIntent.putExtra("com.lormelia.takutDJ.extra.PLAYLIST_ID", currentPlaylist.id);
          }
          playIntent.putExtra("com.lormelia.takutDJ.extra.PLAYLIST_MANAGER_PREFIX", Audio426939_PlaylistManager.getActionPrefix());
          if (title != null && !title.isEmpty())
          {
            playIntent.putExtra("com.lormelia.takutDJ.extra.TITLE", title);
          }
          // The load intent travels inside the play intent so the service can reload the saved
          // playlist when it no longer holds this one.
          Intent loadIntent = Audio426939_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
          playIntent.putExtra("com.lormelia.takutDJ.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
          PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
          if (playPendingIntent == null)
          {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
          }

          // With the cache service bound the download is requested directly; otherwise a DOWNLOAD
          // intent starts the service with the same URL and play intent.
          if (audioCacheService != null)
          {
            audioCacheService.download(audioItem.url, false, true, playPendingIntent);
          }
          else
          {
            Intent intent = new Intent("com.lormelia.takutDJ.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.lormelia.takutDJ.extra.FROM_URI", audioItem.url);
            intent.putExtra("com.lormelia.takutDJ.extra.AUTOPLAY", true);
            intent.putExtra("com.lormelia.takutDJ.extra.AUTOPLAY_INTENT", playPendingIntent);
            startService(intent);
          }
          analyticsEventName();
          getActivityTitleForAnalytics();
          return true;
        }
      }
      break;

    case 12: // download
      if (playlist != null)
      {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
        {
          // Plain download with auto-play off; the bound service is used when available.
          if (audioCacheService != null)
          {
            audioCacheService.downloadItem(audioItem.url);
            return true;
          }
          Intent intent = new Intent("com.lormelia.takutDJ.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.lormelia.takutDJ.extra.FROM_URI", audioItem.url);
          intent.putExtra("com.lormelia.takutDJ.extra.AUTOPLAY", false);
          startService(intent);
          return true;
        }
      }
      break;

    case 13: // cancel download
      if (playlist != null && audioCacheService != null)
      {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null)
        {
          String url = audioItem.url;
          if (audioCacheService.cacheMap != null && url != null && url.length() > 0)
          {
            CacheItem.Status status = audioCacheService.cacheMap.getStatus(url);
            // Only queued or downloading items can be cancelled; the cancel intent carries the
            // URL, the current time and the cache file in use.
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
            {
              Intent intent = new Intent("com.lormelia.takutDJ.FileDownloader.action.CANCEL", null, audioCacheService.getApplicationContext(), FileDownloader.class);
              intent.putExtra("com.lormelia.takutDJ.extra.FROM_URI", url);
              intent.putExtra("com.lormelia.takutDJ.extra.TIMESTAMP", System.currentTimeMillis());
              intent.putExtra("com.lormelia.takutDJ.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFile);
              audioCacheService.startService(intent);
              return true;
            }
          }
        }
      }
      break;

    case 14:
    // Groups 14 and 15 both play the chosen track.
    case 15: // play
      playTrackAt(position);
      analyticsEventName();
      getActivityTitleForAnalytics();
      return true;

    case 16: // pause
      // Pause and stop act only when the service plays this playlist and the chosen row is its
      // current track.
      if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
      {
        audioService.retryCount = 0;
        audioService.setAutoPlay(false);
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        return true;
      }
      break;

    case 17: // stop
      if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
      {
        audioService.retryCount = 0;
        audioService.setAutoPlay(false);
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        return true;
      }
      break;

    case 18: // rewind to start
      if (audioService != null && playlist != null)
      {
        boolean updateUi = false;
        // The current track is sought to 0 and its saved progress cleared; other tracks only have
        // their saved progress cleared, which needs the cache service.
        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
        {
          audioService.retryCount = 0;
          audioService.setAutoPlay(false);
          audioService.seekTo(0);
          if (audioCacheService != null)
          {
            audioCacheService.setItemProgress(playlist.getUri(position), 0);
          }
          updateUi = true;
        }
        else if (audioCacheService != null)
        {
          audioCacheService.setItemProgress(playlist.getUri(position), 0);
          updateUi = true;
        }

        if (updateUi)
        {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
            return true;
          }
        }
      }
      break;

    case 19: // delete
      if (playlist != null)
      {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null)
        {
          // Deletion goes to the cache service directly or through a DELETE intent.
          if (audioCacheService != null)
          {
            audioCacheService.deleteItem(audioItem.url);
            return true;
          }
          Intent intent = new Intent("com.lormelia.takutDJ.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.lormelia.takutDJ.extra.FROM_URI", audioItem.url);
          startService(intent);
          return true;
        }
      }
      break;

    default:
      return super.onContextItemSelected(item);
    }

    // Reached when a known group could not act; the choice is still consumed.
    return true;
  }

  /**
   * Records the request and asks the user to open the system screen for modifying settings;
   * returning from it lands in onActivityResult with request code 50.
   */
  private void requestWriteSettingsAndSet(final int requestCode, final int position)
  {
    // save request for later
    pendingRequestCode = requestCode;
    pendingRequestArg = position;

    // ask the user to allow modifying system settings
    String message = getString(R.string.write_settings_permission_request);
    showPermissionRationale(message, new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int option)
      {
        switch (option)
        {
        case Dialog.BUTTON_POSITIVE:
          Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          // The package URI opens the settings page of this app directly.
          settingsIntent.setData(Uri.parse("package:com.lormelia.takutDJ"));

          startActivityForResult(settingsIntent, 50);
          break;

        default:
          // clear pending flags - so they don't get run after closing the dialog
          pendingRequestCode = -1;
          pendingRequestArg = -1;
          break;
        }
      }},
      new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        // clear pending flags - so they don't get run after closing the dialog
        pendingRequestCode = -1;
        pendingRequestArg = -1;
      }
    });
  }

  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
      // The Toast is created once with empty text and reused; later calls only change the text and
      // show it again.
      if (toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  // brings the cached state of the playlist items up to date
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * Reconciles each playlist item's cache record off the UI thread. The activity is reached
     * through this field, which startCacheSync sets before execute.
     */
    Audio426939 activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      // The local copy is checked for null, but the loops read activity.playlist, so they use
      // whatever playlist is current at each step.
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      if (currentPlaylist != null && activity.audioCacheService != null)
      {
        String externalStorageState = Environment.getExternalStorageState();
        // Read-only storage still counts as available, because cached files only need to be read.
        boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
        // Queued downloads are started only when ConnectionChecker reports a connection.
        boolean canDownload = ConnectionChecker.isAvailable();
        // With the playback service present, the pass also marks the current track as playing,
        // streaming or paused; without it only file presence is checked.
        if (activity.audioService != null)
        {
          boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem currentItem;
          if (isCurrentPlaylist)
          {
            currentItem = activity.audioService.getCurrentItem();
          }
          else
          {
            // When the service plays another playlist, an empty item stands in as current, so no
            // item here matches as current.
            currentItem = AudioItem.empty();
          }
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null)
            {
              String url = audioItem.url;
              boolean isCurrentItem;
              if (currentItem != null && audioItem.url != null && currentItem.url != null)
              {
                // URLs are compared after normalizeUri and ignoring case, so small spelling
                // differences of the same address still identify the current track.
                isCurrentItem = AudioItem.normalizeUri(audioItem.url).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.url));
              }
              else
              {
                isCurrentItem = false;
              }
              if (activity.audioCacheService.containsItem(url))
              {
                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                // A record marked downloaded whose file is gone, or whose storage is unavailable,
                // loses its downloaded flag.
                if (cacheItem.downloaded)
                {
                  if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.filename)))
                  {
                    activity.audioCacheService.setItemFlag(url, false);
                    changed = true;
                  }
                }
                else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                {
                  // A DOWNLOADED status without the flag gets the flag if the file exists, or
                  // drops back to NONE if it does not.
                  if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filename))
                  {
                    activity.audioCacheService.setItemFlag(url, true);
                  }
                  else
                  {
                    activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                  }
                  changed = true;
                }
                CacheItem.Status status = cacheItem.status;
                // A queued downloadable, non-stream item starts downloading once a connection is
                // available.
                if (canDownload && status == CacheItem.Status.QUEUED)
                {
                  if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                  {
                    activity.audioCacheService.downloadItem(audioItem.url);
                  }
                }
                else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                    && (!isCurrentPlaylist || !isCurrentItem))
                {
                  // A PLAYING or STREAMING status left on a track the service is not playing now
                  // becomes STOPPED.
                  activity.audioCacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                  changed = true;
                }
              }
              // The current track gets STREAMING or PLAYING while playing, PAUSED while paused,
              // and its status is left alone when stopped.
              if (isCurrentPlaylist && isCurrentItem)
              {
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    activity.audioCacheService.setItemStatus(url, CacheItem.Status.STREAMING);
                  }
                  else
                  {
                    activity.audioCacheService.setItemStatus(url, CacheItem.Status.PLAYING);
                  }
                  changed = true;
                }
                else if (activity.audioService.isPaused())
                {
                  activity.audioCacheService.setItemStatus(url, CacheItem.Status.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else
        {
          // Without the service only the file checks run: a downloaded item with its file present
          // is skipped, and other records are corrected as in the first branch.
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null)
            {
              String url = audioItem.url;
              if (activity.audioCacheService.containsItem(url))
              {
                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                if (cacheItem.downloaded)
                {
                  if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filename))
                  {
                    continue;
                  }
                  activity.audioCacheService.setItemFlag(url, false);
                }
                else
                {
                  // Records that are neither flagged nor DOWNLOADED are not touched in this
                  // branch.
                  if (cacheItem.status != CacheItem.Status.DOWNLOADED)
                  {
                    continue;
                  }
                  if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filename))
                  {
                    activity.audioCacheService.setItemFlag(url, true);
                  }
                  else
                  {
                    activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      // The Boolean result tells onPostExecute whether the list needs a redraw.
      return changed;
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean)result;
      // Nothing is redrawn if the task was cancelled in onStop or if nothing changed.
      if (!isCancelled() && changed && activity.recyclerView != null)
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
