/*
 * Callback that fills the owner's track-info fields for one AudioItem from a TrackInfo result and
 * opens dialog 2. Before that it closes dialog 3 and stops the refresh button from rotating.
 */
package com.mivorio.dev137436.app214243;

final class Radio27350TrackInfoCallback implements TrackInfoCallback {

	final Radio27350 owner;
    final AudioItem track;
    
    Radio27350TrackInfoCallback(Radio27350 radio, AudioItem item) {
    	owner = radio;
    	track = item;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.stopRotatingRefreshButton();
		owner.trackInfoTitle = track.title;
		// A null TrackInfo still opens the dialog: artist, album and year become empty strings,
		// while the title and description come from the item.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		owner.setAlbumArtList();
		owner.showingTrackInfo = true;
		owner.hideInfoButtons();
		owner.showDialog(2);
    }
    
}
