/*
 * Forwards a finished track load for one AudioItem to the owner's onTrackLoaded.
 */
package com.jalvomex.nadadering.doraemon;

final class AudioItemTrackListener implements TrackLoader.TrackListener {

    final AudioItem item;
    final Audio364757 owner;

    AudioItemTrackListener(final Audio364757 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadedPlaylist loadedPlaylist) {
        owner.onTrackLoaded(item, loadedPlaylist);
    }

    @Override
    public final void onError(String playlistLocation, int errorNumber) {
        // Only unreadable and no-stream errors record the failing location on the owner; any other
        // error number is ignored.
        switch (errorNumber) {
            case TrackLoader.ERROR_UNREADABLE:
            case TrackLoader.ERROR_NO_STREAM:
                owner.lastErrorLocation = playlistLocation;
                break;
        }
    }
}
