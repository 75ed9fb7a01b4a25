/*
 * Runs when one item's info load ends: dismisses dialog 3, pauses playback, writes every selected
 * field of the screen from the item and the info, pushes them into dialog 2 and shows it.
 */
package com.jalvomex.nadadering.doraemon;

    /**
     * Fills the selected-track fields for item from the playlist info, then opens dialog 2.
     */
    final class Audio364753PlaylistCallback implements PlaylistLoadCallback {
        Audio364753PlaylistCallback(Audio364753 audio364753, AudioItem audioitem) {
            audio = audio364753;
            item = audioitem;
        }

        @Override
        public final void onResult(PlaylistInfo playlistinfo) {
            // Dialog 3 is dismissed before any field is written.
            audio.removeDialog(3);
            Audio364753.pausePlayback(audio);
            audio.selectedName = item.title;

            // A null info blanks title, artist and album instead of leaving the previous track's
            // values in place.
            if (playlistinfo != null) {
                audio.selectedTitle = playlistinfo.title;
                audio.selectedArtist = playlistinfo.artist;
                audio.selectedAlbum = playlistinfo.album;
            } else {
                audio.selectedAlbum = "";
                audio.selectedArtist = "";
                audio.selectedTitle = "";
            }

            audio.selectedComment = "";
            audio.selectedPath = item.path;
            Audio364753.updateTrackDetails(audio);
            // Set before showDialog(2) runs.
            audio.trackDialogRequested = true;
            // Unlike the blank-info runnable, the buttons are refreshed after the flag is set.
            Audio364753.updatePlayButtons(audio);
            
            audio.showDialog(2);
        }
        
        final Audio364753 audio;
        final AudioItem item;
    }
