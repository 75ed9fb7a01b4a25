/*
 * A worker-thread job that writes the map AudioCacheService has registered under FILENAME to the
 * private file of that name. It then broadcasts SAVED, or ERROR on any IOException, with FILENAME
 * echoed back; a CANCEL that arrives before the broadcast makes it CANCELLED.
 */
package com.jalvomex.nadadering.doraemon;

import android.content.Intent;

import java.io.IOException;

/** Stores the audio cache map registered under FILENAME in that file. */
public class AudioCacheSaver extends AudioCacheJob {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground();
        String name = intent.getStringExtra(EXTRA_FILENAME);
        Intent result = new Intent().putExtra(EXTRA_FILENAME, name);
        AudioCacheMap map = AudioCacheService.lookupMap(name);
        try {
            // A name with no registered map is raised as an IOException, so it gets the same ERROR
            // broadcast as a failed write.
            if (map == null) {
                throw new IOException("No audio cache registered as " + name);
            }
            map.write(this, name);
            broadcast("SAVED", result);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("ERROR", result);
        }
    }
}
