/*
 * Robolectric tests that drive AudioCacheService in two ways: through the CacheCallbacks object it
 * hands out from onBind, and through start commands assembled from ACTION and EXTRA. TestHost is
 * given every broadcast action the tests wait on, and the tests read their results from the extras
 * of those broadcasts. JUnit builds a new instance for each test, so each test gets a fresh
 * service, binder and file-name prefix. The service is destroyed before the host is closed.
 */
package com.jalvomex.nadadering.doraemon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The tests spell the service's actions and extras by hand, so these prefixes must match the
     * strings the service reads.
     */
    private static final String ACTION = "com.jalvomex.nadadering.doraemon.AudioCache.action.";
    private static final String EXTRA = "com.jalvomex.nadadering.doraemon.extra.";
    private final TestHost host = new TestHost("AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.DOWNLOADING",
            "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DELETED",
            "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED", "AudioCache.broadcast.ERROR");
    /**
     * The service is created but never started here; commands start it later through withIntent
     * and startCommand.
     */
    private final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
    @SuppressWarnings("unchecked")
    private final CacheCallbacks cache = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    // The registry of maps outlives a test, so each test names its own cache files.
    private final String prefix = "cache" + System.nanoTime() + "-";

    public AudioCacheServiceTest() throws Exception {
    }

    @After
    public void close() {
        // Its receivers would otherwise hear the next test's broadcasts.
        controller.destroy();
        host.close();
    }

    private void command(String action, String extra, String value) {
        // Every command reuses start id 1 with no flags.
        controller.withIntent(new Intent(ACTION + action).putExtra(EXTRA + extra, value)).startCommand(0, 1);
    }

    /**
     * Reads the stored map from its file rather than asking the service, and treats any failure to
     * read it as not downloaded, so it can be polled before the file exists.
     */
    private boolean downloaded(String file, String uri) {
        try {
            return AudioCacheMap.read(host.app, prefix + file).isDownloaded(uri);
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void downloadsThroughTheBoundServiceOnce() throws Exception {
        cache.setCurrentFile(prefix + "a");
        String uri = host.url("/a.mp3");
        assertTrue(cache.download(uri, false, false, null));
        host.await("AudioCache.broadcast.DOWNLOADED");
        List<String> statuses = host.broadcasts.stream().filter(i -> i.getAction().endsWith("STATUS_CHANGE"))
                .map(i -> i.getStringExtra(EXTRA + "STATUS")).collect(Collectors.toList());
        // A first download of a new URI must report these three statuses in this order.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        assertArrayEquals(TestHost.AUDIO, Files.readAllBytes(new File(cache.getItemPath(uri)).toPath()));
        assertTrue(cache.isDownloaded(uri));

        // A second request for the same URI still returns true, but is answered with
        // ALREADY_IN_CACHE carrying the existing local path, and the service leaves the
        // foreground.
        assertTrue(cache.download(uri, false, false, null));
        assertEquals(cache.getItemPath(uri), host.await("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void downloadsAndDeletesOnCommand() {
        String uri = host.url("/b.mp3");
        command("DOWNLOAD", "FROM_URI", uri);
        host.await("AudioCache.broadcast.DOWNLOADED");
        File file = new File(cache.getItemPath(uri));
        assertTrue(file.exists());
        command("DELETE", "FROM_URI", uri);
        assertEquals(file.getPath(), host.await("AudioCache.broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(uri));
    }

    @Test
    public void cancelsADownload() {
        String uri = host.url("/slow.mp3");
        cache.download(uri, false, false, null);
        host.await("AudioCache.broadcast.DOWNLOADING");
        cache.cancelDownload(uri);
        host.until(() -> cache.getItem(uri).status == CacheItem.Status.CANCELLED);
        // The /slow.mp3 response is held until release is counted down, as the last test here
        // shows, so the cancelled transfer gets to finish.
        host.release.countDown();
    }

    @Test
    public void refusesADownloadOffline() {
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the download is refused at once, returning false and leaving the
        // foreground.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(cache.download(host.url("/a.mp3"), false, false, null));
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void selectsSavesAndLoadsCacheFiles() {
        cache.setCurrentFile(prefix + "one");
        // No such file yet: its load is an error, and the new cache starts empty.
        host.await("AudioCache.broadcast.ERROR");
        String uri = host.url("/c.mp3");
        cache.download(uri, false, false, null);
        host.until(() -> downloaded("one", uri));

        cache.setCurrentFile(prefix + "two");
        assertFalse(cache.isDownloaded(uri));
        // An empty FILENAME saves the current cache, which is "two" at this point, so that is the
        // file the next line waits for.
        command("SAVE_CACHE", "FILENAME", "");
        host.until(() -> new File(host.app.getFilesDir(), prefix + "two").exists());

        // Dropped from the registry, "one" is read back from its file.
        AudioCacheService.registerMap(prefix + "one", null);
        cache.setCurrentFile(prefix + "one");
        host.until(() -> cache.isDownloaded(uri));
        // Earlier broadcasts are cleared so the LOADED awaited next comes from this LOAD_CACHE
        // command.
        host.broadcasts.clear();
        command("LOAD_CACHE", "FILENAME", "");
        assertEquals(prefix + "one", host.await("AudioCache.broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void mergesAnotherStoredCacheAndDeletesIt() throws Exception {
        AudioCacheMap other = new AudioCacheMap(null);
        // Flagging the URI as true marks it downloaded in the stored map that is merged below.
        other.setFlag("http://example/old.mp3", true);
        other.write(host.app, prefix + "other");
        cache.setCurrentFile(prefix + "main");
        // Loading another stored cache merges its entries into the current one, "main", and
        // removes that file afterwards, as the two conditions below check.
        cache.requestLoad(prefix + "other");
        host.until(() -> cache.isDownloaded("http://example/old.mp3"));
        host.until(() -> !new File(host.app.getFilesDir(), prefix + "other").exists());
    }

    @Test
    public void storesADownloadFinishedForACacheFileNoLongerCurrent() {
        cache.setCurrentFile(prefix + "first");
        String uri = host.url("/slow.mp3");
        cache.download(uri, false, false, null);
        host.await("AudioCache.broadcast.DOWNLOADING");
        // The cache file is switched while the download is still held, so its completion must be
        // stored under "first" and not appear in "second".
        cache.setCurrentFile(prefix + "second");
        host.release.countDown();
        host.await("AudioCache.broadcast.DOWNLOADED");
        assertTrue(downloaded("first", uri));
        assertFalse(cache.isDownloaded(uri));
    }
}
