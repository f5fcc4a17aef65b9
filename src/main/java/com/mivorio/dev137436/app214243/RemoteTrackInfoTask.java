/*
 * Runs TrackInfo.read off the UI thread on the first URL given to execute (any others are ignored)
 * and passes its result, null included, to the callback on the UI thread.
 */
package com.mivorio.dev137436.app214243;

import android.os.AsyncTask;

/** Reads the tags of the audio file at the URL given to execute and reports to the callback. */
public final class RemoteTrackInfoTask extends AsyncTask<String, Void, TrackInfo> implements Cancelable {
    private final TrackInfoCallback callback;

    public RemoteTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        return TrackInfo.read(urls[0]);
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
