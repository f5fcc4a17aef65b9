/*
 * Takes loaded track details and fills the radio's track-info fields from them and from the
 * AudioItem. It then marks track info as showing and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev137436.app214243;

final class RadioInfoLoader implements TrackInfoCallback {

    final Radio27343 radio;
    final AudioItem item;

    RadioInfoLoader(Radio27343 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio27343.access$5000(radio);
        radio.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // so values from an earlier track are not shown.
        if(trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        Radio27343.access$4800(radio);
        radio.showingTrackInfo = true;
        Radio27343.access$5200(radio);
        radio.showDialog(2);
    }
}
