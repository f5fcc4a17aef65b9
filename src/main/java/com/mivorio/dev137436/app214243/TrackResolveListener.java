/*
 * On success it passes the ShoutcastInfo to showTrackInfo for the track. On failure, reasons -1
 * and -3 store the HTML in lastBadHtml, and any other reason is ignored.
 */
package com.mivorio.dev137436.app214243;

final class TrackResolveListener implements TrackResolver.TrackResolverListener {
	
	final AudioItem track;
	final Radio27352 radio;
	
	TrackResolveListener(Radio27352 httphandle, AudioItem track) {
		this.radio = httphandle;
		this.track = track;
	}
	
	@Override
	public final void a(ShoutcastInfo info) {
		radio.showTrackInfo(track, info);
	}
	
	@Override
	public final void a(String html, int reason) {
		switch (reason) {
		case -1:
		case -3:
			radio.lastBadHtml = html;
			return;
		}
	}
}
