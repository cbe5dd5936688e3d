/*
 * Removes dialog 3 on the given Audio626966 and shows a long toast saying track info could not be
 * fetched.
 */
package com.pelvitix.monlaferte;

import android.widget.Toast;

final class ToastErrorRunnable implements Runnable {

    ToastErrorRunnable(final Audio626966 outer) {
        super();
    	this.outer = outer;
	}

	@Override
    public final void run() {
		outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	final Audio626966 outer;
}
