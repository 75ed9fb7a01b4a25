/*
 * Holds a playlist's details and tracks, and the two jobs that produce one. Job keeps a volatile
 * state that cancel sets from another thread and that advance never moves away from CANCELLED.
 * PlaylistLoader writes a playlist as one JSON object with a save timestamp to a private file, and
 * reads it back into a new Playlist, turning JSON errors into IOException. PlaylistExpander adds
 * tracks from parallel string arrays, then build copies in its details and returns the playlist.
 */
package com.jalvomex.nadadering.doraemon;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** A playlist and its tracks. */
public class Playlist {
    /**
     * The details other than id and title may be null, as read gives null for a missing key.
     */
    public String id;
    public String title;
    public String description;
    public String category;
    public String artwork;
    public String author;
    /**
     * Final, but its contents change: read and addTracks append to it.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /** A job that may be cancelled from another thread while it runs. */
    abstract static class Job {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a cancel from another thread is seen by a loop that checks isCancelled.
         */
        public volatile LoaderState state = LoaderState.PENDING;

        /** Moves on to the state, unless the job has been cancelled. */
        final void advance(LoaderState next) {
            // Once cancelled, a job stays cancelled: DONE or FAILED can no longer overwrite it.
            if (state != LoaderState.CANCELLED) {
                state = next;
            }
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public void cancel() {
            // Sets the state outright, whatever it was; a running job sees it at its next check.
            state = LoaderState.CANCELLED;
        }
    }

    /** Reads and writes a playlist, as JSON in a file of the app's private files. */
    public static class PlaylistLoader extends Job {
        /** When the stored copy was saved. */
        public long timestamp;
        /**
         * Null on a loader made without a playlist until read gets past the id and title; write
         * needs it set.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** FileNotFoundException when none is stored under the name. */
        public void read(Context context, String name) throws IOException {
            advance(LoaderState.RUNNING);
            // openFileInput throws FileNotFoundException when no file of that name is stored,
            // which leaves the job FAILED through the finally block.
            try (InputStream in = context.openFileInput(name)) {
                JSONObject json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                // getLong and getString throw JSONException when a required key is missing, and
                // that becomes the IOException below.
                timestamp = json.getLong("timestamp");
                playlist = new Playlist(json.getString("id"), json.getString("title"));
                // optString falls back to null for a missing key, and write leaves a null detail
                // out because Android's JSONObject.put removes a key given null, so null details
                // survive a write and a read.
                playlist.description = json.optString("description", null);
                playlist.category = json.optString("category", null);
                playlist.artwork = json.optString("artwork", null);
                playlist.author = json.optString("author", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    playlist.tracks.add(new AudioItem(track.getString("title"), track.getString("path"),
                            track.optString("description", null), track.optString("trackType", null)));
                }
                advance(LoaderState.DONE);
            } catch (JSONException e) {
                // Wrapped so that callers handle one exception type, with the JSON error as its
                // cause.
                throw new IOException("Unreadable playlist " + name, e);
            } finally {
                // Whatever stopped the job short leaves it failed.
                if (state == LoaderState.RUNNING) {
                    advance(LoaderState.FAILED);
                }
            }
        }

        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        public void write(Context context, String name) throws IOException {
            advance(LoaderState.RUNNING);
            // MODE_PRIVATE replaces any earlier file of that name.
            try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    tracks.put(new JSONObject().put("title", track.title).put("path", track.path)
                            .put("description", track.description).put("trackType", track.trackType));
                }
                // Stamped just before writing, so the field matches the saved copy once write
                // returns.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("title", playlist.title).put("description", playlist.description)
                        .put("category", playlist.category).put("artwork", playlist.artwork)
                        .put("author", playlist.author).put("tracks", tracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                advance(LoaderState.DONE);
            } catch (JSONException e) {
                throw new IOException("Unwritable playlist " + name, e);
            } finally {
                // Whatever stopped the job short leaves it failed.
                if (state == LoaderState.RUNNING) {
                    advance(LoaderState.FAILED);
                }
            }
        }
    }

    /** Builds a playlist from the string arrays of its tracks. */
    public static class PlaylistExpander extends Job {
        public String description;
        public String category;
        public String artwork;
        public String author;
        private final Playlist playlist;

        public PlaylistExpander(String id, String title) {
            playlist = new Playlist(id, title);
        }

        /** Track i is files[i], titles[i], descriptions[i] and trackTypes[i]. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            advance(LoaderState.RUNNING);
            // Stops early once cancelled, keeping the tracks added so far. The loop runs over
            // files, so each other array needs at least as many entries: with 3 files and 2
            // titles, i = 2 throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            // Returned for chaining into build; calling it again appends more tracks.
            return this;
        }

        public Playlist build() {
            // The public details are copied at build time, so they must be set before build is
            // called.
            playlist.description = description;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.author = author;
            // A cancelled job stays CANCELLED, yet the partial playlist is still returned; callers
            // tell the difference by isCancelled.
            advance(LoaderState.DONE);
            return playlist;
        }
    }
}
