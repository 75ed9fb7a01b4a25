/*
 * Closes dialog 3 and shows a long toast saying the track information could not be obtained.
 */
package com.jalvomex.nadadering.doraemon;

import android.widget.Toast;

    final class Audio364753UnableToGetTrackInfoRunnable implements Runnable {
        Audio364753UnableToGetTrackInfoRunnable(Audio364753 audio364753) {
            audio = audio364753;
        }

        @Override
        public final void run() {
            audio.removeDialog(3);
            // The Audio364753 instance serves as the Context for the toast.
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
        final Audio364753 audio;
    }
