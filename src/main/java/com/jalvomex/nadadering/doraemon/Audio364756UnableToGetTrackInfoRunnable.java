/*
 * Removes dialog 3 from the given Audio364756 and shows a long toast with the
 * unable-to-get-track-info string.
 */
package com.jalvomex.nadadering.doraemon;

import android.widget.Toast;

final class Audio364756UnableToGetTrackInfoRunnable implements Runnable {
	final Audio364756 audio;

	Audio364756UnableToGetTrackInfoRunnable(Audio364756 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
