/*
 * Runs as a started service. onStartCommand queues one Job per FROM_URI on a single-thread
 * executor, so downloads run one after another, and it ignores a second request for a URI that is
 * still pending. Job.run does the HTTP transfer on the worker thread and reports through local
 * broadcasts. Its cleanup then returns to the main thread to drop the job and stop the service
 * once no jobs remain. Cancellation reaches the worker through the volatile cancelled flag and by
 * disconnecting the live connection.
 */
package com.lormelia.takutDJ;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one job at a time on a worker thread. Each job reports
 * DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR
 * (ERROR_MESSAGE), every broadcast carrying the job's extras. CANCEL (FROM_URI) stops that job;
 * a job that doesn't end DOWNLOADED leaves no file behind.
 */
public class FileDownloader extends Service {
    static final String ACTION_CANCEL = "com.lormelia.takutDJ.FileDownloader.action.CANCEL";
    static final String EXTRA_ACCEPT_HEADER = "com.lormelia.takutDJ.extra.ACCEPT_HEADER";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.lormelia.takutDJ.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_PROGRESS_BYTES = "com.lormelia.takutDJ.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.lormelia.takutDJ.extra.TOTAL_BYTES";
    private static final String BROADCAST = "com.lormelia.takutDJ.FileDownloader.broadcast.";
    /**
     * Minimum gap in milliseconds between two PROGRESS broadcasts of the same job.
     */
    private static final long PROGRESS_INTERVAL = 500;

    /** Jobs not yet finished, by FROM_URI; touched on the main thread only. */
    private final Map<String, Job> jobs = new HashMap<>();
    private ExecutorService executor;
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
        // Main-thread handler, so the jobs map is only ever touched on the main thread, even when
        // a job finishes on the worker.
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        Job job = jobs.get(fromUri);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            if (job != null) {
                job.cancel();
            } else if (jobs.isEmpty()) {
                stopSelf();
            }
        } else if ((job == null) && (fromUri != null)) {
            job = new Job(intent);
            jobs.put(fromUri, job);
            executor.execute(job);
        }
        // The service is not restarted after the system kills it, so unfinished jobs are not
        // resumed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Jobs that are still queued run after shutdown(), but they see cancelled, skip the
        // connection and report CANCELLED.
        for (Job job : jobs.values()) {
            job.cancel();
        }
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private final class Job implements Runnable {
        final Bundle extras;
        final String fromUri;
        final File file;
        /**
         * Written by cancel() on the main thread and read by the worker, hence volatile.
         */
        volatile boolean cancelled;
        /**
         * Published by download() so cancel() on the main thread can disconnect a transfer in
         * progress.
         */
        volatile HttpURLConnection connection;
        /** Set once the job opens its file, so a file it didn't write is never deleted. */
        boolean writing;

        Job(Intent intent) {
            extras = intent.getExtras();
            fromUri = extras.getString(AudioCacheService.EXTRA_FROM_URI);
            file = new File(extras.getString(AudioCacheService.EXTRA_TO_PATH));
        }

        /** Disconnecting ends a read that is waiting for data. */
        void cancel() {
            cancelled = true;
            // Read once into a local variable, so the null check and the disconnect act on the
            // same connection.
            HttpURLConnection c = connection;
            if (c != null) c.disconnect();
        }

        @Override
        public void run() {
            // This default covers a job cancelled before it starts; it then reports CANCELLED
            // without ever connecting.
            String result = "CANCELLED";
            String message = null;
            try {
                if (!cancelled) {
                    send(new Intent(BROADCAST + "DOWNLOADING"));
                    download();
                    result = "DOWNLOADED";
                }
            } catch (IOException e) {
                // Once cancelled, the IOException caused by the disconnect or by the cancel checks
                // is reported as CANCELLED, not as ERROR.
                if (!cancelled) {
                    result = "ERROR";
                    message = (e.getMessage() != null) ? e.getMessage() : e.toString();
                }
            } finally {
                // Releases the connection on every path, including errors and cancellation.
                if (connection != null) connection.disconnect();
            }
            if (writing && !"DOWNLOADED".equals(result)) file.delete();
            Intent intent = new Intent(BROADCAST + result);
            if (message != null) intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
            send(intent);
            // The bookkeeping is posted after the final broadcast has been sent. When the last job
            // is removed, the service stops itself.
            handler.post(() -> {
                jobs.remove(fromUri);
                if (jobs.isEmpty()) stopSelf();
            });
        }

        private void download() throws IOException {
            HttpURLConnection c = (HttpURLConnection)new URL(fromUri).openConnection();
            connection = c;
            // cancel() may have run before connection was set, found it null and disconnected
            // nothing; this check catches that case.
            if (cancelled) throw new IOException("cancelled");
            String accept = extras.getString(EXTRA_ACCEPT_HEADER);
            if (accept != null) c.setRequestProperty("Accept", accept);
            int code = c.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + c.getResponseMessage() + ": " + fromUri);
            }
            String type = c.getContentType();
            ArrayList<String> refused = extras.getStringArrayList(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if ((type != null) && (refused != null)) {
                // Parameters and case are stripped, so "Audio/MPEG; charset=x" becomes
                // "audio/mpeg". Entries in the refused list therefore only match when written
                // lowercase and without parameters.
                type = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (refused.contains(type)) throw new IOException("Unacceptable content type " + type + ": " + fromUri);
            }
            // -1 when the server gives no length; TOTAL_BYTES then carries -1.
            long total = c.getContentLength();
            long done = 0;
            // Starting at 0 makes the first chunk read always trigger a PROGRESS broadcast.
            long lastReport = 0;
            byte[] buffer = new byte[16384];
            // Set before the streams open, so a failure while opening or copying still deletes
            // whatever file the job created.
            writing = true;
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // A read that was waiting when the connection was dropped throws by itself;
                    // this check covers a read that returned data just as cancel() ran.
                    if (cancelled) throw new IOException("cancelled");
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= PROGRESS_INTERVAL) {
                        lastReport = now;
                        Intent progress = new Intent(BROADCAST + "PROGRESS");
                        progress.putExtra(EXTRA_PROGRESS_BYTES, done);
                        progress.putExtra(EXTRA_TOTAL_BYTES, total);
                        send(progress);
                    }
                }
            }
        }

        /** Adds the job's extras and the category the receivers filter on. */
        private void send(Intent intent) {
            intent.putExtras(extras).addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(intent);
        }
    }
}
