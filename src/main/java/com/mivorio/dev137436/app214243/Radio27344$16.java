/*
 * Fills the owner's track-info fields for the captured item from a TrackInfo callback, then shows
 * the track-info dialog. The title and description always come from the item, while artist, album
 * and year come from trackInfo when it is present.
 */
package com.mivorio.dev137436.app214243;

final class Radio27344$16 implements TrackInfoCallback {
	final Radio27344 owner;
	final AudioItem item;
	Radio27344$16 (Radio27344 owner, AudioItem item) {
		 this.owner = owner;
		 this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		// Show the track info.
		owner.removeDialog(3);
		owner.stopTuningIn();

		// Use the track info if available.
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			// A null trackInfo blanks artist, album and year in one chained assignment, so values
			// from an earlier track are not left behind.
			owner.trackInfoArtist =
			owner.trackInfoAlbum =
			owner.trackInfoYear =
					"";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.showPlayItemTrackInfo();

		owner.showingTrackInfo = true;

		owner.resetTuneIn();
		owner.showDialog(2);
		
	}
}
