/*
 * Shows dialog 2 for one item using only its title and description, with artist, album, year and
 * shoutcast fields blank, after removing dialog 3.
 */
package com.mivorio.dev137436.app214243;

final class Radio27340$17 implements Runnable {
	final Radio27340 radio;
	final AudioItem item;
	
	Radio27340$17(Radio27340 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio27340.access$5000(radio);

		Radio27340.access$5200(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		Radio27340.access$4800(radio);

		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
