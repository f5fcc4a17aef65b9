/*
 * Passes the track-resolver outcome for one audio item back to the radio. A result goes to
 * Radio27345.showTrackInfo with the stored item, and an error only records its HTML.
 */
package com.mivorio.dev137436.app214243;

import com.mivorio.dev137436.app214243.ShoutcastInfoTask.TrackResolverListener;

final class AudioItemResultListener implements TrackResolverListener {
						
	final Radio27345 radio;
	final AudioItem item;
							
	AudioItemResultListener(Radio27345 r,AudioItem ai) {
		radio = r;
		item = ai;
	}
		
	@Override
	public final void onResult(ShoutcastInfo info) {
		Radio27345.showTrackInfo(radio,item,info);
	}

	@Override
	public final void onError(String html, int error_code) {
		// Only codes -3 and -1 store the HTML in lastErrorHtml. Any other code leaves the earlier
		// value untouched.
		switch(error_code) {
		case -3:
		case -1:
			radio.lastErrorHtml = html;
			break;
		default:
			break;
		}
	}
}
