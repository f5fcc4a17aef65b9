package com.mivorio.dev137436.app214243;

import android.widget.Toast;

// Shows a toast message when the track info could not be obtained
final class Radio27342$18 implements Runnable {

    final Radio27342 radio;

    Radio27342$18(final Radio27342 radio) {
		super();
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
	}
}
