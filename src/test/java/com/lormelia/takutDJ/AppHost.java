/*
 * Create one AppHost per test before calling listen, because newProcess replaces the
 * LocalBroadcastManager. Tests then drive the app through launch, pump and pumpUntil. The services
 * map holds one instance per class. deliver drops the app's own bind intents, runs each
 * IntentService job once on a throwaway instance, and passes other starts to the shared instance.
 * Every MediaPlayer source lands in played, which assertPlayed checks.
 */
package com.lormelia.takutDJ;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Does the host's part that Android does for the app, under Robolectric: builds the services the app binds
 * and registers their binders, hands every intent the app starts to its service (an IntentService's job
 * runs on the spot), idles the main looper, gives the MediaPlayer shadow media info for any source and records the
 * sources (an asset by its file name), and mounts external storage.
 */
final class AppHost
{
  /**
   * The duration, in milliseconds, that the MediaPlayer shadow reports for every source.
   */
  static final int TRACK_MS = 5000;

  final Application app = RuntimeEnvironment.getApplication();
  final Map<Class<?>, Service> services = new HashMap<>();
  final List<DataSource> played = new ArrayList<>();
  /**
   * Set by launch; row and menu use it and throw NullPointerException if no launch has happened.
   */
  ActivityController<Audio426939> controller;
  private int startId;
  // Robolectric records bindService calls among the started services; these are the app's binds, not starts.
  private final Intent[] bindIntents = { new Intent(app, AudioCacheService.class),
      new Intent("com.lormelia.takutDJ.audio.action.START", null, app, AudioService.class) };

  AppHost()
  {
    // Resets the process-wide singletons before any service below is created.
    newProcess();
    // the assets lie in one resource file, told apart by their offset in it
    Map<Long, String> assets = new HashMap<>();
    for (String name : new String[] { "track1.wav", "track2.wav" })
    {
      // openFd needs the asset stored uncompressed, or it throws.
      try (AssetFileDescriptor afd = app.getAssets().openFd("Audio426939/playlist_856202_591227_426939/" + name))
      {
        assets.put(afd.getStartOffset(), name);
      }
      catch (IOException e)
      {
        throw new AssertionError(e);
      }
    }
    // Maps a descriptor source back to the asset name by its offset, so played entries equal
    // DataSource.toDataSource("track1.wav"); an unknown offset becomes "fd@offset".
    DataSource.setFileDescriptorTransform((fd, offset) -> assets.getOrDefault(offset, fd + "@" + offset));
    ShadowMediaPlayer.setMediaInfoProvider(source -> {
      played.add(source);
      return new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0);
    });
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // The cache service answers its own intent; every other bind (AudioService's START and PLAY) gets AudioService.
    Intent cacheIntent = new Intent(app, AudioCacheService.class);
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent, cacheIntent.getComponent(),
        service(AudioCacheService.class).onBind(cacheIntent));
    Intent playerIntent = new Intent(app, AudioService.class);
    shadowOf(app).setComponentNameAndServiceForBindService(playerIntent.getComponent(), service(AudioService.class).onBind(playerIntent));
  }

  /**
   * Robolectric keeps static state from test to test in one JVM; an app starts in a new process, so the
   * process-wide singletons start empty: the LocalBroadcastManager and the cache service's registered maps.
   */
  static void newProcess()
  {
    try
    {
      for (Field field : new Field[] { LocalBroadcastManager.class.getDeclaredField("mInstance"),
          AudioCacheService.class.getDeclaredField("audioCacheMaps") })
      {
        field.setAccessible(true);
        // LocalBroadcastManager.getInstance builds a new instance on its next call, so receivers
        // registered earlier no longer get broadcasts.
        field.set(null, null);
      }
    }
    catch (ReflectiveOperationException e)
    {
      throw new AssertionError(e);
    }
  }

  /** Collects the app's local broadcasts of these actions, which carry the default category. */
  static List<Intent> listen(String... actions)
  {
    List<Intent> received = new ArrayList<>();
    IntentFilter filter = new IntentFilter();
    for (String action : actions)
    {
      filter.addAction(action);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    // LocalBroadcastManager delivers on the main looper, so the returned list only grows while
    // pump or pumpUntil idles that looper.
    LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        received.add(intent);
      }
    }, filter);
    return received;
  }

  Audio426939 launch(Intent intent)
  {
    // setup takes the activity through create, start and resume and makes it visible; pump then
    // runs the service starts this triggered.
    controller = Robolectric.buildActivity(Audio426939.class, intent).setup();
    pump();
    return controller.get();
  }

  /** Fails unless the last source given to the MediaPlayer is this asset file name or address. */
  void assertPlayed(String source)
  {
    assertEquals(DataSource.toDataSource(source), played.get(played.size() - 1));
  }

  /** The list's row, laid out on a 480x800 screen. */
  View row(int index)
  {
    RecyclerView list = controller.get().findViewById(R.id.recycler);
    // Measuring and laying out makes the RecyclerView create its rows; getChildAt counts only rows
    // that were laid out and returns null past them.
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 800);
    return list.getChildAt(index);
  }

  /** Picks the item from the screen's own options menu. */
  void menu(int id)
  {
    shadowOf(controller.get()).getOptionsMenu().performIdentifierAction(id, 0);
    pump();
  }

  @SuppressWarnings("unchecked")
  <T extends Service> T service(Class<T> type)
  {
    // Each class is built and created once; later binds and starts reach that same instance.
    return (T)services.computeIfAbsent(type, t -> Robolectric.buildService((Class<T>)t).create().get());
  }

  /**
   * Hands every started intent to its service and idles the main looper until nothing is left to do.
   */
  void pump()
  {
    shadowOf(Looper.getMainLooper()).idle();
    // A delivered intent may start more services or post work, so the looper idles after each one
    // and the loop ends only when no started intent is left.
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle())
    {
      deliver(intent);
    }
  }

  /**
   * Pumps until the condition holds, for work that background threads finish; fails after ten seconds.
   */
  void pumpUntil(BooleanSupplier condition)
  {
    long end = System.currentTimeMillis() + 10000;
    // The condition is checked after every pump and the deadline only after a failed check, so a
    // condition that already holds returns without sleeping.
    for (pump(); !condition.getAsBoolean(); pump())
    {
      if (System.currentTimeMillis() > end)
      {
        throw new AssertionError("timed out");
      }
      try
      {
        Thread.sleep(20);
      }
      catch (InterruptedException e)
      {
        throw new AssertionError(e);
      }
    }
  }

  @SuppressWarnings("unchecked")
  private void deliver(Intent intent)
  {
    for (Intent bindIntent : bindIntents)
    {
      // filterEquals compares action, data, type, class and categories but not extras, so these
      // binds are skipped whatever extras they carry.
      if (bindIntent.filterEquals(intent))
      {
        return;
      }
    }
    try
    {
      // The intent must name its component; an implicit intent fails here with
      // NullPointerException.
      Class<? extends Service> type = (Class<? extends Service>)Class.forName(intent.getComponent().getClassName());
      if (IntentService.class.isAssignableFrom(type))
      {
        Service service = Robolectric.buildService(type, intent).create().get();
        // onHandleIntent is protected, so it is called through reflection, synchronously on this
        // thread instead of on a worker thread.
        Method job = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        job.setAccessible(true);
        job.invoke(service, intent);
        service.onDestroy();
      }
      else
      {
        service(type).onStartCommand(intent, 0, ++startId);
      }
    }
    catch (ReflectiveOperationException e)
    {
      throw new AssertionError(e);
    }
  }
}
