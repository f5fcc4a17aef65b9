/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using radio as
 * the toast's context.
 */
package com.mivorio.dev137436.app214243;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio27347 radio;

    TrackInfoErrorRunnable(Radio27347 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
