/*
 * Ties a playlist list screen to three services. onCreate registers the receiver, asks the
 * screen's playlist service to load the saved playlist and binds the cache. The receiver then does
 * one of three things: it expands and saves the screen's own playlist when none was loaded, shows
 * the playlist it gets back, or refreshes the rows when a download changes. Row taps go through
 * playTrack to AudioService, and the playing and track fields mirror what was asked of it so the
 * buttons can follow. The info button reads tags off the main thread and hands them to the
 * subclass, which fills dialog 2 through setTrackDetails.
 */
package com.jalvomex.nadadering.doraemon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * What the four playlist screens share: the screen's playlist loaded through its playlist
 * service, or expanded from its resources and saved; playback through AudioService; downloads
 * through the bound AudioCacheService; and the track info dialogs, 3 while the tags are read and 2
 * with the details. Each screen names its resources "NAME_..." and hands in its own classes.
 */
abstract class AudioScreen extends Activity {
    /**
     * Prefix of the extra keys of the expand intent; each key is this plus a name such as
     * FILES_RES_ID.
     */
    private static final String EXTRA = "com.jalvomex.nadadering.doraemon.PlaylistManager.extra.";
    /**
     * Prefix of the cache broadcasts that make the rows redraw.
     */
    private static final String CACHE = "com.jalvomex.nadadering.doraemon.AudioCache.broadcast.";

