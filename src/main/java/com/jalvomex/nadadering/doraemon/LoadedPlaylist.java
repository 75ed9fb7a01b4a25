package com.jalvomex.nadadering.doraemon;

import java.util.ArrayList;
import java.util.List;

/** The stream addresses that a track's .m3u or .pls playlist holds. */
public class LoadedPlaylist {
    public final List<String> streams = new ArrayList<>();
}
