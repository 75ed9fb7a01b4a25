package com.jalvomex.nadadering.doraemon;

/** Told when the cache status of a key changes. */
public interface StatusCallback {
    void onStatusChanged(String key, CacheItem.Status newStatus);
}
