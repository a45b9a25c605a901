/*
 * Subclasses supply load(), which runs on the worker thread, and deliver(), which runs on the main
 * thread. doInBackground keeps only the first parameter in param and turns any exception from load
 * into the error field and a null result. deliverTo routes that outcome to a TrackInfoListener.
 */
package com.lormelia.takutDJ;

import android.os.AsyncTask;

/**
 * Loads one item's metadata in the background and hands the result to deliver on the main
 * thread. A cancelled task delivers nothing: AsyncTask then calls onCancelled, not onPostExecute.
 */
abstract class MetadataLoadTask<P, R>
  extends AsyncTask<P, Void, R>
{
  /** The parameter given to execute. */
  P param;
  /** What load threw, or null. */
  Exception error;

  /** Runs on the background thread. */
  abstract R load(P param)
    throws Exception;

  /** Runs on the main thread with load's result (null and error set when it threw). */
  abstract void deliver(R result);

  /** Hands read tags to a listener: the tags (null when the file has none), or the failure. */
  final void deliverTo(TrackInfoListener listener, TrackInfo info)
  {
    // error is checked first because a null info alone can't tell "no tags" from a failed load.
    if (error != null)
    {
      listener.onInfoFailed();
    }
    else
    {
      listener.onInfoLoaded(info);
    }
  }

  @SafeVarargs
  @Override
  protected final R doInBackground(P... params)
  {
    // Only the first parameter is used; calling execute() with none throws
    // ArrayIndexOutOfBoundsException.
    param = params[0];
    try
    {
      return load(param);
    }
    catch (Exception ex)
    {
      error = ex;
      return null;
    }
  }

  @Override
  protected final void onPostExecute(R result)
  {
    deliver(result);
  }
}
