package com.mivorio.dev137436.app214243;

/**
 * Listener to retrieve and display a track info
 */
final class Radio27355$15 implements ShoutcastInfoTask.TrackResolverListener {
	final Radio27355 radio;
	final AudioItem item;
	Radio27355$15(Radio27355 radio, AudioItem item) { this.radio = radio; this.item = item; }

	@Override
	public final void onResolved(com.mivorio.dev137436.app214243.ShoutcastInfo shoutcastInfo) {
		Radio27355.showTrackInfo(radio, item, shoutcastInfo);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Keep the returned text for these error codes
		switch (errorCode) {
		// Only error codes -3 and -1 keep the returned text in lastBadHtml. All other codes
		// discard it.
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
