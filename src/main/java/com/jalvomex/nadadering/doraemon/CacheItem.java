package com.jalvomex.nadadering.doraemon;

/**
 * One entry of an AudioCacheMap: the cache status of a remote audio file, whether it has been
 * downloaded, a numeric value for the caller and the local file name.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public Status status = Status.READY;
    public boolean downloaded;
    public int value;
    public String fileName = "";

    /** An item for a key that is not in the cache. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
