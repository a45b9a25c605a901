/*
 * Callers pass paths to execute(). Each path is deleted on the background thread, and the combined
 * result reaches the listener on the main thread.
 */
package com.lormelia.takutDJ;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread; the listener hears whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Listener {
        void onResult(boolean success);
    }

    private final Listener listener;

    public FileDeleteTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A failed delete still counts as success when the file is already gone. One real
            // failure makes the whole result false, yet the remaining paths are still tried.
            success &= file.delete() || !file.exists();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The listener is optional; without one the result is dropped.
        if (listener != null) {
            listener.onResult(success);
        }
    }
}
