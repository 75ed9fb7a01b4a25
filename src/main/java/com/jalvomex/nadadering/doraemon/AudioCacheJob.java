package com.jalvomex.nadadering.doraemon;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * What AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater share: one job at a time on a
 * worker thread, a CANCEL handled in onStartCommand, and the outcome sent as a local broadcast
 * under the service's name.
 */
abstract class AudioCacheJob extends IntentService {
    static final String EXTRA_FILENAME = "com.jalvomex.nadadering.doraemon.extra.FILENAME";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.jalvomex.nadadering.doraemon.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.jalvomex.nadadering.doraemon.extra.MERGE_AND_DELETE";
    static final String EXTRA_KEY = "com.jalvomex.nadadering.doraemon.extra.KEY";
    static final String EXTRA_PATH = "com.jalvomex.nadadering.doraemon.extra.PATH";
    // The notification of a job run in the foreground, apart from the download notification.
    private static final int NOTIFICATION_ID = 1;

    private final String prefix;
    volatile boolean cancelled;

    AudioCacheJob(String name) {
        super(name);
        prefix = "com.jalvomex.nadadering.doraemon." + name + ".";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && (prefix + "action.CANCEL").equals(intent.getAction())) {
            // The running job reports CANCELLED, and no queued one runs.
            cancelled = true;
            stopSelf();
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /** Runs in the foreground on the "audio_cache" channel, as startForegroundService asks. */
    void startForeground() {
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(getString(R.string.audio_manager_notification_channel)).build());
    }

    /** Broadcasts the outcome ("LOADED", "SAVED" ...) with the extras, or CANCELLED if cancelled. */
    void broadcast(String outcome, Intent extras) {
        Intent intent = new Intent(prefix + "broadcast." + (cancelled ? "CANCELLED" : outcome));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
