/*
 * read() fills a mutable holder from MediaMetadataRetriever for either an asset descriptor or a
 * URL string, and gives null for no tags, for any failure, and for a source of another type, whose
 * failed cast is caught as a RuntimeException.
 */
package com.mivorio.dev137436.app214243;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** A file's tags. Any field may be null; the tags hold no description, so it is left null. */
public final class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;

    /**
     * Reads the tags of an asset (closed afterwards) or of a URL; null when none could be read.
     */
    static TrackInfo read(Object source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (source instanceof AssetFileDescriptor) {
                AssetFileDescriptor afd = (AssetFileDescriptor) source;
                try {
                    // The descriptor's offset and length pick the asset's bytes out of its
                    // packaged file; it is closed right after, even when setDataSource throws.
                    retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                // The URL form with a header map is used with an empty map, so no extra headers
                // are sent.
                retriever.setDataSource((String) source, new HashMap<String, String>());
            }
            TrackInfo info = new TrackInfo();
            info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // A file with only a year still yields an object; all four null yields null, so
            // callers never get an empty TrackInfo.
            if (info.title == null && info.artist == null && info.album == null && info.year == null) {
                return null;
            }
            return info;
        } catch (RuntimeException | IOException e) {
            return null;
        } finally {
            try {
                // The retriever is released on every path, the early null returns included.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
