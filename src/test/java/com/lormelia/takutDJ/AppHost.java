package com.lormelia.takutDJ;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Does the host's part that Android does for the app, under Robolectric: builds the services the app binds
 * and registers their binders, hands every intent the app starts to its service (an IntentService's job
 * runs on the spot), idles the main looper, gives the MediaPlayer shadow media info for any source, and mounts external storage.
 */
final class AppHost
{
  static final int TRACK_MS = 5000;

  final Application app = RuntimeEnvironment.getApplication();
  final Map<Class<?>, Service> services = new HashMap<>();
  ActivityController<Audio426939> controller;
  private int startId;
  // Robolectric records bindService calls among the started services; these are the app's binds, not starts.
  private final Intent[] bindIntents = { new Intent(app, AudioCacheService.class),
      new Intent("com.lormelia.takutDJ.audio.action.START", null, app, AudioService.class) };

  AppHost()
  {
    newProcess();
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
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
        field.set(null, null);
      }
    }
    catch (ReflectiveOperationException e)
    {
      throw new AssertionError(e);
    }
  }

  Audio426939 launch(Intent intent)
  {
    controller = Robolectric.buildActivity(Audio426939.class, intent).setup();
    pump();
    return controller.get();
  }

  @SuppressWarnings("unchecked")
  <T extends Service> T service(Class<T> type)
  {
    return (T)services.computeIfAbsent(type, t -> Robolectric.buildService((Class<T>)t).create().get());
  }

  /**
   * Hands every started intent to its service and idles the main looper until nothing is left to do.
   */
  void pump()
  {
    shadowOf(Looper.getMainLooper()).idle();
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
      if (bindIntent.filterEquals(intent))
      {
        return;
      }
    }
    try
    {
      Class<? extends Service> type = (Class<? extends Service>)Class.forName(intent.getComponent().getClassName());
      if (IntentService.class.isAssignableFrom(type))
      {
        Service service = Robolectric.buildService(type, intent).create().get();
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
