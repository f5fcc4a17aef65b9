package com.mivorio.dev137436.app214243;

import android.media.MediaMetadataRetriever;

/** A file's tags. Any field may be null; the tags hold no description, so it is left null. */
public final class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;

    /** The tags of the retriever's data source, or null when it holds none of them. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (info.title == null && info.artist == null && info.album == null && info.year == null) {
            return null;
        }
        return info;
    }
}
