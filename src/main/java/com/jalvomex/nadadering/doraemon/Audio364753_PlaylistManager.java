/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports the results as local broadcasts. Each job records its progress as a PlaylistStatus kept
 * both in a field and in private SharedPreferences, so the static helpers can read it through any
 * ContextWrapper. A LOAD or EXPAND result is passed to AudioService and becomes the static
 * currentPlaylist. SAVE, and save-after-expand, write a playlist to a named file. A CANCEL intent
 * flags the running loader and expander so that the worker reports a cancelled status.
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

public class Audio364753_PlaylistManager extends IntentService {

    public Audio364753_PlaylistManager() {
        super("Audio364753_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a playlist read through this
     * intent is accepted however old it is.
     */
    static Intent createLoadIntent(Context ctx, String fileName) {
        Intent i = new Intent("com.jalvomex.nadadering.doraemon.Audio364753.PlaylistManager.action.LOAD", null, ctx, Audio364753_PlaylistManager.class);
        i.putExtra("com.jalvomex.nadadering.doraemon.PlaylistManager.extra.FILENAME", fileName);
        i.putExtra("com.jalvomex.nadadering.doraemon.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    /**
     * Returns the playlist only when the read neither failed nor was cancelled and its age passes
     * the check; otherwise it returns null. A cancelled or failed read sets no status here, which
     * leaves whatever the caller set.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist p = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before reading, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                loader.read(this, fileName);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // Example: with a limit of 1000 ms, a timestamp 500 ms old is FRESH and one
                    // 2000 ms old is STALE; a timestamp later than now gives a negative age, which
                    // is rejected unless the limit is 0 or less.
                    if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis))) {
                        p = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist as
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(p);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Reads the persisted status so that callers outside the service can check it; with nothing
     * stored it returns UNKNOWN, and a stored name that is not a PlaylistStatus constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences("com.jalvomex.nadadering.doraemon.Audio364753.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return s;
    }

    /**
     * Every action and broadcast name in this class begins with this prefix; the extra keys use a
     * different one.
     */
    public static String getActionPrefix() {
        return "com.jalvomex.nadadering.doraemon.Audio364753.PlaylistManager.";
    }

    /**
     * currentPlaylist is static, so every instance of the service and every caller of these two
     * methods share it.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * With no playlist, or a null or empty name, the method fails at once with ERROR_SAVING and an
     * error broadcast; on success the status becomes SAVED and PLAYLIST_SAVED carries the file
     * name.
     */
    private void savePlaylist(Playlist p, String fileName) {
        if ((p == null) || (fileName == null) || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        try {
            loader = new Playlist.PlaylistLoader(p);
            if (loader != null) {
                loader.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction("com.jalvomex.nadadering.doraemon.Audio364753.PlaylistManager.broadcast.PLAYLIST_SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.jalvomex.nadadering.doraemon.PlaylistManager.extra.FILENAME", fileName);
                broadcaster.sendBroadcast(i);
            }
        } catch (IOException e) {
        	e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * The status goes to the field, which the broadcasts use, and to SharedPreferences through
     * commit, which writes synchronously so that a later getStatus sees the new value.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        SharedPreferences prefs = getSharedPreferences("com.jalvomex.nadadering.doraemon.Audio364753.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("STATUS", s.name());
                e.commit();
            }
        }
    }

    /**
     * The error broadcast always carries the current status name; the file name and playlist id
     * are added only when they are given.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent i = new Intent();
        i.setAction("com.jalvomex.nadadering.doraemon.Audio364753.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.jalvomex.nadadering.doraemon.PlaylistManager.extra.STATUS", status.name());

        if (fileName != null) {
            i.putExtra("com.jalvomex.nadadering.doraemon.PlaylistManager.extra.FILENAME", fileName);
        }

        if (playlistId != null) {
            i.putExtra("com.jalvomex.nadadering.doraemon.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcaster.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they report the last job's state even when no
     * service instance is running.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus s = getStatus(ctx);
        return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus s = getStatus(ctx);
        return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still working is not marked cancelled while the status is SAVING.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();

        if ("com.jalvomex.nadadering.doraemon.Audio364753.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String fileName = intent.getStringExtra("com.jalvomex.nadadering.doraemon.PlaylistManager.extra.FILENAME");

            // Without the extra, the age limit defaults to 86400000 ms; createLoadIntent passes 0,
            // which turns the limit off.
            long maxAgeMillis = intent.getLongExtra("com.jalvomex.nadadering.doraemon.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            Playlist p = null;

            if ((fileName != null) && !"".equals(fileName)) {
                p = loadPlaylist(fileName, maxAgeMillis);
                // A cancel seen through the flag, the loader or the expander turns the result into
                // CANCELLED_LOADING with an error broadcast, even when a playlist was read. Once
                // cancelled is set it stays set for this service instance, so any later LOAD it
                // handles ends the same way.
                if ((!cancelled) && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
                    if (p != null) {
                        Intent si = new Intent();
                        si.setAction("com.jalvomex.nadadering.doraemon.Audio364753.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        si.addCategory(Intent.CATEGORY_DEFAULT);

                        // The playlist is stored before the broadcast, so receivers can fetch it
                        // with getCurrentPlaylist.
                        currentPlaylist = p;
                        si.putExtra("com.jalvomex.nadadering.doraemon.PlaylistManager.extra.FILENAME", fileName);
                        si.putExtra("com.jalvomex.nadadering.doraemon.PlaylistManager.extra.PLAYLIST_ID", p.id);
                        broadcaster.sendBroadcast(si);
                    } else {
                        Intent i = new Intent();
                        i.setAction("com.jalvomex.nadadering.doraemon.Audio364753.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status sent is the one loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING after a failed or cancelled read.
                        i.putExtra("com.jalvomex.nadadering.doraemon.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("com.jalvomex.nadadering.doraemon.PlaylistManager.extra.FILENAME", fileName);
                        broadcaster.sendBroadcast(i);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
            }
        } else if ("com.jalvomex.nadadering.doraemon.Audio364753.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the playlist kept by the last load or expand; without one the job
            // ends with ERROR_EXPANDING and an error broadcast that has no id.
            Playlist src = currentPlaylist;
            Playlist exp = null;

            if (src != null) {
                // All four ids must name string array resources; the default 0 is not a resource
                // id, and getStringArray throws NotFoundException for it.
                int filesResId = intent.getIntExtra("com.jalvomex.nadadering.doraemon.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.jalvomex.nadadering.doraemon.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.jalvomex.nadadering.doraemon.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.jalvomex.nadadering.doraemon.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String saveFileName = intent.getStringExtra("com.jalvomex.nadadering.doraemon.PlaylistManager.extra.FILENAME");
                // A missing file name arrives as null, which passes this test, and savePlaylist
                // then reports ERROR_SAVING; saving also requires SAVE_AFTER_EXPANDING to be true.
                boolean save = !"".equals(saveFileName);
                save = save && intent.getBooleanExtra("com.jalvomex.nadadering.doraemon.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, src.id);
                    return;
                } else if (src != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(src.id, src.title);

                        if (expander != null) {
                            String[] fileList = res.getStringArray(filesResId);
                            String[] titleList = res.getStringArray(titlesResId);
                            String[] descriptionList = res.getStringArray(descriptionsResId);
                            String[] trackTypeList = res.getStringArray(trackTypesResId);

                            // The expanded playlist keeps the source's id, title, description,
                            // artwork, category and author; only its tracks come from the arrays.
                            expander.description = src.description;
                            expander.artwork = src.artwork;
                            expander.category = src.category;
                            expander.author = src.author;

                            exp = expander.addTracks(fileList, titleList, descriptionList, trackTypeList).build();
                        }
                    }
                }

                // A cancel during expansion takes precedence over a built result.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, src.id);
                } else if (exp != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist first; the playlist then replaces
                    // currentPlaylist, PLAYLIST_EXPANDED is sent, and only after that is it saved,
                    // so SAVED follows EXPANDED.
                    AudioService.onPlaylistExpanded(exp);

                    if (exp != null) {
                        Intent i = new Intent();
                        i.setAction("com.jalvomex.nadadering.doraemon.Audio364753.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = exp;
                        i.putExtra("com.jalvomex.nadadering.doraemon.PlaylistManager.extra.PLAYLIST_ID", exp.id);
                        broadcaster.sendBroadcast(i);
                    }

                    if (save) {
                        savePlaylist(exp, saveFileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, src.id);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if ("com.jalvomex.nadadering.doraemon.Audio364753.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again; a null currentPlaylist or a missing file name ends
            // in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.jalvomex.nadadering.doraemon.PlaylistManager.extra.FILENAME"));
        } else {
            // Cancel requests are handled in onStartCommand
            "com.jalvomex.nadadering.doraemon.Audio364753.PlaylistManager.action.CANCEL".equals(action);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the intent arrives, not queued behind
        // the job on the worker thread, so the running job can see the cancel. The intent is still
        // passed to super afterwards.
        if ((intent != null) && "com.jalvomex.nadadering.doraemon.Audio364753.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent reads and writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    private static Playlist currentPlaylist;
}
