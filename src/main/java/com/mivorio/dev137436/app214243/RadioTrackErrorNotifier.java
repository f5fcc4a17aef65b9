/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev137436.app214243;

import android.widget.Toast;

final class RadioTrackErrorNotifier implements Runnable {

    final Radio27343 radio;

    RadioTrackErrorNotifier(Radio27343 radio) {
        super();
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
