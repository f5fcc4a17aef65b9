/*
 * Removes dialog 3 and shows unable_to_get_track_info as a long toast; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev137436.app214243;

import android.widget.Toast;

final class Radio27339$18 implements Runnable
{
    final Radio27339 this$0;

    Radio27339$18(Radio27339 radio27339)
    {
        this$0 = radio27339;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
