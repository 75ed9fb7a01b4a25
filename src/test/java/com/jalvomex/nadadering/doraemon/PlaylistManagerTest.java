/*
 * Robolectric tests for the four PlaylistManager services, one for each of the screens
 * Audio364753, Audio364754, Audio364756 and Audio364757, and for AudioService playback. Each
 * manager uses its own action and broadcast prefix but the same extra names, so loadThenExpand
 * runs one LOAD, EXPAND and LOAD cycle for each of them. The managers name their static getters
 * and setters differently, so each test passes them in as method references. Every test uses a
 * fresh file name because stored playlists survive between tests. AudioService.getPlaylist is
 * checked after manager work, which shows the managers pass their results on to AudioService.
 */
package com.jalvomex.nadadering.doraemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra names share this prefix across all four managers; only actions and broadcasts carry
     * the screen name.
     */
    private static final String EXTRA = "com.jalvomex.nadadering.doraemon.PlaylistManager.extra.";
    /**
     * Broadcast prefix for Audio364757 only, used by the tests that exercise that manager
     * directly.
     */
    private static final String PREFIX = "Audio364757.PlaylistManager.broadcast.";
    private final TestHost host = new TestHost(actions());
    // Stored playlists outlive a test, so each test names its own.
    private final String name = "playlist" + System.nanoTime();

    public PlaylistManagerTest() throws Exception {
    }

    private static String[] actions() {
        List<String> actions = new ArrayList<>();
        // 4 screens times 5 broadcasts gives the 20 actions TestHost is given.
        for (String screen : new String[] {"Audio364753", "Audio364754", "Audio364756", "Audio364757"}) {
            for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                actions.add(screen + ".PlaylistManager.broadcast." + broadcast);
            }
        }
        return actions.toArray(new String[0]);
    }

    @After
    public void close() {
        host.close();
    }

    private Intent expand(String prefix, Class<?> service) {
        // Every screen is expanded from the Audio364757 resource arrays. SAVE_AFTER_EXPANDING
        // makes the manager follow the expansion with a save, which ends in PLAYLIST_SAVED.
        return new Intent(prefix + "action.EXPAND").setClass(host.app, service)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.audio364757_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.audio364757_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.audio364757_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.audio364757_track_types)
                .putExtra(EXTRA + "FILENAME", name).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    /** LOAD finds nothing; the playlist set as current is expanded from the arrays and saved; LOAD brings it back. */
    private void loadThenExpand(String screen, Intent load, Class<?> service, Consumer<Playlist> setCurrent, Supplier<Playlist> current) {
        String broadcast = screen + ".PlaylistManager.broadcast.";
        host.app.startService(load);
        // The file name is new to this test, so the first LOAD reports NOT_FOUND.
        assertEquals("NOT_FOUND", status(host.await(broadcast + "PLAYLIST_NOT_LOADED")));
        Playlist playlist = new Playlist(screen, "Songs");
        playlist.artwork = "art";
        // An expansion needs a current playlist, as expandWithoutACurrentPlaylistIsAnError shows,
        // so one is set before EXPAND is sent.
        setCurrent.accept(playlist);
        host.app.startService(expand("com.jalvomex.nadadering.doraemon." + screen + ".PlaylistManager.", service));
        host.await(broadcast + "PLAYLIST_SAVED");
        // The arrays hold two tracks, and "High tone" is the title of the second.
        assertEquals("High tone", current.get().tracks.get(1).title);
        assertEquals(2, AudioService.getPlaylist().tracks.size());
        // The current playlist is cleared so that the following LOAD must rebuild it from the
        // saved file. The "art" artwork surviving that round trip shows it was written and read
        // back.
        setCurrent.accept(null);
        host.app.startService(load);
        host.await(broadcast + "PLAYLIST_LOADED");
        assertEquals("art", current.get().artwork);
        assertEquals(2, current.get().tracks.size());
        assertEquals(screen, AudioService.getPlaylist().id);
    }

    @Test
    public void audio364757LoadsExpandsSavesAndLoadsAgain() {
        loadThenExpand("Audio364757", Audio364757_PlaylistManager.createLoadIntent(host.app, name), Audio364757_PlaylistManager.class,
                Audio364757_PlaylistManager::setLastPlaylist, Audio364757_PlaylistManager::getLastPlaylist);
        // After a full cycle the status is FRESH and no loading, saving or expanding flag remains
        // set.
        assertEquals(PlaylistStatus.FRESH, Audio364757_PlaylistManager.readStatus(host.app));
        assertFalse(Audio364757_PlaylistManager.isLoading(host.app) || Audio364757_PlaylistManager.isSaving(host.app)
                || Audio364757_PlaylistManager.isExpanding(host.app));
    }

    @Test
    public void audio364753LoadsThenExpands() {
        loadThenExpand("Audio364753", Audio364753_PlaylistManager.createLoadIntent(host.app, name), Audio364753_PlaylistManager.class,
                Audio364753_PlaylistManager::setCurrentPlaylist, Audio364753_PlaylistManager::getCurrentPlaylist);
        assertEquals(PlaylistStatus.FRESH, Audio364753_PlaylistManager.getStatus(host.app));
    }

    @Test
    public void audio364754LoadsThenExpands() {
        loadThenExpand("Audio364754", Audio364754_PlaylistManager.createLoadIntent(host.app, name), Audio364754_PlaylistManager.class,
                Audio364754_PlaylistManager::setCurrentPlaylist, Audio364754_PlaylistManager::getCurrentPlaylist);
        assertEquals(PlaylistStatus.FRESH, Audio364754_PlaylistManager.getStatus(host.app));
    }

    @Test
    public void audio364756LoadsThenExpands() {
        loadThenExpand("Audio364756", Audio364756_PlaylistManager.createLoadIntent(host.app, name), Audio364756_PlaylistManager.class,
                Audio364756_PlaylistManager::setLoadedPlaylist, Audio364756_PlaylistManager::getLoadedPlaylist);
        assertEquals(PlaylistStatus.FRESH, Audio364756_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void loadTellsStaleUnreadableAndUnnamedPlaylistsApart() throws Exception {
        Audio364757_PlaylistManager.setLastPlaylist(new Playlist("364757", "Songs"));
        host.app.startService(new Intent("com.jalvomex.nadadering.doraemon.Audio364757.PlaylistManager.action.SAVE")
                .setClass(host.app, Audio364757_PlaylistManager.class).putExtra(EXTRA + "FILENAME", name));
        host.await(PREFIX + "PLAYLIST_SAVED");
        // The wait of a few milliseconds makes the saved file older than the one-millisecond
        // MAX_AGE below, so LOAD reports STALE.
        Thread.sleep(5);
        host.app.startService(Audio364757_PlaylistManager.createLoadIntent(host.app, name).putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", status(host.await(PREFIX + "PLAYLIST_NOT_LOADED")));

        // A file holding only "{" cannot be parsed, which LOAD reports as ERROR_LOADING on
        // PLAYLIST_NOT_LOADED.
        Files.write(new File(host.app.getFilesDir(), name).toPath(), new byte[] {'{'});
        host.broadcasts.clear();
        host.app.startService(Audio364757_PlaylistManager.createLoadIntent(host.app, name));
        assertEquals("ERROR_LOADING", status(host.await(PREFIX + "PLAYLIST_NOT_LOADED")));

        // An empty file name gives the same status, but on the ERROR broadcast instead of
        // PLAYLIST_NOT_LOADED.
        host.app.startService(Audio364757_PlaylistManager.createLoadIntent(host.app, ""));
        assertEquals("ERROR_LOADING", status(host.await(PREFIX + "ERROR")));
    }

    @Test
    public void expandWithoutACurrentPlaylistIsAnError() {
        Audio364757_PlaylistManager.setLastPlaylist(null);
        host.app.startService(expand("com.jalvomex.nadadering.doraemon.Audio364757.PlaylistManager.", Audio364757_PlaylistManager.class));
        assertEquals("ERROR_EXPANDING", status(host.await(PREFIX + "ERROR")));
    }

    @Test
    public void cancelStopsLoadingAndExpanding() {
        Audio364757_PlaylistManager.setLastPlaylist(new Playlist("364757", "Songs"));
        // One service instance receives all three commands, so the CANCEL sent with start id 1
        // still applies to both the LOAD and the EXPAND sent after it.
        ServiceController<Audio364757_PlaylistManager> service = Robolectric.buildService(Audio364757_PlaylistManager.class).create();
        service.withIntent(new Intent("com.jalvomex.nadadering.doraemon.Audio364757.PlaylistManager.action.CANCEL")).startCommand(0, 1);
        service.withIntent(Audio364757_PlaylistManager.createLoadIntent(host.app, name)).startCommand(0, 2);
        assertEquals("CANCELLED_LOADING", status(host.await(PREFIX + "ERROR")));
        host.broadcasts.clear();
        service.withIntent(expand("com.jalvomex.nadadering.doraemon.Audio364757.PlaylistManager.", Audio364757_PlaylistManager.class)).startCommand(0, 3);
        assertEquals("CANCELLED_EXPANDING", status(host.await(PREFIX + "ERROR")));
    }

    @Test
    public void audioServicePlaysPausesResumesAndStopsForAnotherPlaylist() {
        // Robolectric's media info gives every source a duration of 1000 ms and no preparation
        // delay, so play can start right away.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ServiceController<AudioService> service = Robolectric.buildService(AudioService.class).create();
        AudioService.onPlaylistLoaded(new Playlist("one", "One"));
        String track = "android.resource://com.jalvomex.nadadering.doraemon/raw/tone_low";
        service.withIntent(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_PATH, track)).startCommand(0, 1);
        // Running the main looper lets playback start before isPlaying is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(true, AudioService.isPlaying());
        service.withIntent(new Intent(AudioService.ACTION_PAUSE)).startCommand(0, 2);
        assertFalse(AudioService.isPlaying());
        service.withIntent(new Intent(AudioService.ACTION_RESUME)).startCommand(0, 3);
        assertEquals(true, AudioService.isPlaying());
        // An expansion keeps the id and the track; another playlist stops it.
        AudioService.onPlaylistExpanded(new Playlist("one", "One"));
        assertEquals(track, AudioService.getTrack());
        AudioService.onPlaylistLoaded(new Playlist("two", "Two"));
        assertNull(AudioService.getTrack());
        assertFalse(AudioService.isPlaying());
        // The service is destroyed so its player does not carry over into the next test.
        service.destroy();
    }
}
