package com.jalvomex.nadadering.doraemon;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a download finished for a cache file that is no longer the current one: KEY is downloaded
 * at PATH in the map of AUDIO_CACHE_FILENAME, registered or stored, and that map is stored.
 */
public class AudioCacheUpdater extends AudioCacheJob {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground();
        String name = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        try {
            AudioCacheMap map = AudioCacheService.lookupMap(name);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, name);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setFileName(key, new File(intent.getStringExtra(EXTRA_PATH)).getName());
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.write(this, name);
            // The request's extras go back, AUTOPLAY and AUTOPLAY_INTENT among them.
            broadcast("SAVED", intent);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("ERROR", intent);
        }
    }
}