    /**
     * Stem of the screen's resource names and of its files: name plus "_playlist" for the saved
     * playlist and name plus "_cache" for the cache file.
     */
    private final String name;
    private final Class<?> manager;
    /**
     * Action prefix of the screen's playlist service: its broadcasts are this plus "broadcast.",
     * and the expand action is this plus "action.EXPAND".
     */
    private final String prefix;
    /**
     * Builds the intent that asks the playlist service to load the file of the given name.
     */
    private final BiFunction<Context, String, Intent> loadIntent;
    /**
     * setPlaylist makes a playlist current before it is expanded; getPlaylist is read back
     * whenever a load or expand broadcast comes in.
     */
    private final Consumer<Playlist> setPlaylist;
    private final Supplier<Playlist> getPlaylist;
    /**
     * The rows of the list; showPlaylist replaces them wholesale and the adapter reads them by
     * position.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    /**
     * Null until the cache service is bound and again once it disconnects, so every use checks it
     * first.
     */
    CacheCallbacks cache;
    /**
     * Message of dialog 2; it must be set before the dialog shows, since onPrepareDialog copies it
     * in each time.
     */
    private String trackDetails = "";
    /**
     * What this screen last asked of AudioService, not read back from it; it decides which button
     * is enabled.
     */
    private boolean playing;
    /**
     * Address last handed to play; while it is null, the play button starts the first track
     * instead of resuming.
     */
    private String track;
    private View play;
    private View pause;
    private TextView status;
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Checked before the prefix test because this action starts with the prefix too; a
            // failed load leads to expanding the screen's own playlist.
            if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                expandOwnPlaylist();
            } else if (action.startsWith(prefix)) {
                // Loaded or expanded: the playlist is read back through getPlaylist rather than
                // from the intent.
                showPlaylist(getPlaylist.get());
            } else {
                // One of the three cache broadcasts: only the status texts change, so the rows are
                // redrawn.
                adapter.notifyDataSetChanged();
            }
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName component, IBinder binder) {
            cache = ((ServiceBinder<AudioCacheService>) binder).getService();
            // Names the cache file after the screen, name plus "_cache", before the rows ask for
            // entries.
            cache.setCurrentFile(name + "_cache");
            // Rows bound before this showed empty entries; redrawing them shows the real statuses.
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            cache = null;
        }
    };

    /**
     * Each subclass passes its resource stem, its playlist service class, its action prefix and
     * the three functions that reach its playlist service and current playlist.
     */
    AudioScreen(String name, Class<?> manager, String prefix, BiFunction<Context, String, Intent> loadIntent,
                Consumer<Playlist> setPlaylist, Supplier<Playlist> getPlaylist) {
        this.name = name;
        this.manager = manager;
        this.prefix = prefix;
        this.loadIntent = loadIntent;
        this.setPlaylist = setPlaylist;
        this.getPlaylist = getPlaylist;
    }

    /** The screen's own classes for a "playlist" track, the tags, blank tags and a failed read. */
    abstract TrackLoader.TrackListener trackListener(AudioItem item);

    abstract PlaylistLoadCallback infoCallback(AudioItem item);

    abstract Runnable blankInfo(AudioItem item);

    abstract Runnable infoFailed();

    /** The screen's flag that dialog 2 shows a track's info. */
    abstract boolean isTrackInfoShown();

    /** Dialog 2 was closed: the screen clears its flag and sets up the play buttons again. */
    abstract void onTrackInfoClosed();

    /** Where the screen's last "playlist" track failed, or null. */
    abstract String trackError();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_screen);
        play = findViewById(R.id.play);
        pause = findViewById(R.id.pause);
        status = findViewById(R.id.status);
        play.setOnClickListener(v -> resume());
        // Pausing changes no other state, so the buttons are updated here; play does the same
        // inside resume.
        pause.setOnClickListener(v -> {
            pausePlayer();
            updateButtons();
        });
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_row, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                AudioItem item = tracks.get(position);
                View row = holder.itemView;
                ((TextView) row.findViewById(R.id.track_title)).setText(item.title);
                // Before the cache is bound, every row shows an empty entry, READY. The status
                // text is the cache_statuses entry at the status's ordinal, so that array must
                // list one string per Status in enum order: DOWNLOADING, ordinal 2, shows the
                // third string.
                CacheItem cached = cache != null ? cache.getItem(item.path) : CacheItem.empty();
                ((TextView) row.findViewById(R.id.track_status)).setText(getResources().getStringArray(R.array.cache_statuses)[cached.status.ordinal()]);
                row.setOnClickListener(v -> playTrack(item));
                row.findViewById(R.id.track_info).setOnClickListener(v -> showTrackInfo(item));
                // Downloads without overwriting and without autoplay; a tap while the cache is
                // unbound does nothing.
                row.findViewById(R.id.track_download).setOnClickListener(v -> {
                    if (cache != null) {
                        cache.download(item.path, false, false, null);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return tracks.size();
            }
        };
        RecyclerView list = findViewById(R.id.tracks);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        IntentFilter filter = new IntentFilter();
        // Broadcasts that carry the default category still match, because a filter must hold every
        // category an intent names.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", CACHE + "STATUS_CHANGE", CACHE + "DOWNLOADED", CACHE + "DELETED"}) {
            filter.addAction(action);
        }
        // Registered before the load starts, so its result broadcast finds the receiver; the
        // adapter already exists for the receiver to refresh.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        // Asks the screen's playlist service to load the saved playlist; the receiver handles the
        // LOADED or NOT_LOADED answer.
        startService(loadIntent.apply(this, name + "_playlist"));
        // The cache is reached through binding; the connection sets cache once it is bound.
        bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
        updateButtons();
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration and the binding made in onCreate, so no broadcast or connection
        // reaches a destroyed screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(connection);
        super.onDestroy();
    }

    private String string(String key) {
        // Looks the resource up by name at run time: with name "jazz", key "title" reads the
        // string jazz_title. A missing one has id 0, and getString then throws
        // Resources.NotFoundException.
        return getString(getResources().getIdentifier(name + "_" + key, "string", getPackageName()));
    }

    private int array(String key) {
        // Only the id is returned, for the expand intent to pass on; it is 0 when the array is
        // missing.
        return getResources().getIdentifier(name + "_" + key, "array", getPackageName());
    }

    /** None is saved: the screen's own playlist becomes current, expanded from its arrays and saved. */
    private void expandOwnPlaylist() {
        Playlist own = new Playlist(string("playlist_id"), string("title"));
        own.description = string("description");
        own.category = string("category");
        own.artwork = string("artwork");
        own.author = string("author");
        // Made current before the expand starts, because the expand intent carries only the arrays
        // and the file name, not the id, title or artwork.
        setPlaylist.accept(own);
        // Asks the service to build the tracks from the four resource arrays and save them as name
        // plus "_playlist", the file that onCreate loads the next time.
        startService(new Intent(prefix + "action.EXPAND").setClass(this, manager)
                .putExtra(EXTRA + "FILES_RES_ID", array("files")).putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("track_types"))
                .putExtra(EXTRA + "FILENAME", name + "_playlist").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private void showPlaylist(Playlist playlist) {
        ((TextView) findViewById(R.id.title)).setText(playlist.title);
        Glide.with(this).load(Uri.parse(playlist.artwork)).into((ImageView) findViewById(R.id.artwork));
        // The playlist's tracks are copied, so the adapter reads only this screen's list.
        tracks.clear();
        tracks.addAll(playlist.tracks);
        adapter.notifyDataSetChanged();
    }

    /** A "playlist" track is fetched first; any other plays, from its downloaded copy if there is one. */
    void playTrack(AudioItem item) {
        if ("playlist".equals(item.trackType)) {
            TrackLoader.TrackListener listener = trackListener(item);
            // Wraps the screen's listener so that a failure also shows on the status line.
            new TrackLoader(item.path, new TrackLoader.TrackListener() {
                @Override
                public void onLoaded(LoadedPlaylist loaded) {
                    listener.onLoaded(loaded);
                }

                @Override
                public void onError(String location, int code) {
                    // Told first, so that trackError then gives the location of this failure.
                    listener.onError(location, code);
                    String error = trackError();
                    // With no location, the status line is cleared.
                    status.setText(error != null ? getString(R.string.unable_to_play, error) : "");
                }
            }).execute();
        } else {
            play(localPath(item));
        }
    }

    /** The downloaded copy of the track if the cache has one, else its address. */
    private String localPath(AudioItem item) {
        // A track the cache holds plays from its local file; with the cache unbound, or the track
        // not yet downloaded, the remote address is used.
        return cache != null && cache.isDownloaded(item.path) ? cache.getItemPath(item.path) : item.path;
    }

    /** Plays the first stream of a fetched "playlist" track. */
    void playStream(LoadedPlaylist loaded) {
        // Needs at least one stream; an empty list throws IndexOutOfBoundsException.
        play(loaded.streams.get(0));
    }

    private void play(String path) {
        // Recorded before the intent is sent, so resume and the buttons know a track was started
        // even before it plays.
        track = path;
        playing = true;
        status.setText("");
        // AudioService releases any earlier player and prepares this address.
        startService(new Intent(AudioService.ACTION_PLAY).setClass(this, AudioService.class).putExtra(AudioService.EXTRA_PATH, path));
        updateButtons();
    }

    private void resume() {
        // Nothing has played on this screen yet: play the first row, or nothing when the list is
        // empty.
        if (track == null) {
            if (!tracks.isEmpty()) {
                playTrack(tracks.get(0));
            }
            return;
        }
        playing = true;
        // AudioService restarts its paused player only when it still holds a track and is not
        // playing.
        startService(new Intent(AudioService.ACTION_RESUME).setClass(this, AudioService.class));
        updateButtons();
    }

    void pausePlayer() {
        // Sends PAUSE only once per play, so repeated calls do nothing; the buttons are left for
        // the caller to update.
        if (playing) {
            playing = false;
            startService(new Intent(AudioService.ACTION_PAUSE).setClass(this, AudioService.class));
        }
    }

    /** Play while nothing plays, pause while something does; neither while dialog 2 shows. */
    void updateButtons() {
        play.setEnabled(!playing && !isTrackInfoShown());
        pause.setEnabled(playing && !isTrackInfoShown());
    }

    /** The details dialog 2 shows, from the screen's format and fields. */
    void setTrackDetails(int format, Object... fields) {
        // Formats the fields into the string resource as Context.getString does, replacing the
        // message for the next showing.
        trackDetails = getString(format, fields);
    }

    /** Dialog 3 while the tags are read off the main thread, then the screen's class for the result. */
    void showTrackInfo(AudioItem item) {
        // Shown at once, before either path below.
        showDialog(3);
        if ("playlist".equals(item.trackType)) {
            // No tags are read from a playlist of streams; on the main thread this runs straight
            // away.
            runOnUiThread(blankInfo(item));
            return;
        }
        // The screen's classes are made here on the main thread, and they only run back on it.
        PlaylistLoadCallback callback = infoCallback(item);
        Runnable failed = infoFailed();
        // Resolved now, so the tags come from the downloaded copy when there is one.
        String path = localPath(item);
        new Thread(() -> {
            try {
                PlaylistInfo info = PlaylistInfo.read(this, path);
                // A null info, meaning a track without tags, is passed on too.
                runOnUiThread(() -> callback.onResult(info));
            } catch (RuntimeException e) {
                runOnUiThread(failed);
            }
        }).start();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and then reused, so only the first showing takes
        // its message from here.
        if (id == 3) {
            ProgressDialog reading = new ProgressDialog(this);
            reading.setMessage(getString(R.string.reading_track_info));
            return reading;
        }
        if (id == 2) {
            AlertDialog details = new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(trackDetails)
                    .setPositiveButton(android.R.string.ok, null).create();
            // Closing it in any way clears the screen's flag and re-enables the buttons.
            details.setOnDismissListener(d -> onTrackInfoClosed());
            return details;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Every showing of dialog 2 takes the latest trackDetails, which onCreateDialog alone
        // would not give after the first showing.
        if (id == 2) {
            ((AlertDialog) dialog).setMessage(trackDetails);
        }
    }
}
