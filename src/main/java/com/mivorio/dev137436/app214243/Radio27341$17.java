/*
 * Shows dialog 2 for one item using only its title and description, with artist, album, year and
 * shoutcast fields blank, after removing dialog 3.
 */
package com.mivorio.dev137436.app214243;

final class Radio27341$17 implements Runnable {
	final Radio27341 radio;
	final AudioItem item;
	
	Radio27341$17(Radio27341 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio27341.access$5000(radio);

		Radio27341.access$5200(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		Radio27341.access$4800(radio);

		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
