/*
 * Runnable that opens the track-info dialog for an AudioItem using only its title and description,
 * with every other info field set to an empty string.
 */
package com.mivorio.dev137436.app214243;

final class RadioTrackStarter implements Runnable {
    final AudioItem item;
    final Radio27343 radio;

    RadioTrackStarter(Radio27343 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio27343.access$5000(radio);
        Radio27343.access$5200(radio);
        // Fills the same fields that RadioInfoLoader fills when its TrackInfo is null.
        radio.trackInfoTitle = this.item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        Radio27343.access$4800(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
