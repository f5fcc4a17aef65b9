/*
 * Closes dialog 3 and shows a long toast, with the radio as context, saying track info could not
 * be obtained.
 */
package com.mivorio.dev137436.app214243;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
	
	final Radio27345 radio;
	
	UnableToGetInfoRunnable(Radio27345 r) {
		radio = r;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
