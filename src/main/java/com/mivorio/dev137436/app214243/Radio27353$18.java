/*
 * Runnable that removes dialog 3 on the radio and shows a toast with the unable_to_get_track_info
 * string.
 */
package com.mivorio.dev137436.app214243;

import android.widget.Toast;

final class Radio27353$18 implements Runnable
{
    final Radio27353 radio;
    
    @Override
    public final void run()
    {
        this.radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
    
    Radio27353$18(final Radio27353 radio)
    {
        this.radio = radio;
    }
}
