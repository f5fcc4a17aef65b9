/*
 * Runs queued download requests on the IntentService worker thread: onHandleIntent reads the
 * source URI, target path and options from intent extras, and downloadFile streams the URI into a
 * file through HttpHelper. Progress and outcome go out as DOWNLOADING, PROGRESS, DOWNLOADED, ERROR
 * or CANCELLED broadcasts. A CANCEL intent handled in onStartCommand on the main thread, or
 * onDestroy, sets the shared cancelled flag and the active listener's flag. The listener hands its
 * flag back from each progress callback. currentUri holds the URI being handled so that cancel
 * requests can be matched against it.
 */
package com.mivorio.dev137436.app214243;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    
    /**
     * Volatile because onStartCommand and onDestroy write it on the main thread while
     * onHandleIntent reads it on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Written by onHandleIntent on the worker thread and compared against by onStartCommand on the
     * main thread, hence volatile.
     */
    private volatile String currentUri;
    
    /**
     * Passed to HttpHelper.saveTo; addBytes keeps a running byte count and onProgress turns each
     * callback into a PROGRESS broadcast.
     */
    private final class DownloadProgress implements HttpHelper.ProgressListener {
        
        private String fromUri;
        long bytesDone;
        boolean cancelled;
        
        DownloadProgress(String fromUri) {
            this.fromUri = fromUri;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, bytesDone);
            }
            // Hands the cancel flag back to HttpHelper as the return value; once the flag is set,
            // no further PROGRESS broadcasts are sent.
            return cancelled;
        }
        
        @Override
        public final void addBytes(long count) {
            bytesDone += count;
        }
        
    }
    
    /**
     * Replaced with a fresh listener for each download so that a cancel request can reach the
     * transfer that is running.
     */
    DownloadProgress activeListener;

    public FileDownloader() {
        super("FileDownloader");
    }
    
    @Override
    public void onDestroy() {
        // Setting both flags means a download still in progress sees the cancel through its
        // listener, and onHandleIntent reports CANCELLED instead of DOWNLOADED.
        cancelled = true;
        if (activeListener != null) {
            activeListener.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * Returns the target file on success or when an existing file is skipped. Returns null for
     * null inputs, or after an IOException that has already been broadcast as ERROR.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        // prepare target file
        File toFile = new File(toPath);
        // A directory target gets a file name guessed from the source URI. If that fails it throws
        // instead of returning null, so broadcastError is not called.
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                //failed to determine destination filename
                throw(new IllegalArgumentException(getString(R.string.unable_to_determine_filename)));
            }
            toFile = new File(toFile, filename);
        }
        // An existing file with overwrite false is returned without any network access or
        // DOWNLOADING broadcast, so onHandleIntent still reports it as DOWNLOADED.
        if (!overwrite && toFile.exists()) {
            //skip this file, but success anyway...
            return toFile;
        }

        // lock WiFi while downloading
        WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Appmaker-FileDownloader");

        try {
            if (wifiLock != null) {
                // Without reference counting, the single release in the finally block drops the
                // lock however often it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    // If acquire is unsupported, the exception is only logged and the download
                    // goes ahead without the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e3) {
                    e3.printStackTrace();
                }
            }

            //broadcast download start
            broadcastDownloading(fromUri, toFile.getAbsolutePath());

            // Each download starts a new listener with bytesDone at zero, so counts never carry
            // over between requests.
            activeListener = new DownloadProgress(fromUri);
            HttpURLConnection connection = null;
            try {
                if (fromUri == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                connection = HttpHelper.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                if (connection != null) {
                    if (unacceptableMimeTypes != null && HttpHelper.hasUnacceptableType(connection, unacceptableMimeTypes)) {
                        // FileNotFoundException is an IOException, so the catch below turns it
                        // into an ERROR broadcast carrying this message.
                        throw(new FileNotFoundException("Unacceptable content-type."));
                    }
                    HttpHelper.saveTo(connection, toFile, activeListener);
                }
            } catch (IOException e2) {
                e2.printStackTrace();
                broadcastError(fromUri, e2.getMessage());
                // A null result tells onHandleIntent that no DOWNLOADED broadcast should be sent.
                toFile = null;
            }
        } finally {
            // Runs after both success and failure, so the lock is not left held once the download
            // ends.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        
        return toFile;
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        final Intent i = new Intent();
        i.setAction("com.mivorio.dev137436.app214243.FileDownloader.broadcast.DOWNLOADING");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.mivorio.dev137436.app214243.extra.FROM_URI", fromUri);
        i.putExtra("com.mivorio.dev137436.app214243.extra.TO_PATH", toPath);
        sendBroadcast(i);
    }

    /**
     * PROGRESS_BYTES carries the value HttpHelper passes to onProgress, and TOTAL_BYTES carries
     * the listener's accumulated addBytes count.
     */
    private void broadcastProgress(String fromUri, long current, long total) {
        final Intent i = new Intent();
        i.setAction("com.mivorio.dev137436.app214243.FileDownloader.broadcast.PROGRESS");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.mivorio.dev137436.app214243.extra.FROM_URI", fromUri);
        i.putExtra("com.mivorio.dev137436.app214243.extra.PROGRESS_BYTES", current);
        i.putExtra("com.mivorio.dev137436.app214243.extra.TOTAL_BYTES", total);
        sendBroadcast(i);
    }

    private void broadcastCancelled(String fromUri) {
        final Intent i = new Intent();
        i.setAction("com.mivorio.dev137436.app214243.FileDownloader.broadcast.CANCELLED");
        i.putExtra("com.mivorio.dev137436.app214243.extra.FROM_URI", fromUri);
        i.addCategory("android.intent.category.DEFAULT");
        sendBroadcast(i);
    }

    private void broadcastError(String fromUri, String errorMessage) {
        final Intent i = new Intent();
        i.setAction("com.mivorio.dev137436.app214243.FileDownloader.broadcast.ERROR");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.mivorio.dev137436.app214243.extra.FROM_URI", fromUri);
        i.putExtra("com.mivorio.dev137436.app214243.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(i);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            //check for cancel action
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev137436.app214243.FileDownloader.action.CANCEL")) {
                String uri = intent.getStringExtra("com.mivorio.dev137436.app214243.extra.FROM_URI");
                //if no URI is specified, or it matches the current one, then cancel
                if (uri == null || (uri.length() > 0 && uri.equals(currentUri))) {
                    cancelled = true;
                    if (activeListener != null) {
                        activeListener.cancelled = true;
                    }
                    broadcastCancelled(currentUri);
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stored in the field before downloading so that cancel requests arriving meanwhile can
        // compare against it.
        currentUri = intent.getStringExtra("com.mivorio.dev137436.app214243.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.mivorio.dev137436.app214243.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev137436.app214243.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev137436.app214243.extra.UNACCEPTABLE_MIME_TYPES");
        // If the extra is absent, existing files are downloaded again and replaced.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app214243.extra.OVERWRITE", true);
        
        if (currentUri != null && toPath != null) {
            File toFile = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);
            // Checked before the result, so a cancelled download reports CANCELLED even when a
            // file was returned.
            if (cancelled) {
                broadcastCancelled(currentUri);
            } else if (toFile != null) {
                boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app214243.extra.AUTOPLAY", false);
                
                //broadcast success if file completed
                final Intent i = new Intent();
                i.setAction("com.mivorio.dev137436.app214243.FileDownloader.broadcast.DOWNLOADED");
                i.addCategory("android.intent.category.DEFAULT");
                i.putExtra("com.mivorio.dev137436.app214243.extra.FROM_URI", currentUri);
                i.putExtra("com.mivorio.dev137436.app214243.extra.TO_PATH", toFile.getAbsolutePath());
                i.putExtra("com.mivorio.dev137436.app214243.extra.AUTOPLAY", autoplay);
                sendBroadcast(i);
            }
        } else {
            // Sent when either FROM_URI or TO_PATH is missing; currentUri may be null here.
            broadcastError(currentUri, getString(R.string.error_invalid_parameters));
        }
    }
}
