/*
 * Handles a finished track-info lookup for one item: it closes dialog 3, clears the radio's
 * pending task and item, fills title, artist, album, year and description, resets scrolling and
 * opens dialog 2.
 */
package com.mivorio.dev137436.app214243;

final class Radio27351$16 implements TrackInfoCallback {
    final AudioItem item;
    final Radio27351 radio;

    Radio27351$16(Radio27351 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.pendingTrackTask = null;
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;

        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            // A null result blanks the lookup fields, so stale values from an earlier lookup are
            // not shown.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
