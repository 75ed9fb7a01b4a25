package com.jalvomex.nadadering.doraemon;

/** Gets the tags read from a track, or null when it has none. */
public interface PlaylistLoadCallback {
    void onResult(PlaylistInfo info);
}
