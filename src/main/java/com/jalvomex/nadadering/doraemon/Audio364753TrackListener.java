/*
 * Forwards a loaded track for its item to Audio364753.onTrackLoaded, and records the message of
 * two kinds of load error on the Audio364753 instance.
 */
package com.jalvomex.nadadering.doraemon;

    /**
     * Track loader listener for one item; a successful load is handed to onTrackLoaded.
     */
    final class Audio364753TrackListener implements TrackLoader.TrackListener {
        Audio364753TrackListener(Audio364753 audio364753, AudioItem audioitem) {
            audio = audio364753;
            item = audioitem;
        }

        @Override
        public final void onLoaded(LoadedPlaylist loadedplaylist) {
            Audio364753.onTrackLoaded(audio, item, loadedplaylist);
        }

        @Override
        public final void onError(String errorMessage, int errorCode) {
            // Only ERROR_NO_STREAM and ERROR_UNREADABLE store their message in trackInfoError; any
            // other code is dropped, and no dialog or playback state changes here.
            if (errorCode != TrackLoader.ERROR_NO_STREAM && errorCode != TrackLoader.ERROR_UNREADABLE) {
                return;
            }
            audio.trackInfoError = errorMessage;
            return;
        }
        final Audio364753 audio;
        final AudioItem item;
    }
