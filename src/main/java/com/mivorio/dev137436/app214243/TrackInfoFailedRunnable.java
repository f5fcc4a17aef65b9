/*
 * Runs after a failed track-info lookup: it removes dialog 3 and shows a long toast saying the
 * track info couldn't be fetched.
 */
package com.mivorio.dev137436.app214243;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {

	final Radio27346 radio;
	
	TrackInfoFailedRunnable(Radio27346 r) {
		radio = r;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
