/*
 * Receives a track-info lookup result for one audio item, closes dialog 3, copies artist, album
 * and year into the radio's track-info fields, takes title and description from the item itself,
 * clears the SHOUTcast field, then shows dialog 2.
 */
package com.mivorio.dev137436.app214243;

// Listener for when the track information for a track is loaded
final class Radio27342$16 implements TrackInfoCallback {

    final Radio27342 radio;

    final AudioItem item;

    Radio27342$16(final Radio27342 radio, final AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo result) {
		this.radio.removeDialog(3);
		Radio27342.access$5000(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        if (result != null) {
            this.radio.trackInfoArtist = result.artist;
            this.radio.trackInfoAlbum = result.album;
            this.radio.trackInfoYear = result.year;
        }
        else {
            // With no result, each field is set to an empty string so none keeps the previous
            // track's value.
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio27342.access$4800(this.radio);
        this.radio.showingTrackInfo = true;
        Radio27342.access$5200(this.radio);
        this.radio.showDialog(2);
	}
}
