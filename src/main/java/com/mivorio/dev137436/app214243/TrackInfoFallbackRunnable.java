/*
 * Shows the track info dialog from the AudioItem alone. The title and description come from the
 * item, the other track fields are blanked, and dialog 3 is replaced by dialog 2.
 */
package com.mivorio.dev137436.app214243;

final class TrackInfoFallbackRunnable implements Runnable {
    final Radio27348 radio;
    final AudioItem item;

    TrackInfoFallbackRunnable(Radio27348 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.endTrackInfoLookup();
        // Here the dialog is prepared before the fields are set and applied.
        radio.prepareTrackInfoDialog();
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.applyTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
