/*
 * A playlist screen on AudioScreen, wired to its playlist manager's loaded-playlist hooks, with
 * the same steps as Audio364753 but its own fields. Its helper classes fill the track fields, call
 * populateTrackFields to push them into dialog 2 under the genre label, and set trackInfoReady
 * before showing that dialog. onTrackInfoClosed clears the flag and refreshes the buttons.
 */
package com.jalvomex.nadadering.doraemon;

/** The Audio364756 playlist screen. */
public class Audio364756 extends AudioScreen {
    /**
     * Both helpers that open dialog 2 fill this from item.title, not from the loaded info.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackFile;
    boolean trackInfoReady;
    /**
     * Set by the track listener only for ERROR_NO_STREAM or ERROR_UNREADABLE; trackError returns
     * it.
     */
    String statusMessage;

    public Audio364756() {
        super("audio364756", Audio364756_PlaylistManager.class, Audio364756_PlaylistManager.getActionPrefix(),
                Audio364756_PlaylistManager::createLoadIntent, Audio364756_PlaylistManager::setLoadedPlaylist,
                Audio364756_PlaylistManager::getLoadedPlaylist);
    }

    /** Plays the first stream of a fetched "playlist" track. */
    static void handlePlaylistLoaded(Audio364756 screen, AudioItem item, LoadedPlaylist loaded) {
        screen.playStream(loaded);
    }

    /** Pauses playback before the track's info is shown. */
    static void pausePlayback(Audio364756 screen) {
        screen.pausePlayer();
    }

    /** Puts the track fields into dialog 2. */
    static void populateTrackFields(Audio364756 screen) {
        // The six values follow the label in this order: title, artist, album, genre, comment,
        // file.
        screen.setTrackDetails(R.string.track_details_genre, screen.trackTitle, screen.trackArtist, screen.trackAlbum,
                screen.trackGenre, screen.trackComment, screen.trackFile);
    }

    /** Sets up the play buttons once the track's info is in. */
    static void updatePlayButtons(Audio364756 screen) {
        screen.updateButtons();
    }

    @Override
    TrackLoader.TrackListener trackListener(AudioItem item) {
        return new Audio364756TrackListener(this, item);
    }

    @Override
    PlaylistLoadCallback infoCallback(AudioItem item) {
        return new Audio364756PlaylistCallback(this, item);
    }

    @Override
    Runnable blankInfo(AudioItem item) {
        return new Audio364756BlankInfoRunnable(this, item);
    }

    @Override
    Runnable infoFailed() {
        return new Audio364756UnableToGetTrackInfoRunnable(this);
    }

    @Override
    boolean isTrackInfoShown() {
        return trackInfoReady;
    }

    @Override
    void onTrackInfoClosed() {
        trackInfoReady = false;
        updatePlayButtons(this);
    }

    @Override
    String trackError() {
        return statusMessage;
    }
}
