/*
 * AudioScreen uses these once bound: setCurrentFile names the cache file, getItem, isDownloaded
 * and getItemPath look up a track's address, and download starts one.
 */
package com.jalvomex.nadadering.doraemon;

import android.app.PendingIntent;

/** The service actions of AudioCacheService that a bound client calls. */
public interface CacheCallbacks {
    void requestLoad(String filename);

    void setCurrentFile(String filename);

    CacheItem getItem(String key);

    String getItemPath(String key);

    boolean isDownloaded(String key);

    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String uri);

    boolean deleteCache(String uri);
}
