/*
 * Callback that fills the radio's track-info fields from a TrackInfo result and item, then
 * replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev137436.app214243;

final class Radio27355$16 implements TrackInfoCallback { 
	final Radio27355 radio;
	final AudioItem item;
	Radio27355$16(Radio27355 radio, AudioItem item) { this.radio = radio; this.item = item; }

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		radio.removeDialog(3);
		Radio27355.clearTrackInfo(radio);
		radio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year left blank.
		if (ti != null) {
			radio.trackInfoArtist = ti.artist;
			radio.trackInfoAlbum = ti.album;
			radio.trackInfoYear = ti.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";			
		} 
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description; // Default description
		Radio27355.updateTrackInfoDisplay(radio);
		radio.showingTrackInfo = true;
		Radio27355.prepareTrackInfo(radio);
		radio.showDialog(2);
	}
}
