/*
 * A playlist screen on AudioScreen, wired to its playlist manager's last-playlist hooks. Unlike
 * the numbered screens beside it, its helpers are instance methods. Its factory overrides return
 * the AudioItem helper classes and UnableToGetTrackInfoRunnable, each given this screen.
 * trackInfoShown answers isTrackInfoShown until onTrackInfoClosed clears it, and lastErrorLocation
 * is what trackError reports.
 */
package com.jalvomex.nadadering.doraemon;

/** The Audio364757 playlist screen. */
public class Audio364757 extends AudioScreen {
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoFile;
    boolean trackInfoShown;
    String lastErrorLocation;

    public Audio364757() {
        super("audio364757", Audio364757_PlaylistManager.class, Audio364757_PlaylistManager.getActionPrefix(),
                Audio364757_PlaylistManager::createLoadIntent, Audio364757_PlaylistManager::setLastPlaylist,
                Audio364757_PlaylistManager::getLastPlaylist);
    }

    void onTrackLoaded(AudioItem item, LoadedPlaylist loaded) {
        playStream(loaded);
    }

    void pausePlayback() {
        pausePlayer();
    }

    void updateTrackDetails() {
        // The year label goes with the values in this order: title, artist, album, year, comment,
        // file.
        setTrackDetails(R.string.track_details_year, infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoFile);
    }

    void updatePlayButtons() {
        updateButtons();
    }

    @Override
    TrackLoader.TrackListener trackListener(AudioItem item) {
        return new AudioItemTrackListener(this, item);
    }

    @Override
    PlaylistLoadCallback infoCallback(AudioItem item) {
        return new AudioItemPlaylistCallback(this, item);
    }

    @Override
    Runnable blankInfo(AudioItem item) {
        return new AudioItemUpdateRunnable(this, item);
    }

    @Override
    Runnable infoFailed() {
        return new UnableToGetTrackInfoRunnable(this);
    }

    @Override
    boolean isTrackInfoShown() {
        return trackInfoShown;
    }

    @Override
    void onTrackInfoClosed() {
        trackInfoShown = false;
        // The buttons are refreshed only after the flag is cleared.
        updatePlayButtons();
    }

    @Override
    String trackError() {
        return lastErrorLocation;
    }
}
