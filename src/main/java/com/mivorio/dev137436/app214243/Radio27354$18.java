/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast on the radio.
 */
package com.mivorio.dev137436.app214243;

import android.widget.Toast;

final class Radio27354$18 implements Runnable {
    final Radio27354 radio;

    Radio27354$18(Radio27354 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
