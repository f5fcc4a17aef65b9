/*
 * Shows dialog 2 for an item using only its own title and description, after removing dialog 3,
 * stopping the refresh animation and resetting state. Artist, album, year and shoutcast are
 * blanked before the views are refreshed and showingTrackInfo is set.
 */
package com.mivorio.dev137436.app214243;

final class ShowTrackInfoRunnable implements Runnable {
    final Radio27347 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio27347 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.stopRefreshAnimation();
        radio.resetTrackInfoState();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
