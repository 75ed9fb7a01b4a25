/*
 * Loads, expands and saves a playlist on the IntentService worker thread, reporting each outcome
 * through local broadcasts. Every step records a PlaylistStatus both in a field and in shared
 * preferences, so other components can poll progress through the static helpers without a service
 * instance. onHandleIntent dispatches on the action. Load reads a stored copy through
 * PlaylistLoader and checks its age. Expand rebuilds the static lastPlaylist from four resource
 * string arrays with PlaylistExpander and can then save it. Save writes lastPlaylist. Cancel is
 * caught in onStartCommand on the main thread and sets volatile flags that the worker checks.
 */
package com.jalvomex.nadadering.doraemon;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.jalvomex.nadadering.doraemon.Playlist.PlaylistExpander;
import com.jalvomex.nadadering.doraemon.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio364757_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.jalvomex.nadadering.doraemon.Audio364757.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.jalvomex.nadadering.doraemon.PlaylistManager.";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Name of the shared preferences file that holds the PREF_STATUS entry; readStatus and
     * setStatus both use it.
     */
    static final String MANAGER_NAME = "com.jalvomex.nadadering.doraemon.Audio364757.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";


    /**
     * Shared across service instances. The loaded and expanded broadcasts set it, and the expand
     * and save actions read it, so those actions only do work after an earlier load or expand has
     * stored a playlist.
     */
    private static Playlist lastPlaylist;
    /**
     * EXPANDING counts as both loading and saving, so during an expand isLoading and isSaving both
     * return true.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus current = readStatus(ctx);
        return PlaylistStatus.LOADING == current || PlaylistStatus.EXPANDING == current;
    }
    static boolean isExpanding(ContextWrapper ctx) {
        return PlaylistStatus.EXPANDING == readStatus(ctx);
    }
    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus current = readStatus(ctx);
        return PlaylistStatus.SAVING == current || PlaylistStatus.EXPANDING == current;
    }
    /**
     * Reads the persisted status rather than the instance field, so it works while no service is
     * running. A missing key gives UNKNOWN. valueOf needs an exact constant name, which setStatus
     * always writes through name().
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus res = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = ctx.getSharedPreferences(MANAGER_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(PREF_STATUS)) {
            String status = sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            res = PlaylistStatus.valueOf(status);
        }
        return res;
    }
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }
    static void setLastPlaylist(Playlist pl) {
        lastPlaylist = pl;
    }
    public static String getActionPrefix() { return ACTION_PREFIX; }

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread. Once set, cancelled stays true for the life of this instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistLoader storage;
    private volatile PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio364757_PlaylistManager() {
        super("Audio364757_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which loadPlaylist treats as accepting a stored copy of any age. The
     * one-day default applies only when the extra is absent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent res = new Intent(ACTION_LOAD, null, context, Audio364757_PlaylistManager.class);
        res.putExtra(EXTRA_FILENAME, filename);
        res.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return res;
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename skips the read and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist pl = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked only after the read returns. A cancelled expander
                    // left over from an earlier expand in this instance also counts.
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (pl != null) {
                            broadcastPlaylistLoaded(filename, pl);
                        } else {
                            // A null result covers STALE, NOT_FOUND, ERROR_LOADING and a read that
                            // ended cancelled or failed without an exception; the broadcast
                            // carries whichever status loadPlaylist set.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist prevPlaylist = getLastPlaylist();
                if (prevPlaylist != null) {
                    String prevPlaylistId = prevPlaylist.id;
                    // All four ids default to 0 when missing. An id of 0 names no resource, and
                    // getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // With a null filename, !"".equals(null) is true, so the boolean extra alone
                    // decides. savePlaylist then rejects the null name and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPl = null;
                    // A cancel that arrived before expanding begins returns early, before any
                    // expander is built.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, prevPlaylist.id);
                        return;
                    } else if (prevPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new expander keeps the previous playlist's id and title and
                            // copies its description, category, author and artwork, so only the
                            // track list changes.
                            this.expander = new PlaylistExpander(prevPlaylist.id, prevPlaylist.title);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.description = prevPlaylist.description;
                                this.expander.category = prevPlaylist.category;
                                this.expander.author = prevPlaylist.author;
                                this.expander.artwork = prevPlaylist.artwork;
                                expandedPl = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checks for a cancel that arrived while tracks were being added; build may
                    // still have returned a playlist, which is then discarded.
                    if ((this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, prevPlaylistId);
                    } else {
                        if (expandedPl != null) {
                            // Order matters: the status is set first, AudioService is notified,
                            // and the broadcast replaces lastPlaylist. The save then receives
                            // expandedPl directly.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPl);
                            broadcastPlaylistExpanded(expandedPl);
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPl, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, prevPlaylistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever lastPlaylist currently holds; savePlaylist sets SAVING again and
                // checks for null.
                setStatus(PlaylistStatus.SAVING);
                Playlist pl = getLastPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(pl, filename);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so a cancel takes effect while an
        // earlier intent is still being handled. The cancel intent is still passed to super, but
        // onHandleIntent has no branch for it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy and its own cancellation of
                // running work.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while the status is SAVING, so a write in progress is allowed
        // to continue.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isRunning() || storage.isPending())) {
            storage.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();

    }

    /**
     * Requires a non-null playlist and a non-empty filename. storage is replaced by a writer so
     * that cancel and onDestroy act on the current job. IOException from write gives ERROR_SAVING.
     */
    private void savePlaylist(Playlist pl, String filename) {

        if (pl != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            try {
                storage = new PlaylistLoader(pl);
                if (storage != null) {
                    storage.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Uses commit rather than apply so the status is on disk before the following broadcast, and
     * readStatus elsewhere sees it immediately. The field also supplies EXTRA_STATUS for error and
     * not-loaded broadcasts.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(MANAGER_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            if (edit != null) {
                edit.putString(PREF_STATUS, status.name());
                edit.commit();
            }
        }
    }

    /**
     * Returns a playlist only when the read succeeds and the copy is fresh, and otherwise null
     * with the reason left in status. For example, with maxAgeMillis 86400000 and a copy stored
     * 90000000 ms before now, ageMillis exceeds the limit and the result is STALE with null. A
     * timestamp in the future gives a negative age, which is also stale.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist res = null;
        storage = new PlaylistLoader();
        if (storage != null) {
            try {
                // now is taken before the read, so time spent reading does not add to the age.
                long now = System.currentTimeMillis();
                storage.read(this, filename);
                if (!storage.isCancelled() && !storage.isFailed()) {
                    long ageMillis = now - storage.timestamp;
                    // A non-positive max age accepts the stored copy regardless of its age.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        res = storage.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(res);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return res;
    }

    /**
     * Filename and playlist id are added only when non-null; receivers must handle either being
     * absent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent in = new Intent();
        in.setAction(BROADCAST_PLAYLIST_ERROR);
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            in.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            in.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(in);
    }
    /**
     * Also stores pl as lastPlaylist, which later expand and save actions rely on.
     */
    private void broadcastPlaylistLoaded(final String filename, final Playlist pl) {
        if (pl != null) {
            Intent in = new Intent();
            in.setAction(BROADCAST_PLAYLIST_LOADED);
            in.addCategory(Intent.CATEGORY_DEFAULT);
            lastPlaylist =  pl;
            in.putExtra(EXTRA_FILENAME, filename);
            in.putExtra(EXTRA_PLAYLIST_ID, pl.id);
            broadcastManager.sendBroadcast(in);
        }
    }
    /**
     * Includes the status so receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart.
     */
    private void broadcastPlaylistNotLoaded(final String filename) {
        Intent in = new Intent();
        in.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra(EXTRA_STATUS, status.name());
        in.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(in);
    }
    /**
     * Replaces lastPlaylist with the expanded playlist, so a later save writes the expanded
     * version.
     */
    private void broadcastPlaylistExpanded(final Playlist pl) {
        if (pl != null) {
            Intent in = new Intent();
            in.setAction(BROADCAST_PLAYLIST_EXPANDED);
            in.addCategory(Intent.CATEGORY_DEFAULT);
            lastPlaylist =  pl;
            in.putExtra(EXTRA_PLAYLIST_ID, pl.id);
            broadcastManager.sendBroadcast(in);
        }
    }
    /**
     * Sent only after write returns without an IOException.
     */
    private void broadcastPlaylistSaved(final String filename) {
        Intent in = new Intent();
        in.setAction(BROADCAST_PLAYLIST_SAVED);
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(in);
    }

}
