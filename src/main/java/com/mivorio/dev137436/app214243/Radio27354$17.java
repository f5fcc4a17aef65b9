/*
 * Shows the track-info dialog for one AudioItem with only its title and description, leaving
 * artist, album, year and Shoutcast text empty. Like Radio27354$16, it closes dialog 3 first and
 * opens dialog 2 last.
 */
package com.mivorio.dev137436.app214243;

final class Radio27354$17 implements Runnable {
    final Radio27354 radio;
    final AudioItem item;

    Radio27354$17(Radio27354 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio27354.resetTrackInfo(radio);
        Radio27354.hideRefreshAction(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio27354.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
