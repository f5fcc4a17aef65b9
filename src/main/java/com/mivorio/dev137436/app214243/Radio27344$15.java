/*
 * Relays the result of a playback lookup for the captured item back to the owning Radio27344.
 */
package com.mivorio.dev137436.app214243;

final class Radio27344$15 implements PlaybackListener.ResultListener {
	final Radio27344 owner;
	final AudioItem item;
	Radio27344$15 (Radio27344 owner, AudioItem item) {
		 this.owner = owner;
		 
		 this.item = item;
	}

	@Override
	public final void onParseStatus(String html, int parseState) {
		// Only parse states -1 and -3 record the HTML on the owner; every other state is ignored.
		switch (parseState) {
		case -1:
		case -3:

			owner.lastBadHtml = html;
			break;

		default:
			break;
		}
	}

	@Override
	public final void onResult(AudioResult result) {
		owner.showTrackInfo(item, result);
	}
}
