/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action built from getActionPrefix. Each step records a
 * PlaylistStatus in a volatile field and in private shared preferences, where other components
 * poll it through the static readStatus helpers. Each outcome goes out as a local broadcast with
 * filename, playlist id or status extras. A static field holds the current playlist: LOAD and
 * EXPAND replace it, and EXPAND and SAVE read it, so they need an earlier LOAD in the same
 * process.
 */
package com.jalvomex.nadadering.doraemon;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on a worker thread and reports the results
 * through local broadcasts. The current status is also kept in shared preferences.
 */
public class Audio364756_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile; it holds the loader of the latest load or save.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Holds the expander of the latest EXPAND; a later LOAD in the same instance also checks it,
     * so a cancelled expansion makes that load report CANCELLED_LOADING.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the current playlist outlives each service instance and is shared with callers of
     * the package-level getter and setter.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Mirrors the value last written by setStatus; the broadcasts read it to fill their status
     * extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent on the main thread; onHandleIntent checks it after a load and before
     * an expansion starts.
     */
    private volatile boolean cancelled;

    public Audio364756_PlaylistManager() {
        super("Audio364756_PlaylistManager");
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return "com.jalvomex.nadadering.doraemon.Audio364756.PlaylistManager.";
    }

    /**
     * Builds a LOAD request with a maximum age of 0, which makes loadPlaylist skip the age check;
     * without this extra the default would be 86400000 ms, one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio364756_PlaylistManager.class);
        intent.putExtra("com.jalvomex.nadadering.doraemon.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.jalvomex.nadadering.doraemon.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an EXPAND request can go
     * on to save the expanded playlist.
     */
    static boolean isLoading(ContextWrapper c) {
        final PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper c) {
        final PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the status that setStatus stored and returns UNKNOWN when none is stored; a stored
     * name that is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistManagerSharedPreferences = c.getSharedPreferences("com.jalvomex.nadadering.doraemon.Audio364756.PlaylistManager", Context.MODE_PRIVATE);
        if (playlistManagerSharedPreferences != null && playlistManagerSharedPreferences.contains("STATUS")) {
            String strStatus = playlistManagerSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(strStatus);
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this instance, and onCreate runs before any intent reaches
        // onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which cancels again any loader or expander still
                // running or pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent,flags,startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone so its write is not flagged cancelled, while a pending
        // or running load is cancelled; an expander is cancelled in any case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra("com.jalvomex.nadadering.doraemon.PlaylistManager.extra.FILENAME");
                // Falls back to one day (86400000 ms) when the extra is absent; 0 or a negative
                // value turns the age check in loadPlaylist off.
                final long maxAgeMillisecs = intent.getLongExtra("com.jalvomex.nadadering.doraemon.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (playlistFilename != null && !"".equals(playlistFilename)) {
                    Playlist loadedPlaylist = loadPlaylist(playlistFilename, maxAgeMillisecs);
                    // Cancellation takes precedence over any result, even a playlist that was read
                    // in full.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setLoadedPlaylist(loadedPlaylist);
                            broadcastIntent.putExtra("com.jalvomex.nadadering.doraemon.PlaylistManager.extra.FILENAME", playlistFilename);
                            broadcastIntent.putExtra("com.jalvomex.nadadering.doraemon.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                            this.broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The status extra carries what loadPlaylist left behind: STALE, NOT_FOUND
                        // or ERROR_LOADING, or still LOADING when the loader reported failure.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.jalvomex.nadadering.doraemon.PlaylistManager.extra.STATUS", this.status.name());
                        broadcastIntent.putExtra("com.jalvomex.nadadering.doraemon.PlaylistManager.extra.FILENAME", playlistFilename);
                        this.broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist loadedPlaylist = getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // Kept so error broadcasts still name the playlist that was being expanded.
                    final String oldPlaylistId = loadedPlaylist.id;
                    // Each extra names a string-array resource; the four arrays are passed
                    // together to addTracks.
                    final int filesArrayId = intent.getIntExtra("com.jalvomex.nadadering.doraemon.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesArrayId = intent.getIntExtra("com.jalvomex.nadadering.doraemon.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsArrayId = intent.getIntExtra("com.jalvomex.nadadering.doraemon.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesArrayId = intent.getIntExtra("com.jalvomex.nadadering.doraemon.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String playlistFilename = intent.getStringExtra("com.jalvomex.nadadering.doraemon.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off, but a null filename passes this test, so
                    // with the flag set savePlaylist later reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (! "".equals(playlistFilename)) && intent.getBooleanExtra("com.jalvomex.nadadering.doraemon.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Resources res = null;
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null && (res = getResources()) != null) {
                        // The expander starts from the loaded playlist's id and title, and the
                        // lines below copy author, description, category and artwork, so only the
                        // tracks come from the resource arrays.
                        expander = new Playlist.PlaylistExpander(loadedPlaylist.id,loadedPlaylist.title);
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesArrayId);
                            final String[] titles = res.getStringArray(titlesArrayId);
                            final String[] descriptions = res.getStringArray(descriptionsArrayId);
                            final String[] trackTypes = res.getStringArray(trackTypesArrayId);
                            expander.author = loadedPlaylist.author;
                            expander.description = loadedPlaylist.description;
                            expander.category = loadedPlaylist.category;
                            expander.artwork = loadedPlaylist.artwork;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // Checked first, so a cancellation that arrives during build reports
                    // CANCELLED_EXPANDING even if a playlist was produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the static playlist is replaced and before
                        // listeners get PLAYLIST_EXPANDED.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setLoadedPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra("com.jalvomex.nadadering.doraemon.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the broadcast on this same thread and moves the status
                        // from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist,playlistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String playlistFilename = intent.getStringExtra("com.jalvomex.nadadering.doraemon.PlaylistManager.extra.FILENAME");
                // Saves whichever playlist is currently held; with none loaded, or no filename,
                // the result is ERROR_SAVING.
                savePlaylist(getLoadedPlaylist(),playlistFilename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Sets the field, then commits to shared preferences synchronously, so a readStatus call made
     * right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences playlistManagerSharedPreferences = getSharedPreferences("com.jalvomex.nadadering.doraemon.Audio364756.PlaylistManager", Context.MODE_PRIVATE);
        if (playlistManagerSharedPreferences != null) {
            final SharedPreferences.Editor editor = playlistManagerSharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports ERROR_SAVING without writing when the playlist is null or the filename is null or
     * empty.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared loader field; during the write the status is SAVING, so
            // onDestroy leaves this loader running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, playlistFilename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.jalvomex.nadadering.doraemon.PlaylistManager.extra.FILENAME", playlistFilename);
                    this.broadcaster.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(playlistFilename,null);
                }
            }
        }
    }

    /**
     * Sends the generic ERROR broadcast with the current status name and adds filename and
     * playlist id only when they are non-null, so receivers must expect either extra to be absent.
     */
    private void broadcastError(String filename, String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.jalvomex.nadadering.doraemon.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.jalvomex.nadadering.doraemon.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            broadcastIntent.putExtra("com.jalvomex.nadadering.doraemon.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        this.broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Reads the file with a new loader and returns the playlist, or null when the read is
     * cancelled, fails, is stale, is missing or hits an I/O error; cancel and failure return
     * without setting a status here.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;
        // This local shadows the field and is used only by the two catch branches.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Assigned to the field before reading so a CANCEL arriving mid-read can mark this loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before the file, so the age is measured from when this request
                // started.
                final long start = System.currentTimeMillis();
                loader.read(this,playlistFilename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: start 100000000 and timestamp 10000000 give an age of 90000000 ms,
                    // above a one-day limit of 86400000, so the result is STALE and null.
                    final long ageMillis = start - loader.timestamp;
                    // a positive maximum age rejects playlists that are older or dated in the future
                    if (maxAgeMillisecs > 0 && (ageMillis < 0 || ageMillis > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    loadedPlaylist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified here, before onHandleIntent checks for cancellation
                    // and sends PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }
                return loadedPlaylist;
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(status);
        }
        return loadedPlaylist;
    }

}
