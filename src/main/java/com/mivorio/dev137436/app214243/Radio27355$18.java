/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev137436.app214243;

import android.widget.Toast;

final class Radio27355$18 implements Runnable { 
	final Radio27355 radio;
	Radio27355$18(Radio27355 radio) { this.radio = radio; }

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
