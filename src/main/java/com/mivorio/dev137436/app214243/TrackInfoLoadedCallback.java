/*
 * Fills the radio's track-info fields for an item once track info arrives, then marks the info as
 * showing and opens dialog 2.
 */
package com.mivorio.dev137436.app214243;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	
	final Radio27345 radio;
	final AudioItem item;
			
	TrackInfoLoadedCallback(Radio27345 r,AudioItem ai) {
		radio = r;
		item = ai;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		Radio27345.resetTrackInfo(radio);					
		radio.trackInfoTitle = item.title;
		// A null info still opens the dialog, with artist, album and year set to empty strings
		// instead of null.
		if(info!=null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";			
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio27345.refreshTrackInfoFields(radio);					
		radio.showingTrackInfo = true;
		// The display is updated only after the fields are set and showingTrackInfo is true, so it
		// reflects the new values.
		Radio27345.updateTrackInfoDisplay(radio);				
		radio.showDialog(2);
	}
}
