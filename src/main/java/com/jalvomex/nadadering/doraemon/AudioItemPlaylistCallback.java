/*
 * Fills the owner's track-info fields for one AudioItem from a playlist lookup result, then closes
 * dialog 3, pauses playback, refreshes the details and play buttons and opens dialog 2.
 */
package com.jalvomex.nadadering.doraemon;

final class AudioItemPlaylistCallback implements PlaylistLoadCallback {

    final Audio364757 owner;
    final AudioItem item;

    AudioItemPlaylistCallback(final Audio364757 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(PlaylistInfo playlistInfo) {
        owner.removeDialog(3);
        owner.pausePlayback();
        owner.infoTitle = item.title;
        // A null result blanks artist, album and year so values from an earlier track do not
        // remain.
        if (playlistInfo != null) {
            owner.infoArtist = playlistInfo.artist;
            owner.infoAlbum = playlistInfo.album;
            owner.infoYear = playlistInfo.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoComment = "";
        owner.infoFile = item.path;
        owner.updateTrackDetails();
        owner.trackInfoShown = true;
        owner.updatePlayButtons();
        owner.showDialog(2);
    }
}
