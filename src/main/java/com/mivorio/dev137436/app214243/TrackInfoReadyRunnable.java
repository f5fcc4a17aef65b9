/*
 * Shows track info without any lookup result: it removes dialog 3 and resets the playback views.
 * Title and description come from the item, all other fields are blanked, and the views are
 * refreshed before dialog 2 opens.
 */
package com.mivorio.dev137436.app214243;

final class TrackInfoReadyRunnable implements Runnable {

	final Radio27346 radio;
	final AudioItem item;
	
	TrackInfoReadyRunnable(Radio27346 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.hideRefreshAction();
		radio.resetPlaybackViews();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
