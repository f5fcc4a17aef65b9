/*
 * Immutable snapshot of the seven status values, built by ShoutcastInfoTask from a parsed page,
 * with one shared instance standing for "nothing read".
 */
package com.mivorio.dev137436.app214243;

/**
 * A live stream's status, as the seven values of its SHOUTcast status page (/7.html) give it.
 * online is the stream status: 0 when no source is on the air.
 */
public final class ShoutcastInfo {
    /**
     * All counts zero and an empty title, so getSongTitle keeps its non-null promise even for the
     * empty value.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    /**
     * Package-private, so only code in this package builds instances; the status task passes the
     * page's seventh field as the title.
     */
    ShoutcastInfo(int currentListeners, int online, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one "no data" value; callers compare with it by identity. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** Never null; "" when the server names no song. */
    public String getSongTitle() {
        return songTitle;
    }
}
