package com.jalvomex.nadadering.doraemon;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;

/** The tags of a track. */
public class PlaylistInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
    public String genre;

    /**
     * Reads the tags of the track at the address, "" for a tag it lacks, or returns null when it
     * has none. A track that can't be read throws a RuntimeException.
     */
    static PlaylistInfo read(Context context, String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, Uri.parse(path));
            PlaylistInfo info = new PlaylistInfo();
            info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
            return (info.title + info.artist + info.album + info.year + info.genre).isEmpty() ? null : info;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
