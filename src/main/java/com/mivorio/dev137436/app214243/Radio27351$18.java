/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev137436.app214243;

import android.widget.Toast;

final class Radio27351$18 implements Runnable {
    final Radio27351 radio;

    Radio27351$18(Radio27351 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
