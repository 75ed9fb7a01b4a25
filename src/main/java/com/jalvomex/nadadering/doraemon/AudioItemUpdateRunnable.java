/*
 * Opens dialog 2 for one AudioItem with only its title and path filled and every other info field
 * blank, after closing dialog 3 and pausing playback.
 */
package com.jalvomex.nadadering.doraemon;

final class AudioItemUpdateRunnable implements Runnable {

    final Audio364757 owner;
    final AudioItem item;

    AudioItemUpdateRunnable(final Audio364757 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.pausePlayback();
        owner.updatePlayButtons();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoFile = item.path;
        // The details are refreshed only after every field is set, so no old value is shown.
        owner.updateTrackDetails();
        owner.trackInfoShown = true;
        owner.showDialog(2);
    }

}
