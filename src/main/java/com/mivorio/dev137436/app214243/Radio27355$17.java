/*
 * Runnable that shows track info from only the item's title and description, blanking artist,
 * album, year and Shoutcast fields, and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev137436.app214243;

final class Radio27355$17 implements Runnable { 
	final Radio27355 radio;
	final AudioItem item;
	Radio27355$17(Radio27355 radio, AudioItem item) { this.radio = radio; this.item = item; }

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio27355.clearTrackInfo(radio);
		Radio27355.prepareTrackInfo(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description; // Default description
		Radio27355.updateTrackInfoDisplay(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
