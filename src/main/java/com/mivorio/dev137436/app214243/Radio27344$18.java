/*
 * Dismisses dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev137436.app214243;

final class Radio27344$18  implements Runnable {
	final Radio27344 owner;
	Radio27344$18 (Radio27344 owner) {
		 this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		android.widget.Toast.makeText(owner, 
				R.string.unable_to_get_track_info, android.widget.Toast
		.LENGTH_LONG).show();
	}
}
