/*
 * Fills Radio27340's track-info fields for one item from a TrackInfo lookup and then shows dialog
 * 2, after first removing dialog 3.
 */
package com.mivorio.dev137436.app214243;

final class Radio27340$16 implements TrackInfoCallback {
	final Radio27340 radio;
	final AudioItem item;

	Radio27340$16(Radio27340 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio27340.access$5000(radio);

		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		Radio27340.access$4800(radio);

		radio.showingTrackInfo = true;
		Radio27340.access$5200(radio);
		radio.showDialog(2);
	}
}
