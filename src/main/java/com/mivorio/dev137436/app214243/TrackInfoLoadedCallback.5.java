/*
 * Receives the fetched TrackInfo for an AudioItem, fills the radio's track-info fields, then
 * removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev137436.app214243;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

	final AudioItem track;
	final Radio27352 radio;
	
	TrackInfoLoadedCallback(Radio27352 httphandle, AudioItem track) {
		this.radio = httphandle;
		this.track = track;
	}
	
	@Override
	public final void a(TrackInfo objTrackInfo) {
		radio.removeDialog(3);
		radio.showControls();
		radio.trackInfoTitle = track.c;
		// A null TrackInfo blanks artist, album and year rather than keeping the previous track's
		// values; the shoutcast field is always cleared.
		if (objTrackInfo != null) {
			radio.trackInfoArtist = objTrackInfo.c;
			radio.trackInfoAlbum = objTrackInfo.d;
			radio.trackInfoYear = objTrackInfo.e;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = track.d;
		radio.showTrackInfoView();
		radio.showingTrackInfo = true;
		radio.setFullscreenControlsState();
		radio.showDialog(2);
	}
}
