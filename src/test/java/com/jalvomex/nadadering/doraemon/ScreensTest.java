/*
 * Robolectric tests that open each screen from its launcher entry and drive it through its track
 * list. The AudioCacheService binder is registered with the shadow application, so the screens'
 * bindService calls reach this test's service instance. open waits until the expected number of
 * rows is listed and laid out; row, rowText and dialogText then read those views and the latest
 * dialog. store writes a playlist file with tracks served by TestHost. Tests that need it write
 * this file before opening, so the screen lists those tracks instead of its bundled ones.
 * Activities and the service are destroyed after each test, before the host is closed.
 */
package com.jalvomex.nadadering.doraemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** Each screen run from its launcher entry, with AudioCacheService bound as Android binds it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h900dp")
public class ScreensTest {
    /**
     * The bundled low tone, compared with AudioService.getTrack to tell which track is playing.
     */
    private static final String LOW = "android.resource://com.jalvomex.nadadering.doraemon/raw/tone_low";
    private final TestHost host = new TestHost();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private final ServiceController<AudioCacheService> cacheService = Robolectric.buildService(AudioCacheService.class).create();

    public ScreensTest() throws Exception {
        // Gives every media source a 1000 ms duration and no preparation delay, so any track
        // prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Maps the AudioCacheService component to this instance's binder, so a screen's
        // bindService connects to cacheService.
        shadowOf(host.app).setComponentNameAndServiceForBindService(new ComponentName(host.app, AudioCacheService.class),
                cacheService.get().onBind(new Intent()));
    }

    @After
    public void close() {
        // Their receivers would otherwise hear the next test's broadcasts.
        screens.forEach(ActivityController::destroy);
        cacheService.destroy();
        host.close();
    }

