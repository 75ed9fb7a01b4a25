/*
 * Closes dialog 3, pauses playback and opens track dialog 2 for an item with no metadata, keeping
 * only the item's title as the name and its path.
 */
package com.jalvomex.nadadering.doraemon;

    final class Audio364753BlankInfoRunnable implements Runnable {
        Audio364753BlankInfoRunnable(Audio364753 audio364753, AudioItem audioitem) {
            audio = audio364753;
            item = audioitem;
        }

        @Override
        public final void run() {
            audio.removeDialog(3);
            Audio364753.pausePlayback(audio);
            // Here updatePlayButtons runs before the fields are set, while
            // Audio364753PlaylistCallback calls it after setting them.
            Audio364753.updatePlayButtons(audio);
            
            // Album, artist, title and comment are set to empty strings so that updateTrackDetails
            // shows none of the previous selection's metadata.
            audio.selectedName = item.title;
            audio.selectedAlbum = "";
            audio.selectedArtist = "";
            audio.selectedTitle = "";
            audio.selectedComment = "";
            audio.selectedPath = item.path;
            Audio364753.updateTrackDetails(audio);
            audio.trackDialogRequested = true;
            
            audio.showDialog(2);
        }
        final AudioItem item;
        final Audio364753 audio;
    }
