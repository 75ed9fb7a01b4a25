/*
 * Fetches a playlist file (.m3u or .pls) over HTTP and collects the stream addresses it lists.
 * doInBackground runs off the main thread and returns a LoadedPlaylist, or null if opening or
 * reading failed. AsyncTask then hands that result to onPostExecute on the main thread.
 * onPostExecute turns it into exactly one listener call: ERROR_UNREADABLE for null,
 * ERROR_NO_STREAM for an empty list, otherwise onLoaded. As with any AsyncTask, each instance can
 * be executed only once, so a new loader is needed for each location.
 */
package com.jalvomex.nadadering.doraemon;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a "playlist" track (.m3u or .pls) over HTTP and reads the stream addresses it holds,
 * then calls back on the main thread.
 */
public class TrackLoader extends AsyncTask<Void, Void, LoadedPlaylist> {
    /**
     * Each run ends in exactly one of these calls, made from onPostExecute, so both run on the
     * main thread.
     */
    public interface TrackListener {
        void onLoaded(LoadedPlaylist loaded);

        /** code is ERROR_UNREADABLE or ERROR_NO_STREAM. */
        void onError(String location, int code);
    }

    public static final int ERROR_UNREADABLE = -1;
    public static final int ERROR_NO_STREAM = -3;

    private final String location;
    private final TrackListener listener;

    public TrackLoader(String location, TrackListener listener) {
        this.location = location;
        this.listener = listener;
    }

    @Override
    protected LoadedPlaylist doInBackground(Void... none) {
        LoadedPlaylist loaded = new LoadedPlaylist();
        try {
            // A malformed location throws MalformedURLException, which is an IOException, so it is
            // also reported as ERROR_UNREADABLE.
            HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                // Lines are trimmed first, so indented or CR-terminated lines still match the
                // tests below.
                for (String line; (line = in.readLine()) != null; ) {
                    line = line.trim();
                    // .pls: FileN=address; .m3u: an address on a line of its own.
                    if (line.regionMatches(true, 0, "File", 0, 4) && line.indexOf('=') > 0) {
                        loaded.streams.add(line.substring(line.indexOf('=') + 1).trim());
                    } else if (line.contains("://") && !line.startsWith("#")) {
                        loaded.streams.add(line);
                    }
                }
            } finally {
                // Runs whether or not reading succeeded, so a failed read still releases the
                // connection.
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Addresses already read are dropped; null is the only signal onPostExecute treats as
            // unreadable.
            return null;
        }
        return loaded;
    }

    @Override
    protected void onPostExecute(LoadedPlaylist loaded) {
        if (loaded == null) {
            listener.onError(location, ERROR_UNREADABLE);
        } else if (loaded.streams.isEmpty()) {
            listener.onError(location, ERROR_NO_STREAM);
        } else {
            listener.onLoaded(loaded);
        }
    }
}
