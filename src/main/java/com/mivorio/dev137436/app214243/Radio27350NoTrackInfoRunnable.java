/*
 * Runnable that fills the owner's track-info fields from the AudioItem alone, leaving artist,
 * album, year and Shoutcast empty. It then closes dialog 3, hides the info buttons, refreshes the
 * album art and opens dialog 2.
 */
package com.mivorio.dev137436.app214243;

final class Radio27350NoTrackInfoRunnable implements Runnable {
    final Radio27350 owner;
    final AudioItem track;
    
    Radio27350NoTrackInfoRunnable(Radio27350 radio, AudioItem item) {
    	owner = radio;
    	track = item;
    }

	@Override
    public final void run() {
		owner.removeDialog(3);
		owner.stopRotatingRefreshButton();
		owner.hideInfoButtons();
		owner.trackInfoTitle = track.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		owner.setAlbumArtList();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	    
}
