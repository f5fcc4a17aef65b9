/*
 * Result hook shared by the tag-reading tasks.
 */
package com.mivorio.dev137436.app214243;

/** Called on the UI thread by AssetInfoTask and RemoteTrackInfoTask; null when no tag was read. */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
