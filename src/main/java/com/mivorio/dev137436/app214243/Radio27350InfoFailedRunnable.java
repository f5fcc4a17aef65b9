/*
 * Runnable that, when run, removes dialog 3 from the owning Radio27350 and shows a long toast
 * saying the track info could not be obtained.
 */
package com.mivorio.dev137436.app214243;

import android.widget.Toast;

final class Radio27350InfoFailedRunnable implements Runnable {

	final Radio27350 owner;
    
    Radio27350InfoFailedRunnable(Radio27350 radio) {
    	owner = radio;
    }

	@Override
    public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	    
}
