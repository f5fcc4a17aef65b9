/*
 * Shows track details for one AudioItem once TrackInfo arrives. It closes dialog 3, resets and
 * fills the radio's track-info fields from the item and the TrackInfo, refreshes the views and
 * hides the refresh action, then opens dialog 2.
 */
package com.mivorio.dev137436.app214243;

final class Radio27354$16 implements TrackInfoCallback {
    final Radio27354 radio;
    final AudioItem item;

    Radio27354$16(Radio27354 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info2) {
        radio.removeDialog(3);
        Radio27354.resetTrackInfo(radio);
        radio.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with empty artist, album and year.
        if (info2 != null) {
            radio.trackInfoArtist = info2.artist;
            radio.trackInfoAlbum = info2.album;
            radio.trackInfoYear = info2.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio27354.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        Radio27354.hideRefreshAction(radio);
        radio.showDialog(2);
    }
}
