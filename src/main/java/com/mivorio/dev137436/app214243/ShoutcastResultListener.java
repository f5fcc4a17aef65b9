/*
 * Receives the result of resolving stream info for one item: success passes the info to the radio
 * screen for display, and error codes -3 and -1 store the returned content in lastBadHtml.
 */
package com.mivorio.dev137436.app214243;

final class ShoutcastResultListener implements TrackResolver.TrackResolverListener {

	final Radio27346 radio;
	final AudioItem item;
	
	ShoutcastResultListener(Radio27346 r, AudioItem i) {
		radio = r;
		item = i;
	}
	
	@Override
	public final void onResolved(ShoutcastInfo shoutcastInfo) {
		radio.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onResolveError(String content, int errorCode) {
		switch (errorCode) {
			case -3:
			case -1: {
				// Other error codes are ignored.
				radio.lastBadHtml = content;
			}
		}
	}

}
