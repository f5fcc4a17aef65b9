/*
 * Shows the captured item's title and description with every other track-info field blank, after
 * dismissing dialog 3 and resetting the tuning-in state.
 */
package com.mivorio.dev137436.app214243;

final class Radio27344$17  implements Runnable {
	final Radio27344 owner;
	final AudioItem item;
	Radio27344$17 (Radio27344 owner, AudioItem item) {
		 this.owner = owner;
		 this.item = item;
	}

	@Override
	public final void run()  {

		owner.removeDialog(3);
		owner.stopTuningIn();
		owner.resetTuneIn();

		// Show the item without further track details.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// The fields are set before showPlayItemTrackInfo and showDialog(2), so both use this
		// item's values.
		owner.showPlayItemTrackInfo();

		owner.showingTrackInfo = true;
		owner.showDialog(2);
		
	}
}