    /** Opens the screen from its launcher entry and waits until its tracks are listed (and the first rows laid out). */
    private <T extends Activity> T open(Class<T> screen, int tracks) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, screen);
        // Fails the test if the manifest gives the screen no launcher entry.
        assertNotNull(host.app.getPackageManager().resolveActivity(launcher, 0));
        // Robolectric's setup takes the activity through create, start, resume and visible, so the
        // list can lay out.
        ActivityController<T> controller = Robolectric.buildActivity(screen, launcher).setup();
        screens.add(controller);
        T activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.tracks);
        // Requiring laid-out children as well as the item count makes sure row can find views at
        // the positions it is asked for.
        host.until(() -> list.getAdapter().getItemCount() == tracks && list.getChildCount() > 0);
        return activity;
    }

    /** Saves a picture of the screen in target/screens, as the README's start command does. */
    private void picture(Activity activity, String name) throws Exception {
        View screen = activity.getWindow().getDecorView();
        // The decor view must already have a size; the configured 400dp by 900dp window and native
        // graphics mode let it lay out and draw for real.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        new File("target/screens").mkdirs();
        try (OutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private View row(Activity activity, int position) {
        // The index counts laid-out child views, which equals the track position only while the
        // list is not scrolled.
        return ((RecyclerView) activity.findViewById(R.id.tracks)).getChildAt(position);
    }

    private String rowText(Activity activity, int position, int id) {
        return ((TextView) row(activity, position).findViewById(id)).getText().toString();
    }

    private String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Stores the screen's playlist with tracks from the local server. */
    private void store(String file, String... tracks) throws Exception {
        Playlist playlist = new Playlist("stored", "Stored");
        playlist.artwork = "android.resource://com.jalvomex.nadadering.doraemon/drawable/audio364757_artwork";
        // Arguments come in pairs of server path and kind; for example "/radio.m3u", "playlist"
        // becomes "Track 0" at host.url("/radio.m3u") of kind "playlist".
        for (int i = 0; i < tracks.length; i += 2) {
            playlist.tracks.add(new AudioItem("Track " + i / 2, host.url(tracks[i]), "", tracks[i + 1]));
        }
        // The Audio364757 screen reads from "audio364757_playlist", the file name these tests pass
        // in.
        new Playlist.PlaylistLoader(playlist).write(host.app, file);
    }

    @Test
    public void audio364757OpensWithItsPlaylistExpandedThenLoaded() throws Exception {
        Audio364757 screen = open(Audio364757.class, 2);
        assertEquals("Low tone", rowText(screen, 0, R.id.track_title));
        assertEquals(screen.getString(R.string.audio364757_title), ((TextView) screen.findViewById(R.id.title)).getText().toString());
        AspectRatioImageView artwork = screen.findViewById(R.id.artwork);
        host.until(() -> artwork.getDrawable() != null);
        assertTrue(screen.findViewById(R.id.tracks) instanceof DetachingRecyclerView);
        // Opening the screen registers its cache map under "audio364757_cache".
        assertNotNull(AudioCacheService.lookupMap("audio364757_cache"));
        host.until(() -> new File(host.app.getFilesDir(), "audio364757_playlist").exists());
        picture(screen, "audio364757");
        // With the in-memory playlist cleared, the second open has to list the tracks from the
        // file saved earlier.
        Audio364757_PlaylistManager.setLastPlaylist(null);
        open(Audio364757.class, 2);
    }

    @Test
    public void audio364757PlaysAndPausesATrack() {
        Audio364757 screen = open(Audio364757.class, 2);
        row(screen, 0).performClick();
        host.until(() -> LOW.equals(AudioService.getTrack()) && AudioService.isPlaying());
        assertFalse(screen.findViewById(R.id.play).isEnabled());
        screen.findViewById(R.id.pause).performClick();
        host.until(() -> !AudioService.isPlaying());
        assertTrue(screen.findViewById(R.id.play).isEnabled());
    }

    @Test
    public void audio364757PlaysThePlaylistTracksFirstStreamOrShowsWhereItFailed() throws Exception {
        // The three playlist tracks cover three outcomes: a list with a stream, a list with none,
        // and a list that cannot be fetched. The first plays /a.mp3; the other two record their
        // own location as the last error.
        store("audio364757_playlist", "/radio.m3u", "playlist", "/empty.pls", "playlist", "/missing.m3u", "playlist");
        Audio364757 screen = open(Audio364757.class, 3);
        row(screen, 0).performClick();
        host.until(() -> host.url("/a.mp3").equals(AudioService.getTrack()));
        row(screen, 1).performClick();
        host.until(() -> host.url("/empty.pls").equals(screen.lastErrorLocation));
        row(screen, 2).performClick();
        host.until(() -> host.url("/missing.m3u").equals(screen.lastErrorLocation));
        // The status line names the location that failed.
        assertEquals(screen.getString(R.string.unable_to_play, host.url("/missing.m3u")),
                ((TextView) screen.findViewById(R.id.status)).getText().toString());
    }

    @Test
    public void audio364757ShowsTrackInfo() throws Exception {
        DataSource low = DataSource.toDataSource(host.app, Uri.parse(LOW));
        // Only the artist and year are set for the low tone, so the album line is blank. The high
        // tone's retriever throws, which ends in a toast instead of a dialog.
        ShadowMediaMetadataRetriever.addMetadata(low, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nobita");
        ShadowMediaMetadataRetriever.addMetadata(low, MediaMetadataRetriever.METADATA_KEY_YEAR, "1979");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(host.app,
                Uri.parse("android.resource://com.jalvomex.nadadering.doraemon/raw/tone_high")), new IllegalArgumentException());
        Audio364757 screen = open(Audio364757.class, 2);
        row(screen, 0).findViewById(R.id.track_info).performClick();
        host.until(() -> screen.trackInfoShown);
        assertTrue(dialogText().contains("Artist: Nobita\nAlbum: \nYear: 1979"));
        // Play stays disabled while the track info dialog is open and is enabled again once it is
        // dismissed.
        assertFalse(screen.findViewById(R.id.play).isEnabled());
        ShadowDialog.getLatestDialog().dismiss();
        host.until(() -> screen.findViewById(R.id.play).isEnabled());

        row(screen, 1).findViewById(R.id.track_info).performClick();
        host.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void audio364757ShowsBlankTagsForAPlaylistTrack() throws Exception {
        store("audio364757_playlist", "/radio.m3u", "playlist");
        Audio364757 screen = open(Audio364757.class, 1);
        row(screen, 0).findViewById(R.id.track_info).performClick();
        // For a playlist track the dialog is already shown right after the click, with blank tags
        // apart from the title.
        assertTrue(screen.trackInfoShown);
        assertTrue(dialogText().startsWith("Title: Track 0\nArtist: \n"));
    }

    @Test
    public void audio364757DownloadsATrackAndPlaysTheLocalCopy() throws Exception {
        store("audio364757_playlist", "/song.mp3", "audio");
        Audio364757 screen = open(Audio364757.class, 1);
        row(screen, 0).findViewById(R.id.track_download).performClick();
        // Status text comes from cache_statuses indexed by the CacheItem.Status ordinal, so that
        // array must follow the enum's order.
        String downloaded = screen.getResources().getStringArray(R.array.cache_statuses)[CacheItem.Status.DOWNLOADED.ordinal()];
        host.until(() -> downloaded.equals(rowText(screen, 0, R.id.track_status)));
        row(screen, 0).performClick();
        // Once downloaded, clicking the row plays the local cache path instead of the server URL.
        host.until(() -> screen.cache.getItemPath(host.url("/song.mp3")).equals(AudioService.getTrack()));
    }

    /** Opens the screen with its playlist listed, plays its first track and shows that track's tags. */
    private void opensPlaysAndShowsInfo(Class<? extends AudioScreen> type, String name, String details) throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(host.app, Uri.parse(LOW)),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nobita");
        AudioScreen screen = open(type, 2);
        picture(screen, name);
        // The expected title is looked up as the string resource named after the screen with
        // "_title" appended.
        assertEquals(screen.getString(screen.getResources().getIdentifier(name + "_title", "string", screen.getPackageName())),
                ((TextView) screen.findViewById(R.id.title)).getText().toString());
        row(screen, 0).performClick();
        host.until(() -> LOW.equals(AudioService.getTrack()));
        row(screen, 0).findViewById(R.id.track_info).performClick();
        host.until(screen::isTrackInfoShown);
        // The dialog text is passed as the failure message, so a mismatch shows what was actually
        // displayed.
        assertTrue(dialogText(), dialogText().startsWith(details));
    }

    @Test
    public void audio364753OpensPlaysAndShowsInfo() throws Exception {
        // Audio364753 and Audio364754 start their details with the track name and then a blank tag
        // title, while Audio364756 starts with the title.
        opensPlaysAndShowsInfo(Audio364753.class, "audio364753", "Track: Low tone\nTitle: \nArtist: Nobita\n");
    }

    @Test
    public void audio364754OpensPlaysAndShowsInfo() throws Exception {
        opensPlaysAndShowsInfo(Audio364754.class, "audio364754", "Track: Low tone\nTitle: \nArtist: Nobita\n");
    }

    @Test
    public void audio364756OpensPlaysAndShowsInfo() throws Exception {
        opensPlaysAndShowsInfo(Audio364756.class, "audio364756", "Title: Low tone\nArtist: Nobita\nAlbum: \nGenre: \n");
    }
}
