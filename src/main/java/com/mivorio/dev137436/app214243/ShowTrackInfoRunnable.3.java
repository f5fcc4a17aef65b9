/*
 * Called with an AudioItem, it removes dialog 3 and shows dialog 2 on the Radio27352. Title and
 * description come from the item, and the other info fields are blanked so values from an earlier
 * track are not shown.
 */
package com.mivorio.dev137436.app214243;

final class ShowTrackInfoRunnable implements Runnable {

	final AudioItem track;
	final Radio27352 radio;
	
	ShowTrackInfoRunnable(Radio27352 httphandle, AudioItem track) {
		this.radio = httphandle;
		this.track = track;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.showControls();
		radio.setFullscreenControlsState();
		radio.trackInfoTitle = track.c;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = track.d;
		radio.showTrackInfoView();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
