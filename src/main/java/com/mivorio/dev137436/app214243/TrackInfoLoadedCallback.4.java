/*
 * Receives a lookup result: it closes dialog 3, ends the lookup, fills the activity's track fields
 * from the item and from the TrackInfo's artist, album and year, and then shows dialog 2.
 */
package com.mivorio.dev137436.app214243;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

    final Radio27348 radio;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio27348 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        radio.removeDialog(3);
        radio.endTrackInfoLookup();
        radio.trackTitle = item.title;
        // A null info still opens the dialog, with a blank artist, album and year.
        if (info != null) {
            radio.trackArtist = info.artist;
            radio.trackAlbum = info.album;
            radio.trackYear = info.year;
        } else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.applyTrackInfo();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
