package com.jalvomex.nadadering.doraemon;

/** A track of a playlist; a trackType of "playlist" is a .m3u or .pls playlist of streams. */
public class AudioItem {
    public final String title;
    public final String path;
    public final String description;
    public final String trackType;

    public AudioItem(String title, String path, String description, String trackType) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.trackType = trackType;
    }
}
