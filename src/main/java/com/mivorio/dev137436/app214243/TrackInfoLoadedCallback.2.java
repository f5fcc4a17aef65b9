/*
 * Fills the radio screen's track-info fields once a lookup finishes. It removes dialog 3, takes
 * the title and description from the item and artist, album and year from the result, refreshes
 * the views and then shows dialog 2.
 */
package com.mivorio.dev137436.app214243;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

	final Radio27346 radio;
	final AudioItem item;
	
	TrackInfoLoadedCallback(Radio27346 r, AudioItem i) {
		radio = r;
		item = i;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.hideRefreshAction();
		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blanked rather than
		// left over from an earlier track.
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
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.resetPlaybackViews();
		radio.showDialog(2);
	}

}
