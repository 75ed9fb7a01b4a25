/*
 * Keeps one selected AudioCacheMap of web audio downloads per storage file name and coordinates
 * the worker services that download, save, load and update those maps. Callers use bound public
 * methods or onStartCommand actions, and the service starts FileDownloader, AudioCacheSaver,
 * AudioCacheLoader or AudioCacheUpdater with explicit intents. It learns their results through
 * four inner receivers registered on the LocalBroadcastManager in onCreate. Each receiver updates
 * item state in the selected map, adjusts the pending-uri set and the activeDownloads counter, and
 * re-broadcasts an AudioCache.broadcast action for listeners. Maps are shared through a static
 * registry keyed by storage file name. Change and save timestamps decide whether a save starts
 * when downloads finish or the service is destroyed.
 */
package com.jalvomex.nadadering.doraemon;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Instance state such as cacheMap, the file-name fields, pendingFiles and activeDownloads is read
 * and written by the public methods and the receivers with no locking. LocalBroadcastManager
 * delivers to receivers on the main thread. Only the static registry uses a concurrent map.
 */
public class AudioCacheService extends Service implements CacheCallbacks {
    // Pending file download set.
    private Set<String> pendingFiles;
    // Map of all audio cache maps known by the service.
    private static Map<String, AudioCacheMap> registry;
    // Receiver to hear all relevant notifications from the FileDownloader service.
    private FileDownloaderReceiver downloaderReceiver;
    // Receiver to hear all relevant notifications from the AudioCacheSaver service.
    private AudioCacheSaverReceiver saverReceiver;
    // Receiver to hear all relevant notifications from the AudioCacheLoader service.
    private AudioCacheLoaderReceiver loaderReceiver;
    // Receiver to hear all relevant notifications from the AudioCacheUpdater service.
    private AudioCacheUpdaterReceiver updaterReceiver;
    // Last time an item has been modified in the cache map.
    private long lastChangeTime;
    // Last time the cache map has been saved.
    private long lastSaveTime;
    // Currently selected cache file name.
    private String currentFileName = "";
    // Cache file name of the next file to load.
    private String nextFileName = "";
    // Cache file name of the saving in progress.
    private String savingFileName;
    // Cache file name of the loading in progress.
    private String loadingFileName;
    // Number of active downloads.
    private int activeDownloads;
    /**
     * Set in onCreate. Every broadcast this service sends or listens for goes through it, so these
     * intents stay inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;
    // Notification manager.
    private NotificationManager notificationManager;
    // Download notification builder.
    private NotificationCompat.Builder notificationBuilder;
    // Callback for outside status listeners.
    private StatusCallback listener;
    // Callback for cache map on entry deletion.
    private AudioCacheMap.DeleteCallback mapDeleteCallback = new AudioCacheMap.DeleteCallback() {

        // Called by an AudioCacheMap with the outcome of deleting an entry's file. Success sends
        // DELETED with the key and path. Failure sends ERROR whose message is formatted with the
        // path.
        @Override
        public void onDeleteResult(String key, String path, boolean result) {
            if (result) {
                // Mark as deleted.
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    // Currently selected audio cache map.
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteCallback);
    // Callback for status change notification.
    private StatusCallback statusListener = new StatusCallback() {

        // Every status change counts as an unsaved modification. markChanged moves lastChangeTime
        // past lastSaveTime, so isChanged turns true and the next saveIfChanged starts a save.
        @Override
        public void onStatusChanged(String key, CacheItem.Status newStatus) {
            markChanged();
            // The status travels as the enum name together with the cache key under the FILE
            // extra, for listeners of STATUS_CHANGE.
            Intent intent = new Intent();
            intent.setAction("com.jalvomex.nadadering.doraemon.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.jalvomex.nadadering.doraemon.extra.STATUS", newStatus.name());
            intent.putExtra("com.jalvomex.nadadering.doraemon.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            // The optional direct listener is told after the broadcast. The broadcast is sent
            // whether or not a listener is set.
            if (listener != null)
                listener.onStatusChanged(key, newStatus);
        }
    };

    //#region Overridden methods

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built with this service, so bound clients call the
        // public methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stores the application context in NetworkUtil's static field before download or
        // deleteCache can query NetworkUtil.isAvailable.
        NetworkUtil.context = getApplicationContext();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The channel id "audio_cache" is the
        // same id getNotificationBuilder passes to its builder, so the download notification lands
        // in this low-importance channel. The channel shows no badge, lights or vibration, and is
        // hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the shared AudioCacheMap.EMPTY instance, so the service always
        // works on a map of its own.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY)
            this.cacheMap = new AudioCacheMap(this.mapDeleteCallback);
        // Routes status changes of the selected map to statusListener.
        this.cacheMap.statusCallback = this.statusListener;
        // Each receiver is created and registered only while its field is null; onDestroy
        // unregisters it and nulls the field again.
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.doraemon.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.jalvomex.nadadering.doraemon.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.jalvomex.nadadering.doraemon.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.jalvomex.nadadering.doraemon.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.jalvomex.nadadering.doraemon.FileDownloader.broadcast.ERROR");
            // An intent filter must contain every category an intent carries. Adding
            // CATEGORY_DEFAULT lets intents tagged with it match, as the ones this service sends
            // are.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null)
                localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
        }
        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.doraemon.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.jalvomex.nadadering.doraemon.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.jalvomex.nadadering.doraemon.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
                // An empty name means no save is in flight. startSaver skips only a name equal to
                // this one.
                this.savingFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.doraemon.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.jalvomex.nadadering.doraemon.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.jalvomex.nadadering.doraemon.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.jalvomex.nadadering.doraemon.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
                // An empty name means no load is in flight. startLoader skips only a name equal to
                // this one.
                this.loadingFileName = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.doraemon.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.jalvomex.nadadering.doraemon.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.jalvomex.nadadering.doraemon.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null)
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the map is dropped, so no result broadcast reaches the
        // service afterwards. The in-flight save and load names are reset together with them.
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // Starts a final save of the selected map if anything changed since the last SAVED result.
        // startSaver also registers the map in the static registry, which outlives this instance.
        saveIfChanged();
        // The map may still be held by the static registry after the service is gone. Clearing its
        // callbacks stops them from pointing back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusCallback = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.jalvomex.nadadering.doraemon.AudioCache.action.START")) {
            // Startup: nothing to do.
        } else if (action.equals("com.jalvomex.nadadering.doraemon.AudioCache.action.SAVE_CACHE")) {
            // Save cache.
            String cacheFile = intent.getStringExtra("com.jalvomex.nadadering.doraemon.extra.FILENAME");
            // A missing or empty FILENAME falls back to the selected file. If both are empty,
            // startSaver receives the empty or null name and ignores it.
            if ((cacheFile == null || cacheFile.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                cacheFile = currentFileName;
            // With ONLY_IF_CHANGED, the save runs only when lastChangeTime is newer than
            // lastSaveTime. Without it, every request saves unless the same file is already being
            // saved.
            if (!intent.getBooleanExtra("com.jalvomex.nadadering.doraemon.extra.ONLY_IF_CHANGED", false) || isChanged())
                saveFile(cacheFile);
        } else if (action.equals("com.jalvomex.nadadering.doraemon.AudioCache.action.LOAD_CACHE")) {
            // Load cache.
            String cacheFile = intent.getStringExtra("com.jalvomex.nadadering.doraemon.extra.FILENAME");
            if ((cacheFile == null || cacheFile.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                cacheFile = currentFileName;
            // startLoader ignores an empty name and a name already loading. The loaded result is
            // adopted in AudioCacheLoaderReceiver only if that name is still currentFileName.
            startLoader(cacheFile);
        } else if (action.equals("com.jalvomex.nadadering.doraemon.AudioCache.action.SET_ITEM")) {
            // Set cache item: nothing to do.
        } else if (action.equals("com.jalvomex.nadadering.doraemon.AudioCache.action.DOWNLOAD")) {
            // Download file.
            String uri = intent.getStringExtra("com.jalvomex.nadadering.doraemon.extra.FROM_URI");
            // With OVERWRITE false, download reuses an existing local file. The autoplay
            // PendingIntent is read back from the DOWNLOADED or updater SAVED broadcast and sent
            // there.
            boolean overwrite = intent.getBooleanExtra("com.jalvomex.nadadering.doraemon.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.jalvomex.nadadering.doraemon.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.jalvomex.nadadering.doraemon.extra.AUTOPLAY_INTENT");
            download(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.jalvomex.nadadering.doraemon.AudioCache.action.DELETE")) {
            // Delete cached file.
            String uri = intent.getStringExtra("com.jalvomex.nadadering.doraemon.extra.FROM_URI");
            // The boolean result is dropped. See deleteCache for the cases in which nothing is
            // deleted.
            deleteCache(uri);
        }
        return START_NOT_STICKY;
    }

    //#endregion

    //#region Public methods - Service actions

    /**
     * Requests loading a storage file in order to merge it into the active cache and delete it.
     */
    public void requestLoad(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                // The "notfound_" + name flag is written by markNotFound after a merge, or after a
                // FILE_NOT_FOUND during merging. Files carrying it are skipped here, as is the
                // selected file.
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null)
                    notFound = preferences.getBoolean("notfound_" + filename, false);
            }
            // Don't load again files that are already loaded, or were not found on a previous merging sequence.
            if (!notFound && !filename.equals(currentFileName)) {
                // AudioCacheLoaderReceiver checks MERGE_AND_DELETE on the loader's broadcasts to
                // choose mergeCache over selecting the file. Unlike startLoader, this path does
                // not set loadingFileName, so a merge load does not block or replace a normal
                // load.
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.jalvomex.nadadering.doraemon.extra.FILENAME", filename);
                // Flag an order to the loader to merge the file into the active storage, and delete it.
                intent.putExtra("com.jalvomex.nadadering.doraemon.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /** Sets the active cache file name. */
    public void setCurrentFile(String filename) {
        // An empty name is ignored. Example: the current name is "a" and the new one is "b". The
        // "a" map is registered and saved under "a", then selectFile("b", false) either adopts a
        // registered "b" map or starts a fresh one and loads "b". With no current name, selectFile
        // runs with indexAndMerge true, so a map already registered for the new name receives the
        // current entries.
        if (filename.length() > 0) {
            // If the current cache is loaded.
            if (cacheMap != null) {
                if (filename.equals(currentFileName))
                    // Already located here.
                    return;
                // Without a current storage file name, merge the current cache map into the selected one.
                if (currentFileName == null || currentFileName.length() <= 0) {
                    selectFile(filename, true);
                    return;
                }
                // Register current cache map with its assigned storage file name.
                registerMap(currentFileName, cacheMap);
                // Save current cache map.
                saveFile(currentFileName);
            }
            // Select the new cache map.
            selectFile(filename, false);
        }
    }

    /** Get the cache item for a given cache key (Uri). */
    public CacheItem getItem(String key) {
        // After onDestroy cacheMap is null. These accessors then return an empty item, an empty
        // path or false, and the setters drop writes without failing.
        if (cacheMap != null)
            return cacheMap.getItem(key);
        return CacheItem.empty();
    }

    /** Get the local download path for a given cache key (Uri). */
    public String getItemPath(String key) {
        if (cacheMap != null)
            return cacheMap.getPath(key);
        return "";
    }

    /** Set the boolean flag of an item. */
    public void setItemFlag(String key, boolean isNew) {
        if (cacheMap != null)
            cacheMap.setFlag(key, isNew);
    }

    /** Set the numeric value of an item. */
    public void setItemValue(String key, int value) {
        if (cacheMap != null)
            cacheMap.setValue(key, value);
    }

    /** Set the cache status of a given cache key (Uri). */
    public void setItemStatus(String key, CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setStatus(key, status);
    }

    /** Returns whether the cache contains a given cache key (Uri). */
    public boolean isInCache(String key) {
        if (cacheMap != null)
            return cacheMap.isInCache(key);
        return false;
    }

    /** Returns whether the cache key (Uri) is flagged as downloaded. */
    public boolean isDownloaded(String key) {
        if (cacheMap != null)
            return cacheMap.isDownloaded(key);
        return false;
    }

    /** Save the selected file name of the audio cache. */
    private void saveFile(String storageFileName) {
        // Always saves the selected map, whatever name is given. startSaver binds that name to
        // this map in the registry.
        startSaver(storageFileName, cacheMap);
    }

    /** Merge the indexed audio cache into the selected audio cache. Return whether a merge process has started. */
    boolean mergeCache(String storageFileName) {
        boolean result = false;
        // Only a non-empty name other than the selected one qualifies. lookupMap returns null for
        // a name that was never registered, and in that case nothing happens and false is
        // returned.
        if (storageFileName != null && storageFileName.length() > 0 && !storageFileName.equals(currentFileName)) {
            AudioCacheMap otherMap = lookupMap(storageFileName);
            if (otherMap != null) {
                // Merge cache with the selected one.
                if (otherMap != null) {
                    // The looked-up map becomes the selected map, so it takes over this service's
                    // callbacks. Unless it is the same object, the previously selected map is
                    // passed to its merge first.
                    otherMap.deleteCallback = mapDeleteCallback;
                    otherMap.statusCallback = statusListener;
                    if (otherMap != cacheMap && cacheMap != null)
                        otherMap.merge(cacheMap);
                    cacheMap = otherMap;
                    // The registry now points the selected name at the adopted map.
                    // currentFileName itself stays the same.
                    registerMap(currentFileName, cacheMap);
                }
                // Delete the merged storage file.
                File tempFile = getFileStreamPath(storageFileName);
                final String tempPath = tempFile.getAbsolutePath();
                if (tempFile.exists()) {
                    new FileDeleteTask(new FileDeleteTask.TaskCallback() {

                        @Override
                        public void onTaskDone(boolean result) {
                        }
                    }).execute(tempPath);
                }
                markNotFound(this, storageFileName);
                if (storageFileName != null && storageFileName.length() > 0 && registry != null)
                    registry.remove(storageFileName);
                // True even when the file was already gone. The loader receiver then marks the
                // cache changed and broadcasts LOADED.
                result = true;
            }
        }
        return result;
    }

    /** Download a web audio file. Return whether the download has started. */
    public boolean downloadFile(String uri) {
        return download(uri, false, false, null);
    }

    /** Download a web audio file. Return whether the download has started or the file is already available. */
    public boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A uri that is already pending returns true without touching the counter, so a repeated
        // request is not counted twice.
        if (isPending(uri))
            return true;
        // Every path below first increments activeDownloads and enters the foreground with the
        // shared builder's notification. Each path is balanced by one finishDownload: directly
        // here, or later from a receiver when the download ends.
        Notification notification = getNotificationBuilder().setContentText("").build();
        activeDownloads++;
        // Uses the same notification id that PROGRESS updates later notify with, so the progress
        // text replaces this initial empty one.
        startForeground(R.id.audio_download_notification, notification);
        if (cacheMap != null && uri != null && uri.length() > 0) {
            // Without overwrite, a cached entry whose file still exists is set READY and reported
            // as ALREADY_IN_CACHE with no network use, and the counter is released at once.
            // Example: overwrite false, isInCache true and the file present give true, and no
            // FileDownloader is started.
            if (!overwrite && cacheMap.isInCache(uri)) {
                String path = cacheMap.getPath(uri);
                if (new File(path).exists()) {
                    cacheMap.setStatus(uri, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.jalvomex.nadadering.doraemon.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.jalvomex.nadadering.doraemon.extra.FROM_URI", uri);
                    intent.putExtra("com.jalvomex.nadadering.doraemon.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(intent);
                    finishDownload();
                    return true;
                }
            }
            // When offline, or with a null map or an empty uri, control falls through to
            // finishDownload and returns false.
            if (NetworkUtil.isAvailable()) {
                cacheMap.setStatus(uri, CacheItem.Status.QUEUED);
                // The directory is created and a generated file name is stored before getPath is
                // read. This makes TO_PATH point at the new name.
                new File(cacheMap.getDirectory()).mkdirs();
                String fileName = cacheMap.createFileName(uri);
                cacheMap.setFileName(uri, fileName);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.jalvomex.nadadering.doraemon.extra.FROM_URI", uri);
                intent.putExtra("com.jalvomex.nadadering.doraemon.extra.TO_PATH", cacheMap.getPath(uri));
                intent.putExtra("com.jalvomex.nadadering.doraemon.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.jalvomex.nadadering.doraemon.extra.AUTOPLAY", autoplay);
                // Records which storage file was selected when the download started.
                // FileDownloaderReceiver compares it with currentFileName to decide whether a
                // result belongs to the selected cache.
                intent.putExtra("com.jalvomex.nadadering.doraemon.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.jalvomex.nadadering.doraemon.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.jalvomex.nadadering.doraemon.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.jalvomex.nadadering.doraemon.extra.OVERWRITE", false);
                // Web pages are not acceptable as audio files.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.jalvomex.nadadering.doraemon.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // Marked pending only after the start request, so a repeat call for the same uri
                // returns early from then on.
                addPending(uri);
                return true;
            }
        }
        finishDownload();
        return false;
    }

    /** Cancel an ongoing download. */
    public void cancelDownload(String uri) {
        // Only QUEUED or DOWNLOADING items get a CANCEL request. The counter is released later,
        // when FileDownloader broadcasts CANCELLED.
        if (cacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.Status status = cacheMap.getStatus(uri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.jalvomex.nadadering.doraemon.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.jalvomex.nadadering.doraemon.extra.FROM_URI", uri);
                intent.putExtra("com.jalvomex.nadadering.doraemon.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.jalvomex.nadadering.doraemon.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /** Delete a web audio cached file. Return whether the delete has started. */
    public boolean deleteCache(String uri) {
        // Returns false without a map, for an empty uri, while NetworkUtil reports no network, or
        // when the uri is not cached. Otherwise it returns true, even if the path is empty or the
        // file was already missing.
        if (cacheMap != null && uri != null && uri.length() > 0 && NetworkUtil.isAvailable()) {
            boolean inCache = cacheMap.isInCache(uri);
            if (inCache) {
                // Check for file.
                final String path = cacheMap.getPath(uri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    boolean exists = file.exists();
                    if (exists) {
                        // Delete cache file.
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.TaskCallback() {

                            @Override
                            public void onTaskDone(boolean result) {
                                if (result) {
                                    // Reset the cache item.
                                    cacheMap.setFlag(uri, false);
                                    cacheMap.setStatus(uri, CacheItem.Status.READY);
                                    // Mark as deleted.
                                    broadcastDeleted(uri, path);
                                } else {
                                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleteTask.execute(path);
                        return true;
                    } else {
                        // The file is missing: reset the cache item.
                        cacheMap.setFlag(uri, false);
                        // No broadcast is sent in this branch; only the item is reset.
                        cacheMap.setStatus(uri, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    //#endregion

    //#region Broadcast communication

    void requestSetDownloaded(String cacheFileName, String uri, String path, Intent oldIntent) {
        // Records a finished download in a storage file other than the selected one by asking
        // AudioCacheUpdater to update it. Nothing happens unless all three strings are non-empty.
        // The old intent's extras are copied first, so AUTOPLAY and AUTOPLAY_INTENT reach the
        // updater, and the three explicit extras then overwrite any copies with the same key.
        if (cacheFileName != null && !cacheFileName.isEmpty() && uri != null && !uri.isEmpty() && path != null && !path.isEmpty()) {
            Intent intent = new Intent("com.jalvomex.nadadering.doraemon.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if (oldIntent != null)
                intent.putExtras(oldIntent.getExtras());
            intent.putExtra("com.jalvomex.nadadering.doraemon.extra.AUDIO_CACHE_FILENAME", cacheFileName);
            intent.putExtra("com.jalvomex.nadadering.doraemon.extra.KEY", uri);
            intent.putExtra("com.jalvomex.nadadering.doraemon.extra.PATH", path);
            // ContextCompat uses startForegroundService from Android O on, and plain startService
            // before that.
            ContextCompat.startForegroundService(this, intent);
        }

    }

    /**
     * Sends ERROR with an empty FILE extra and no ERROR_MESSAGE, unlike broadcastErrorMessage.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.jalvomex.nadadering.doraemon.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalvomex.nadadering.doraemon.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.jalvomex.nadadering.doraemon.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalvomex.nadadering.doraemon.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * DOWNLOADED is also sent for downloads belonging to other storage files, once
     * AudioCacheUpdater confirms them.
     */
    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.jalvomex.nadadering.doraemon.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalvomex.nadadering.doraemon.extra.FROM_URI", fromUri);
        intent.putExtra("com.jalvomex.nadadering.doraemon.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.jalvomex.nadadering.doraemon.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalvomex.nadadering.doraemon.extra.FROM_URI", fromUri);
        intent.putExtra("com.jalvomex.nadadering.doraemon.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String fileName, String message) {
        Intent intent = new Intent();
        intent.setAction("com.jalvomex.nadadering.doraemon.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalvomex.nadadering.doraemon.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.jalvomex.nadadering.doraemon.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * For cancelled saves and loads, this carries the storage file name, not a uri.
     */
    void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.jalvomex.nadadering.doraemon.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalvomex.nadadering.doraemon.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    //#endregion

    //#region Static methods

    /** Register the map object with its persistent storage file name. */
    public static void registerMap(String storageFileName, AudioCacheMap map) {
        // An empty name is ignored and a null map removes the name. The registry is created on
        // first use. Because it is static, maps outlive the service instance and can be found by
        // lookupMap from any caller.
        if (storageFileName != null && storageFileName.length() > 0) {
            if (registry == null)
                registry = new ConcurrentHashMap<>();
            if (registry != null) {
                if (map != null) {
                    registry.put(storageFileName, map);
                } else {
                    registry.remove(storageFileName);
                }
            }
        }
    }

    /** Lookup the map object by its name. */
    public static AudioCacheMap lookupMap(String storageFileName) {
        // Returns null for an empty name, or before anything has been registered.
        if (storageFileName != null && storageFileName.length() > 0 && registry != null)
            return registry.get(storageFileName);
        return null;
    }

    /**
     * Writes notfound_<name> = true to the private "AudioCacheService" preferences. apply writes
     * it asynchronously. requestLoad reads the same key to skip the file.
     */
    private static void markNotFound(Context context, String storageFileName) {
        if (storageFileName != null && storageFileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor preferencesEditor = preferences.edit();
                if (preferencesEditor != null) {
                    preferencesEditor.putBoolean("notfound_" + storageFileName, true);
                    preferencesEditor.apply();
                }
            }
        }
    }

    /** Returns the last path segment, splitting on '/' or else on '\'. */
    static String baseName(String path) {
        // Example: "a/b\c.mp3" splits on the last '/' and gives "b\c.mp3". "c:\x\y.mp3" has no
        // '/', so the last '\' gives "y.mp3". A name with neither separator is returned unchanged,
        // and null gives "".
        if (path == null)
            return "";
        int lastIndexOf = path.lastIndexOf('/');
        if (lastIndexOf < 0)
            lastIndexOf = path.lastIndexOf('\\');
        if (lastIndexOf >= 0) {
            lastIndexOf++;
            path = path.substring(lastIndexOf);
        }
        return path;
    }

    //#endregion

    //#region Private methods

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so every caller changes the same builder. download sets empty
        // content text, and PROGRESS sets the file name and the progress bar before each build.
        // setOnlyAlertOnce keeps repeated progress updates from alerting again.
        if (null == notificationBuilder) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Example: with two downloads running the counter is 2. The first finish leaves 1 and the
     * service stays in the foreground. The second reaches 0, starts a save if anything changed,
     * and removes the notification through stopForeground(true). Clamping to 0 keeps an extra call
     * from driving the counter negative.
     */
    void finishDownload() {
        // Done downloading one item.
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            // Done downloading all items.
            saveIfChanged();
            stopForeground(true);
        }
    }

    void markChanged() {
        // Times are wall-clock milliseconds. isChanged compares them strictly, so a change and a
        // save stamped with the same value, such as 1000 and 1000, count as saved.
        lastChangeTime = System.currentTimeMillis();
    }

    void markSaved() {
        lastSaveTime = System.currentTimeMillis();
    }

    private boolean isChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves under the selected name. Nothing happens while currentFileName is empty, because
     * startSaver ignores it.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            saveFile(currentFileName);
        }
    }

    private void startSaver(String storageFileName, AudioCacheMap cacheMap) {
        // Skips a null map, an empty name, and the name already being saved, so a second request
        // for that file during its save is dropped. A different name replaces savingFileName, and
        // the saver receiver then acts only on results for the newest name.
        if (storageFileName != null && storageFileName.length() > 0 && cacheMap != null && !storageFileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // Registered before the saver starts, so the map can be found through lookupMap under
            // the name the saver receives.
            registerMap(storageFileName, cacheMap);
            intent.putExtra("com.jalvomex.nadadering.doraemon.extra.FILENAME", storageFileName);
            savingFileName = storageFileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    final void startLoader(String storageFileName) {
        // Skips an empty name and the name already loading. The loader receiver clears
        // loadingFileName after LOADED for the selected file, after CANCELLED, and after a
        // non-merge FILE_NOT_FOUND or ERROR.
        if (storageFileName != null && storageFileName.length() > 0 && !storageFileName.equals(loadingFileName)) {
            // Load the index for the new storage file.
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.jalvomex.nadadering.doraemon.extra.FILENAME", storageFileName);
            loadingFileName = storageFileName;
            startService(intent);
            // The next storage file is being loaded now.
            if (storageFileName.equals(nextFileName))
                nextFileName = "";
        }
    }

    private void selectFile(String filename, boolean indexAndMerge) {
        // For an unknown name, a fresh map with this service's callbacks is registered and the
        // file is loaded; its LOADED result later calls this again with indexAndMerge true. For a
        // registered name, that map gets the callbacks, receives the old map's entries when
        // indexAndMerge is set, and becomes selected. In both cases currentFileName changes
        // immediately, before any load completes.
        AudioCacheMap map = lookupMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(this.mapDeleteCallback);
            cacheMap.statusCallback = this.statusListener;
            // Associate this storage file name with that map.
            registerMap(filename, cacheMap);
            // Request loading the storage file.
            startLoader(filename);
        } else {
            map.deleteCallback = this.mapDeleteCallback;
            map.statusCallback = this.statusListener;
            // Merge the current cache map into the registered one.
            if (indexAndMerge && this.cacheMap != null && map != this.cacheMap)
                map.merge(this.cacheMap);
            cacheMap = map;
        }
        currentFileName = filename;
    }

    /**
     * The set is created on first use and set back to null by removePending once it is empty, so
     * null means nothing is pending.
     */
    private void addPending(String uri) {
        // Add to pending download set.
        if (pendingFiles == null)
            pendingFiles = new ArraySet<String>();
        pendingFiles.add(uri);
    }

    void removePending(String uri) {
        if (pendingFiles != null) {
            // Check pending download set.
            pendingFiles.remove(uri);
            if (pendingFiles.isEmpty())
                pendingFiles = null;
        }
    }

    final boolean isPending(String uri) {
        // Handles a null set and a null uri by returning false.
        return (pendingFiles != null && uri != null && pendingFiles.contains(uri));
    }

    //#endregion

    //#region Differential broadcast receivers

    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String cacheFileName = intent.getStringExtra("com.jalvomex.nadadering.doraemon.extra.AUDIO_CACHE_FILENAME");
                // Downloads started here carry currentFileName as AUDIO_CACHE_FILENAME, so
                // currentCache tells whether a broadcast belongs to the selected cache. Other
                // broadcasts are handled only when the current map reports the uri as downloaded.
                boolean currentCache = (null != cacheFileName && cacheFileName.equals(currentFileName));
                if ("com.jalvomex.nadadering.doraemon.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                    // Started downloading a file.
                    String uri = intent.getStringExtra("com.jalvomex.nadadering.doraemon.extra.FROM_URI");
                    if (uri != null && uri.length() > 0) {
                        if (currentCache || AudioCacheService.this.cacheMap.isDownloaded(uri)) {
                            String path = intent.getStringExtra("com.jalvomex.nadadering.doraemon.extra.TO_PATH");
                            // Sets DOWNLOADING in the selected map, tracks the uri as pending, and
                            // re-broadcasts the uri and target path under this service's own
                            // action.
                            AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
                            addPending(uri);
                            Intent downloadingIntent = new Intent();
                            downloadingIntent.setAction("com.jalvomex.nadadering.doraemon.AudioCache.broadcast.DOWNLOADING");
                            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            downloadingIntent.putExtra("com.jalvomex.nadadering.doraemon.extra.FROM_URI", uri);
                            downloadingIntent.putExtra("com.jalvomex.nadadering.doraemon.extra.TO_PATH", path);
                            AudioCacheService.this.localBroadcastManager.sendBroadcast(downloadingIntent);
                        }
                    }
                }
                if ("com.jalvomex.nadadering.doraemon.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                    // Captured a broadcasted downloaded file from the FileDownloader.
                    String uri = intent.getStringExtra("com.jalvomex.nadadering.doraemon.extra.FROM_URI");
                    if (uri != null && uri.length() > 0) {
                        if (currentCache || AudioCacheService.this.cacheMap.isDownloaded(uri)) {
                            String path = intent.getStringExtra("com.jalvomex.nadadering.doraemon.extra.TO_PATH");
                            // Flag true together with the DOWNLOADED status marks the item as
                            // fetched in the selected map.
                            AudioCacheService.this.cacheMap.setFlag(uri, true);
                            AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);
                            boolean autoplay = intent.getBooleanExtra("com.jalvomex.nadadering.doraemon.extra.AUTOPLAY", false);
                            // The autoplay PendingIntent is sent only when AUTOPLAY is set. A
                            // cancelled PendingIntent is ignored and the rest of the branch still
                            // runs.
                            if (autoplay) {
                                // Call the autoplay pending intent.
                                PendingIntent autoplayIntent = intent.getParcelableExtra("com.jalvomex.nadadering.doraemon.extra.AUTOPLAY_INTENT");
                                if (autoplayIntent != null) {
                                    try {
                                        autoplayIntent.send();
                                    } catch (PendingIntent.CanceledException ce) {
                                        // Ignored.
                                    }
                                }
                            }
                            // pending is read before removePending drops the uri, because
                            // isPending would be false afterwards. currentCache counts as
                            // pending, so a download of the selected cache always releases one
                            // counter.
                            boolean pending = currentCache || isPending(uri);
                            AudioCacheService.this.removePending(uri);
                            AudioCacheService.this.broadcastDownloaded(uri, path);
                            if (pending)
                                AudioCacheService.this.finishDownload();
                        }
                        // Update save file index.
                        if (!currentCache) {
                            String path = intent.getStringExtra("com.jalvomex.nadadering.doraemon.extra.TO_PATH");
                            AudioCacheService.this.requestSetDownloaded(cacheFileName, uri, path, intent);
                        }
                    }
                }
                if ("com.jalvomex.nadadering.doraemon.FileDownloader.broadcast.PROGRESS".equals(action)) {
                    // File download progress event.
                    String uri = intent.getStringExtra("com.jalvomex.nadadering.doraemon.extra.FROM_URI");
                    if (uri != null && uri.length() > 0) {
                        if (currentCache || AudioCacheService.this.cacheMap.isDownloaded(uri)) {
                            // Example: a total of 3,000,000 bytes and progress of 750,000 give a
                            // bar a quarter full, labelled with the file's base name. Both values
                            // are cast to int for the builder. notify uses the foreground id, so
                            // it updates the same notification.
                            long progress = intent.getLongExtra("com.jalvomex.nadadering.doraemon.extra.PROGRESS_BYTES", 0L);
                            long total = intent.getLongExtra("com.jalvomex.nadadering.doraemon.extra.TOTAL_BYTES", 0L);
                            String path = intent.getStringExtra("com.jalvomex.nadadering.doraemon.extra.TO_PATH");
                            String fileName = (path != null) ? AudioCacheService.baseName(path) : "";
                            Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(fileName).setProgress((int)total, (int)progress, false).build();
                            notificationManager.notify(R.id.audio_download_notification, notification);
                        }
                    }
                }
                if ("com.jalvomex.nadadering.doraemon.FileDownloader.broadcast.CANCELLED".equals(action)) {
                    // File download cancelled.
                    String uri = intent.getStringExtra("com.jalvomex.nadadering.doraemon.extra.FROM_URI");
                    if (uri != null && uri.length() > 0) {
                        if (currentCache || AudioCacheService.this.cacheMap.isDownloaded(uri)) {
                            // The CANCELLED status is always set here. The counter is released
                            // only for a result of the selected cache or for a pending uri.
                            AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);
                            boolean pending = currentCache || isPending(uri);
                            if (pending) {
                                AudioCacheService.this.removePending(uri);
                                AudioCacheService.this.finishDownload();
                            }
                        }
                    }
                }
                if ("com.jalvomex.nadadering.doraemon.FileDownloader.broadcast.ERROR".equals(action)) {
                    // File download error.
                    String uri = intent.getStringExtra("com.jalvomex.nadadering.doraemon.extra.FROM_URI");
                    if (uri != null && uri.length() > 0) {
                        if (currentCache || AudioCacheService.this.cacheMap.isDownloaded(uri)) {
                            AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.Status.ERROR);
                            // A non-empty ERROR_MESSAGE is forwarded without a FILE extra.
                            // Otherwise broadcastError sends ERROR with an empty FILE.
                            String message = intent.getStringExtra("com.jalvomex.nadadering.doraemon.extra.ERROR_MESSAGE");
                            if (message != null && message.length() > 0) {
                                Intent errorIntent = new Intent();
                                errorIntent.setAction("com.jalvomex.nadadering.doraemon.AudioCache.broadcast.ERROR");
                                errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                errorIntent.putExtra("com.jalvomex.nadadering.doraemon.extra.ERROR_MESSAGE", message);
                                AudioCacheService.this.localBroadcastManager.sendBroadcast(errorIntent);
                            } else
                                AudioCacheService.this.broadcastError();
                            boolean pending = currentCache || isPending(uri);
                            if (pending) {
                                AudioCacheService.this.removePending(uri);
                                AudioCacheService.this.finishDownload();
                            }
                        }
                    }
                }
            }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only results for the name in savingFileName count, so results of an older save
            // replaced by a newer startSaver call are ignored. Each of the three outcomes clears
            // savingFileName and starts loading nextFileName if one is queued.
            String action = intent.getAction();
            if ("com.jalvomex.nadadering.doraemon.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Saved the file cache map.
                String storageFileName = intent.getStringExtra("com.jalvomex.nadadering.doraemon.extra.FILENAME");
                if (storageFileName != null && storageFileName.equals(savingFileName)) {
                    // Mark as saved.
                    AudioCacheService.this.markSaved();
                    // Propagate the saved broadcast.
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.jalvomex.nadadering.doraemon.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.jalvomex.nadadering.doraemon.extra.FILENAME", storageFileName);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(savedIntent);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.nextFileName != null && AudioCacheService.this.nextFileName.length() > 0) {
                        // Switch to pending storage file.
                        AudioCacheService.this.startLoader(AudioCacheService.this.nextFileName);
                        AudioCacheService.this.nextFileName = "";
                    }
                }
            }
            if ("com.jalvomex.nadadering.doraemon.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Saving the file cache map was cancelled.
                String storageFileName = intent.getStringExtra("com.jalvomex.nadadering.doraemon.extra.FILENAME");
                if (storageFileName != null && storageFileName.equals(savingFileName)) {
                    // Propagate the cancelled broadcast.
                    AudioCacheService.this.broadcastCancelled(storageFileName);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.nextFileName != null && AudioCacheService.this.nextFileName.length() > 0) {
                        // Switch to pending storage file.
                        AudioCacheService.this.startLoader(AudioCacheService.this.nextFileName);
                        AudioCacheService.this.nextFileName = "";
                    }
                }
            }
            if ("com.jalvomex.nadadering.doraemon.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Saving the file cache map failed.
                String storageFileName = intent.getStringExtra("com.jalvomex.nadadering.doraemon.extra.FILENAME");
                if (storageFileName != null && storageFileName.equals(savingFileName)) {
                    // Propagate the error broadcast.
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.nextFileName != null && AudioCacheService.this.nextFileName.length() > 0) {
                        // Switch to pending storage file.
                        AudioCacheService.this.startLoader(AudioCacheService.this.nextFileName);
                        AudioCacheService.this.nextFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Loads started by requestLoad carry MERGE_AND_DELETE and are merged into the selected
            // map. Other loads are adopted only while their file is still the selected one, so a
            // load overtaken by a switch to another name is dropped.
            String action = intent.getAction();
            if ("com.jalvomex.nadadering.doraemon.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // Loaded the file cache map.
                String storageFileName = intent.getStringExtra("com.jalvomex.nadadering.doraemon.extra.FILENAME");
                if (storageFileName != null && storageFileName.length() > 0) {
                    if (intent.getBooleanExtra("com.jalvomex.nadadering.doraemon.extra.MERGE_AND_DELETE", false)) {
                        // Inject the cache from the loaded storage file into the current cache.
                        if (AudioCacheService.this.mergeCache(storageFileName)) {
                            // Mark as changed.
                            AudioCacheService.this.markChanged();
                            // Propagate the loaded broadcast.
                            AudioCacheService.this.broadcastLoaded(storageFileName);
                        }
                    } else if (storageFileName.equals(currentFileName)) {
                        // Merge with currently selected active cached downloads.
                        AudioCacheService.this.selectFile(storageFileName, true);
                        if (storageFileName.equals(AudioCacheService.this.nextFileName))
                            AudioCacheService.this.nextFileName = "";
                        AudioCacheService.this.markChanged();
                        AudioCacheService.this.broadcastLoaded(storageFileName);
                        // loadingFileName is cleared only for this non-merge case. A merge LOADED
                        // leaves it as it is, matching requestLoad, which never sets it.
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            }
            if ("com.jalvomex.nadadering.doraemon.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Loading the file cache map was cancelled.
                String storageFileName = intent.getStringExtra("com.jalvomex.nadadering.doraemon.extra.FILENAME");
                if (storageFileName != null && storageFileName.equals(loadingFileName)) {
                    // Propagate the cancelled broadcast.
                    AudioCacheService.this.broadcastCancelled(storageFileName);
                    AudioCacheService.this.loadingFileName = "";
                }
            }
            if ("com.jalvomex.nadadering.doraemon.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // File not found.
                String storageFileName = intent.getStringExtra("com.jalvomex.nadadering.doraemon.extra.FILENAME");
                // A missing merge file is remembered in preferences, so requestLoad skips it
                // later. A missing selected file raises ERROR and ends its load.
                if (intent.getBooleanExtra("com.jalvomex.nadadering.doraemon.extra.MERGE_AND_DELETE", false)) {
                    // Remember in app prefs.
                    AudioCacheService.markNotFound(AudioCacheService.this, storageFileName);
                } else {
                    // If it was selected, post error.
                    if (storageFileName != null && storageFileName.equals(loadingFileName)) {
                        // Propagate the error broadcast.
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            }
            if ("com.jalvomex.nadadering.doraemon.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Loading the file cache map failed.
                String storageFileName = intent.getStringExtra("com.jalvomex.nadadering.doraemon.extra.FILENAME");
                // Errors while merging are dropped without a broadcast, and loadingFileName is
                // left as it is.
                if (!intent.getBooleanExtra("com.jalvomex.nadadering.doraemon.extra.MERGE_AND_DELETE", false)) {
                    if (storageFileName != null && storageFileName.equals(loadingFileName)) {
                        // Propagate the error broadcast.
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles results of requestSetDownloaded. SAVED fires the copied autoplay intent when
            // AUTOPLAY is set and broadcasts DOWNLOADED. Every outcome releases the download
            // counter only if the uri is still pending.
            String action = intent.getAction();
            if ("com.jalvomex.nadadering.doraemon.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Sets whether the given cache item has been downloaded.
                String uri = intent.getStringExtra("com.jalvomex.nadadering.doraemon.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.jalvomex.nadadering.doraemon.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.jalvomex.nadadering.doraemon.extra.AUTOPLAY", false);
                    if (autoplay) {
                        // Call the autoplay pending intent.
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.jalvomex.nadadering.doraemon.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                                // Ignored.
                            }
                        }
                    }
                    // Both branches send the same DOWNLOADED broadcast. Only the pending branch
                    // also drops the uri and calls finishDownload.
                    boolean pending = isPending(uri);
                    if (pending) {
                        AudioCacheService.this.removePending(uri);
                        AudioCacheService.this.broadcastDownloaded(uri, path);
                        AudioCacheService.this.finishDownload();
                    } else {
                        AudioCacheService.this.broadcastDownloaded(uri, path);
                    }
                }
            } else if ("com.jalvomex.nadadering.doraemon.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update sends no broadcast; only the pending bookkeeping is undone.
                String uri = intent.getStringExtra("com.jalvomex.nadadering.doraemon.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    boolean pending = isPending(uri);
                    if (pending) {
                        AudioCacheService.this.removePending(uri);
                        AudioCacheService.this.finishDownload();
                    }
                }
            } else if ("com.jalvomex.nadadering.doraemon.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // A failed update likewise sends no broadcast and only releases a pending uri and
                // its counter.
                String uri = intent.getStringExtra("com.jalvomex.nadadering.doraemon.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    boolean pending = isPending(uri);
                    if (pending) {
                        AudioCacheService.this.removePending(uri);
                        AudioCacheService.this.finishDownload();
                    }
                }
            }
        }
    }

    //#endregion
}
