/*
 * Runs each request on the IntentService worker thread. onHandleIntent reads the item, asset
 * folder and ringtone type from the extras. setSound then streams the audio from the app's assets
 * or the network into a new MediaStore audio entry and sets that entry as the default for the
 * type. Before Android Q the file is written into the public directory and registered by its path;
 * from Q the media store creates the entry first and the bytes go through its output stream. Any
 * exception ends in the ERROR broadcast instead of RINGTONE_SET.
 */
package com.lormelia.takutDJ;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the shared Ringtones, Notifications or Alarms folder, adds it to MediaStore
 * and makes it the default sound of its type. Broadcasts RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService
  extends IntentService
{
  static final String EXTRA_AUDIO_ITEM = "com.lormelia.takutDJ.SetRingtoneService.AUDIO_ITEM";
  static final String EXTRA_AUDIO_FOLDER = "com.lormelia.takutDJ.SetRingtoneService.AUDIO_FOLDER";
  static final String EXTRA_RINGTONE_TYPE = "com.lormelia.takutDJ.SetRingtoneService.RINGTONE_TYPE";
  static final String ACTION_RINGTONE_SET = "com.lormelia.takutDJ.SetRingtoneService.RINGTONE_SET";
  static final String ACTION_ERROR = "com.lormelia.takutDJ.SetRingtoneService.ERROR";

  public SetRingtoneService()
  {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    Intent result;
    try
    {
      // A missing type extra means TYPE_RINGTONE; a missing item extra makes setSound throw
      // NullPointerException, which the catch turns into ERROR.
      setSound(intent.getParcelableExtra(EXTRA_AUDIO_ITEM), intent.getStringExtra(EXTRA_AUDIO_FOLDER),
        intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
      result = new Intent(ACTION_RINGTONE_SET);
    }
    catch (Exception ex)
    {
      result = new Intent(ACTION_ERROR);
    }
    // The default category lets receivers whose filter names CATEGORY_DEFAULT match this
    // broadcast.
    result.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }

  private void setSound(AudioItem item, String folder, int type)
    throws IOException
  {
    // Any type other than alarm or notification goes to the Ringtones directory, including a
    // combined or unknown value.
    String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
      : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
    // For an asset the url is a path relative to folder, so its last segment still works as the
    // file name.
    String name = Uri.parse(item.url).getLastPathSegment();
    String mimeType = URLConnection.guessContentTypeFromName(name);
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.TITLE, item.title);
    values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
    values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
    values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
    values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
    Uri uri;
    try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.url) : new URL(item.url).openStream())
    {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
      {
        // From Q the media store refuses DATA: it creates the file in the folder given by RELATIVE_PATH
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // A null uri skips the copy; the check after the try block then throws.
        if (uri != null)
        {
          copy(in, getContentResolver().openOutputStream(uri));
        }
      }
      else
      {
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        File file = new File(dir, name);
        // An existing file of the same name is overwritten.
        copy(in, new FileOutputStream(file));
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
      }
    }
    if (uri == null)
    {
      throw new IOException("Cannot add " + name + " to the media store");
    }
    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
  }

  private static void copy(InputStream in, OutputStream out)
    throws IOException
  {
    // Closes out when done but leaves in to the caller's try-with-resources.
    try (OutputStream target = out)
    {
      byte[] buffer = new byte[8192];
      int count;
      while ((count = in.read(buffer)) != -1)
      {
        target.write(buffer, 0, count);
      }
    }
  }
}
