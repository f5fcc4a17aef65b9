/*
 * Fills Radio27341's track-info fields for one item from a TrackInfo lookup and then shows dialog
 * 2, after first removing dialog 3.
 */
package com.mivorio.dev137436.app214243;

final class Radio27341$16 implements TrackInfoCallback {
	final Radio27341 radio;
	final AudioItem item;

	Radio27341$16(Radio27341 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio27341.access$5000(radio);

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

		Radio27341.access$4800(radio);

		radio.showingTrackInfo = true;
		Radio27341.access$5200(radio);
		radio.showDialog(2);
	}
}
