/*
 * Runs TrackInfo.read on a background thread, then hands its result to the callback on the main
 * thread; only files[0] is read, so any further descriptors are ignored.
 */
package com.mivorio.dev137436.app214243;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;

/** Reads the tags of the asset given to execute, closes it, and reports to the callback. */
public final class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements Cancelable {
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        return TrackInfo.read(files[0]);
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
