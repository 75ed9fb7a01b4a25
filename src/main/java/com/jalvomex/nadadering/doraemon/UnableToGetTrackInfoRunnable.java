/*
 * Closes dialog 3 on the owner and shows a long toast with the unable-to-get-track-info message.
 */
package com.jalvomex.nadadering.doraemon;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {

    final Audio364757 owner;

    UnableToGetTrackInfoRunnable(final Audio364757 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
