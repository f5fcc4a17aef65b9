/*
 * Opens the track-info dialog for an item without any lookup data, applying the same state reset
 * as the lookup callback, so artist, album, year and shoutcast text are blanked.
 */
package com.mivorio.dev137436.app214243;

final class Radio27351$17 implements Runnable {
    final AudioItem item;
    final Radio27351 radio;

    Radio27351$17(Radio27351 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only the item's title and description.
        radio.removeDialog(3);
        radio.pendingTrackTask = null;
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
