/*
 * A parcelable value for one playlist entry whose TrackType decides how AudioService loads it and
 * what the screens offer for it. Identity goes by uri alone: two items are the same when their
 * non-null uris are equal, whatever their texts.
 */
package com.mivorio.dev137436.app214243;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: where it is played from, its type word and the texts shown for it.
 */
public class AudioItem implements Parcelable {

    /**
     * The track type words of the radios' track_types arrays.
     */
    public enum TrackType {
        STREAM, FILE, ASSET, PODCAST;

        /**
         * The word as it stands in a track_types array: "stream", "file", "asset" or "podcast".
         */
        public static TrackType fromWord(String word) {
            // Trimmed and upper-cased with Locale.US, so " Podcast " gives PODCAST whatever the
            // device language; any other word throws IllegalArgumentException.
            return valueOf(word.trim().toUpperCase(Locale.US));
        }

        public String word() {
            // The inverse of fromWord: PODCAST gives "podcast".
            return name().toLowerCase(Locale.US);
        }

        // A live stream: no download, no ringtone, SHOUTcast track info.
        public boolean isLive() {
            return this == STREAM;
        }
    }

    public String uri;
    public TrackType type;
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;

    /**
     * artist, album and year are left null here.
     */
    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * A sentinel that matches no row: it has no uri.
     */
    public static AudioItem empty() {
        return new AudioItem(null, "", "", TrackType.FILE);
    }

    // A file inside the APK's assets, under the playlist folder.
    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    // A remote audio file that can be downloaded to the cache.
    public boolean isDownloadable() {
        return type == TrackType.FILE;
    }

    // The uri is a URL worth showing, as when sharing.
    public boolean isRemote() {
        // True for STREAM, FILE and PODCAST.
        return type != TrackType.ASSET;
    }

    public boolean isSameAs(AudioItem other) {
        // A null uri never matches, so two empty() items are not the same as each other.
        return other != null && uri != null && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // A null first item gives false; a null second one is handled by isSameAs.
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here must match createFromParcel exactly, since a parcel has no field
        // names; type goes as its enum name.
        out.writeString(uri);
        out.writeString(type.name());
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The null title and description are placeholders, overwritten just below in write
            // order.
            AudioItem item = new AudioItem(in.readString(), null, null, TrackType.valueOf(in.readString()));
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
