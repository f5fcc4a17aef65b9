/*
 * Shows track info for an item that has no extra metadata. It closes dialog 3, resets the fields
 * and fills in only the title and description, then opens dialog 2.
 */
package com.mivorio.dev137436.app214243;

final class ShowTrackInfoRunnable implements Runnable {

	final Radio27345 radio;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Radio27345 r,AudioItem ai) {
		radio = r;
		item = ai;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio27345.resetTrackInfo(radio);
		// The display is updated while the fields are still reset. The new values reach the screen
		// through refreshTrackInfoFields below.
		Radio27345.updateTrackInfoDisplay(radio);				
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio27345.refreshTrackInfoFields(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
