/*
 * A playlist screen on AudioScreen, built from its playlist manager's action prefix, load-intent
 * factory and current-playlist setter and getter. Each factory override hands AudioScreen a
 * per-item helper that holds this screen. Those helpers write the selected fields, then call the
 * static helpers to push the fields into dialog 2 and refresh the play buttons.
 * trackDialogRequested is true from the moment a helper opens dialog 2 until onTrackInfoClosed
 * clears it.
 */
package com.jalvomex.nadadering.doraemon;

import android.content.Context;
import android.content.Intent;

import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** The Audio364753 playlist screen; Audio364754 shares its fields and steps. */
public class Audio364753 extends AudioScreen {
    /**
     * Holds the item's title, not the info's: both helpers that open dialog 2 set it from
     * item.title.
     */
    String selectedName;
    String selectedTitle;
    String selectedArtist;
    String selectedAlbum;
    String selectedComment;
    String selectedPath;
    boolean trackDialogRequested;
    /**
     * The last message the track listener got with ERROR_NO_STREAM or ERROR_UNREADABLE; other
     * error codes leave it as it was, and trackError returns it.
     */
    String trackInfoError;

    public Audio364753() {
        this("audio364753", Audio364753_PlaylistManager.class, Audio364753_PlaylistManager.getActionPrefix(),
                Audio364753_PlaylistManager::createLoadIntent, Audio364753_PlaylistManager::setCurrentPlaylist,
                Audio364753_PlaylistManager::getCurrentPlaylist);
    }

    /**
     * Takes every manager hook as an argument, so Audio364754 can pass its own and keep these
     * fields and steps.
     */
    Audio364753(String name, Class<?> manager, String prefix, BiFunction<Context, String, Intent> loadIntent,
                Consumer<Playlist> setPlaylist, Supplier<Playlist> getPlaylist) {
        super(name, manager, prefix, loadIntent, setPlaylist, getPlaylist);
    }

    /** Plays the first stream of a fetched "playlist" track. */
    static void onTrackLoaded(Audio364753 screen, AudioItem item, LoadedPlaylist loaded) {
        screen.playStream(loaded);
    }

    /** Pauses playback. */
    static void pausePlayback(Audio364753 screen) {
        screen.pausePlayer();
    }

    /** Puts the selected track's fields into dialog 2. */
    static void updateTrackDetails(Audio364753 screen) {
        screen.setTrackDetails(R.string.track_details_tag, screen.selectedName, screen.selectedTitle, screen.selectedArtist,
                screen.selectedAlbum, screen.selectedComment, screen.selectedPath);
    }

    /** Sets up the play buttons. */
    static void updatePlayButtons(Audio364753 screen) {
        screen.updateButtons();
    }

    @Override
    TrackLoader.TrackListener trackListener(AudioItem item) {
        return new Audio364753TrackListener(this, item);
    }

    @Override
    PlaylistLoadCallback infoCallback(AudioItem item) {
        return new Audio364753PlaylistCallback(this, item);
    }

    @Override
    Runnable blankInfo(AudioItem item) {
        return new Audio364753BlankInfoRunnable(this, item);
    }

    @Override
    Runnable infoFailed() {
        return new Audio364753UnableToGetTrackInfoRunnable(this);
    }

    @Override
    boolean isTrackInfoShown() {
        return trackDialogRequested;
    }

    @Override
    void onTrackInfoClosed() {
        trackDialogRequested = false;
        // The buttons are refreshed only after the flag is back to false.
        updatePlayButtons(this);
    }

    @Override
    String trackError() {
        return trackInfoError;
    }
}
