/*
 * Relays the TrackResolver outcome for one item to Radio27341: a result goes to access$2900, and
 * error codes -3 and -1 keep the response body in lastBadHtml.
 */
package com.mivorio.dev137436.app214243;

final class Radio27341$15 implements TrackResolver.Listener {
	final Radio27341 radio;
	final AudioItem item;

	Radio27341$15(Radio27341 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(ShoutcastInfo info) {
		Radio27341.access$2900(radio, item, info);
	}

	@Override
	public final void onError(String bodyString, int error) {
		switch (error) {
			case -3:
			case -1:
				radio.lastBadHtml = bodyString;
				break;

			default:
				break;
		}
	}
}
