/*
 * Takes the playlist info looked up for one item, then closes dialog 3 and pauses playback. It
 * fills the selection with the item's title as the name, the info's title, artist and album, and
 * the item's path. It then refreshes the track details and play buttons and opens dialog 2.
 */
package com.jalvomex.nadadering.doraemon;

    final class Audio364754PlaylistCallback implements PlaylistLoadCallback {
        Audio364754PlaylistCallback(Audio364754 audio364754, AudioItem audioitem) {
            audio = audio364754;
            item = audioitem;
        }

        @Override
        public final void onResult(PlaylistInfo playlistinfo) {
            audio.removeDialog(3);
            Audio364754.pausePlayback(audio);
            audio.selectedName = item.title;

            // A null result empties the three fields, which gives the same selection that
            // Audio364754BlankInfoRunnable builds.
            if (playlistinfo != null) {
                audio.selectedTitle = playlistinfo.title;
                audio.selectedArtist = playlistinfo.artist;
                audio.selectedAlbum = playlistinfo.album;
            } else {
                audio.selectedAlbum = "";
                audio.selectedArtist = "";
                audio.selectedTitle = "";
            }

            // The comment is always emptied, because the info does not supply one here.
            audio.selectedComment = "";
            audio.selectedPath = item.path;
            Audio364754.updateTrackDetails(audio);
            audio.trackDialogRequested = true;
            Audio364754.updatePlayButtons(audio);
            
            audio.showDialog(2);
        }
        
        final Audio364754 audio;
        final AudioItem item;
    }
