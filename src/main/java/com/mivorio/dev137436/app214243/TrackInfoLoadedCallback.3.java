/*
 * Fills radio's track-info fields when a TrackInfo lookup completes, then shows dialog 2 after
 * removing dialog 3 and stopping the refresh animation. Title and description come from the item,
 * artist, album and year come from info or are blanked when info is null, and shoutcast is
 * blanked. resetTrackInfoState runs after the fields are set, just before the dialog appears.
 */
package com.mivorio.dev137436.app214243;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio27347 radio;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio27347 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        radio.removeDialog(3);
        radio.stopRefreshAnimation();
        radio.trackInfoTitle = item.title;
        if(info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.resetTrackInfoState();
        radio.showDialog(2);
    }
}
