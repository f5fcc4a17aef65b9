/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev137436.app214243;

import android.widget.Toast;

final class Radio27341$18 implements Runnable {
	final Radio27341 radio;
	
	Radio27341$18(Radio27341 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
