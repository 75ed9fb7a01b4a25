/*
 * Handles an item whose metadata is unavailable: it closes dialog 3, pauses playback and opens
 * track dialog 2, with the item's title as the name and its path.
 */
package com.jalvomex.nadadering.doraemon;

    final class Audio364754BlankInfoRunnable implements Runnable {
        Audio364754BlankInfoRunnable(Audio364754 audio364754, AudioItem audioitem) {
            audio = audio364754;
            item = audioitem;
        }

        @Override
        public final void run() {
            audio.removeDialog(3);
            Audio364754.pausePlayback(audio);
            // updatePlayButtons runs before the fields are filled, unlike in Audio364754PlaylistCallback.
            Audio364754.updatePlayButtons(audio);
            
            // The metadata fields are emptied explicitly, so updateTrackDetails never shows values
            // left over from an earlier selection.
            audio.selectedName = item.title;
            audio.selectedAlbum = "";
            audio.selectedArtist = "";
            audio.selectedTitle = "";
            audio.selectedComment = "";
            audio.selectedPath = item.path;
            Audio364754.updateTrackDetails(audio);
            audio.trackDialogRequested = true;
            
            audio.showDialog(2);
        }
        final AudioItem item;
        final Audio364754 audio;
    }
