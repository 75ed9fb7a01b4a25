package com.jalvomex.nadadering.doraemon;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Reads the audio cache map stored in FILENAME and registers it with AudioCacheService. */
public class AudioCacheLoader extends AudioCacheJob {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // MERGE_AND_DELETE goes back with the result, for AudioCacheService to merge the map.
        String name = intent.getStringExtra(EXTRA_FILENAME);
        Intent result = new Intent().putExtra(EXTRA_FILENAME, name)
                .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        try {
            AudioCacheMap map = AudioCacheMap.read(this, name);
            if (!cancelled) {
                AudioCacheService.registerMap(name, map);
            }
            broadcast("LOADED", result);
        } catch (FileNotFoundException e) {
            broadcast("FILE_NOT_FOUND", result);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("ERROR", result);
        }
    }
}
