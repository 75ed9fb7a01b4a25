/*
 * Passes a loaded track, together with its item, to Audio364754.onTrackLoaded, and keeps the
 * message of two kinds of load error on the Audio364754 instance.
 */
package com.jalvomex.nadadering.doraemon;

    /**
     * Track loader listener for one item; a successful load goes to onTrackLoaded.
     */
    final class Audio364754TrackListener implements TrackLoader.TrackListener {
        Audio364754TrackListener(Audio364754 audio364754, AudioItem audioitem) {
            audio = audio364754;
            item = audioitem;
        }

        @Override
        public final void onLoaded(LoadedPlaylist loadedplaylist) {
            Audio364754.onTrackLoaded(audio, item, loadedplaylist);
        }

        @Override
        public final void onError(String errorMessage, int errorCode) {
            // Only ERROR_NO_STREAM and ERROR_UNREADABLE set trackInfoError; every other code
            // returns without any change, and the item is not used on this path.
            if (errorCode != TrackLoader.ERROR_NO_STREAM && errorCode != TrackLoader.ERROR_UNREADABLE) {
                return;
            }
            audio.trackInfoError = errorMessage;
            return;
        }
        final Audio364754 audio;
        final AudioItem item;
    }
