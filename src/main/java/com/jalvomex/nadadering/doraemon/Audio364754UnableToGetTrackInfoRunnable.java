/*
 * Removes dialog 3 and shows a long toast reporting that the track information could not be
 * obtained.
 */
package com.jalvomex.nadadering.doraemon;

import android.widget.Toast;

    final class Audio364754UnableToGetTrackInfoRunnable implements Runnable {
        Audio364754UnableToGetTrackInfoRunnable(Audio364754 audio364754) {
            audio = audio364754;
        }

        @Override
        public final void run() {
            audio.removeDialog(3);
            // The Audio364754 instance serves as the Context for the toast.
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
        final Audio364754 audio;
    }
