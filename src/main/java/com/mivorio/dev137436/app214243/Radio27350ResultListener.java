/*
 * Listener that passes a resolved ShoutcastInfo for one AudioItem on to the owner. On error codes
 * -3 or -1 it only stores the returned HTML in lastBad7Html, and it ignores any other code.
 */
package com.mivorio.dev137436.app214243;

final class Radio27350ResultListener implements TrackResolver.TrackResolverListener {

	final Radio27350 owner;
    final AudioItem track;
    
    Radio27350ResultListener(Radio27350 radio, AudioItem item) {
    	owner = radio;
    	track = item;
    }

	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo) {
		owner.setShoutcastInfo(track, shoutcastInfo);
    }

	@Override
	public final void onError(String html, int error) {
		switch (error) {
    		case -3:
    		case -1:
    			owner.lastBad7Html = html;
    			break;
		}
	}
    
}
