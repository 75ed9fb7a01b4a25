/*
 * Audio364753 with its own playlist manager hooks and its own helper classes; the fields, static
 * helpers, isTrackInfoShown, onTrackInfoClosed and trackError are inherited as they are.
 */
package com.jalvomex.nadadering.doraemon;

/**
 * The Audio364754 playlist screen: Audio364753's fields and steps, with its own playlist manager,
 * resources and classes.
 */
public class Audio364754 extends Audio364753 {
    public Audio364754() {
        // Goes through Audio364753's package-private constructor, so the name and manager hooks
        // given here are the ones AudioScreen receives.
        super("audio364754", Audio364754_PlaylistManager.class, Audio364754_PlaylistManager.getActionPrefix(),
                Audio364754_PlaylistManager::createLoadIntent, Audio364754_PlaylistManager::setCurrentPlaylist,
                Audio364754_PlaylistManager::getCurrentPlaylist);
    }

    @Override
    TrackLoader.TrackListener trackListener(AudioItem item) {
        return new Audio364754TrackListener(this, item);
    }

    @Override
    PlaylistLoadCallback infoCallback(AudioItem item) {
        return new Audio364754PlaylistCallback(this, item);
    }

    @Override
    Runnable blankInfo(AudioItem item) {
        return new Audio364754BlankInfoRunnable(this, item);
    }

    @Override
    Runnable infoFailed() {
        return new Audio364754UnableToGetTrackInfoRunnable(this);
    }
}
