package com.jalvomex.nadadering.doraemon;

import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays one track at a time with a MediaPlayer: PLAY a track's address (a URL, a file path or an
 * android.resource Uri), PAUSE and RESUME. The playlist services tell it which playlist is
 * current.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
    public static final String ACTION_PLAY = "com.jalvomex.nadadering.doraemon.AudioService.action.PLAY";
    public static final String ACTION_PAUSE = "com.jalvomex.nadadering.doraemon.AudioService.action.PAUSE";
    public static final String ACTION_RESUME = "com.jalvomex.nadadering.doraemon.AudioService.action.RESUME";
    public static final String EXTRA_PATH = "com.jalvomex.nadadering.doraemon.extra.PATH";

    private static AudioService instance;
    private static Playlist playlist;
    private MediaPlayer player;
    private String track;

    /** The playlist of the track that plays. */
    static synchronized Playlist getPlaylist() {
        return playlist;
    }

    /** A loaded playlist becomes the current one; one with another id stops what plays. */
    static synchronized void onPlaylistLoaded(Playlist loaded) {
        if (playlist != null && loaded != null && !playlist.id.equals(loaded.id) && instance != null) {
            instance.stop();
        }
        playlist = loaded;
    }

    /** Handed the expanded playlist, which keeps its id. */
    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    /** The address of the track that plays or is paused, or null. */
    static synchronized String getTrack() {
        return instance != null ? instance.track : null;
    }

    static synchronized boolean isPlaying() {
        return instance != null && instance.player != null && instance.player.isPlaying();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (AudioService.class) {
            instance = this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent.getStringExtra(EXTRA_PATH));
        } else if (ACTION_PAUSE.equals(action) && player != null && player.isPlaying()) {
            player.pause();
        } else if (ACTION_RESUME.equals(action) && player != null && track != null && !player.isPlaying()) {
            player.start();
        }
        return START_NOT_STICKY;
    }

    private synchronized void play(String path) {
        stop();
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        player.setOnPreparedListener(this);
        player.setOnErrorListener(this);
        try {
            player.setDataSource(this, Uri.parse(path));
            track = path;
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            stop();
        }
    }

    private synchronized void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
        track = null;
    }

    @Override
    public synchronized void onPrepared(MediaPlayer mp) {
        if (mp == player) {
            mp.start();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stop();
        return true;
    }

    @Override
    public void onDestroy() {
        stop();
        synchronized (AudioService.class) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
