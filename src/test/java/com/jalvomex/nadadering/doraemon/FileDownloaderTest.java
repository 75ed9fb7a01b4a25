/*
 * Robolectric tests that start FileDownloader with intents and check what it broadcasts and writes
 * to disk. The download helper builds a request with a source URL, a target path and text/html as
 * an unacceptable MIME type. The cancel helper builds an ACTION_CANCEL request for a URL and
 * timestamp. count tallies recorded broadcasts by action suffix, and checks on broadcasts that
 * must not appear are built on it.
 */
package com.jalvomex.nadadering.doraemon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private final TestHost host = new TestHost("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
            "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.ERROR", "FileDownloader.broadcast.CANCELLED");
    private final File folder = host.app.getFilesDir();

    public FileDownloaderTest() throws Exception {
    }

    @After
    public void close() {
        host.close();
    }

    private Intent download(String path, String to) {
        return new Intent(host.app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, host.url(path)).putExtra(FileDownloader.EXTRA_TO_PATH, to)
                .putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Collections.singletonList("text/html")));
    }

    /**
     * A cancel names both the URL and the timestamp, and both must match the running download for
     * it to take effect.
     */
    private Intent cancel(String path, long timestamp) {
        return new Intent(FileDownloader.ACTION_CANCEL).setClass(host.app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, host.url(path)).putExtra(FileDownloader.EXTRA_TIMESTAMP, timestamp);
    }

    private long count(String action) {
        return host.broadcasts.stream().filter(i -> i.getAction().endsWith(action)).count();
    }

    @Test
    public void downloadsIntoAFolderUnderTheUrlsFileName() throws Exception {
        // When the target is a folder, the file is named after the last segment of the URL, and
        // DOWNLOADED reports the absolute path of the file written.
        host.app.startService(download("/a.mp3", folder.getPath()));
        Intent done = host.await("FileDownloader.broadcast.DOWNLOADED");
        File file = new File(folder, "a.mp3");
        assertEquals(file.getAbsolutePath(), done.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertArrayEquals(TestHost.AUDIO, Files.readAllBytes(file.toPath()));
        // 3000 is the total the PROGRESS broadcast reports for /a.mp3.
        assertEquals(3000, host.received("FileDownloader.broadcast.PROGRESS").getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        assertEquals(host.url("/a.mp3"), host.received("FileDownloader.broadcast.DOWNLOADING").getStringExtra(FileDownloader.EXTRA_FROM_URI));
    }

    @Test
    public void keepsAnExistingFileUnlessOverwriting() throws Exception {
        File file = new File(folder, "kept.mp3");
        Files.write(file.toPath(), new byte[] {1});
        // With overwrite off, the existing one-byte file is kept, yet DOWNLOADED is still
        // broadcast.
        host.app.startService(download("/a.mp3", file.getPath()).putExtra(FileDownloader.EXTRA_OVERWRITE, false));
        host.await("FileDownloader.broadcast.DOWNLOADED");
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void reportsAnErrorForAPageAnHttpErrorAndMissingParameters() {
        host.app.startService(download("/page.mp3", new File(folder, "page.mp3").getPath()));
        host.app.startService(download("/missing.mp3", new File(folder, "missing.mp3").getPath()));
        // A request without EXTRA_FROM_URI is rejected as invalid parameters.
        host.app.startService(new Intent(host.app, FileDownloader.class).putExtra(FileDownloader.EXTRA_TO_PATH, folder.getPath()));
        host.until(() -> count("ERROR") == 3);
        // This assumes the error for the third request is the last broadcast recorded.
        assertEquals(host.app.getString(R.string.error_invalid_parameters),
                host.broadcasts.get(host.broadcasts.size() - 1).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
        assertNull(host.received("FileDownloader.broadcast.DOWNLOADED"));
        assertFalse(new File(folder, "page.mp3").exists());
    }

    @Test
    public void cancelsTheRunningDownloadButNotForAStaleRequest() {
        File file = new File(folder, "slow.mp3");
        // The download is stamped 1000, so the cancel stamped 900 below does not match it and is
        // ignored.
        host.app.startService(download("/slow.mp3", file.getPath()).putExtra(FileDownloader.EXTRA_TIMESTAMP, 1000L));
        host.await("FileDownloader.broadcast.DOWNLOADING");
        host.app.startService(cancel("/slow.mp3", 900L));
        // A condition that always holds gives the service a turn to handle the stale cancel before
        // CANCELLED is counted.
        host.until(() -> true);
        assertEquals(0, count("CANCELLED"));
        host.app.startService(cancel("/slow.mp3", 1000L));
        // The matching cancel is acknowledged with CANCELLED at once, while the held transfer is
        // still running.
        host.await("FileDownloader.broadcast.CANCELLED");
        host.release.countDown();
        // The download stops at its next report, says CANCELLED and leaves no file.
        host.until(() -> count("CANCELLED") == 2);
        assertNull(host.received("FileDownloader.broadcast.DOWNLOADED"));
        assertFalse(file.exists());
    }

    @Test
    public void aCancelForNoRunningDownloadIsNotHandledAsOne() {
        // A cancel with nothing running must send no ERROR and must not block the later download
        // of the same URL.
        host.app.startService(cancel("/a.mp3", 0L));
        host.app.startService(download("/a.mp3", folder.getPath()));
        host.await("FileDownloader.broadcast.DOWNLOADED");
        assertEquals(0, count("ERROR"));
    }
}
