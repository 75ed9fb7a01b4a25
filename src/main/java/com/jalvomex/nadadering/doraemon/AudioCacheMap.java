package com.jalvomex.nadadering.doraemon;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items of the downloaded audio files, by key (the remote Uri). It is stored as JSON in
 * a file of the app's private files.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleteResult(String key, String path, boolean result);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public StatusCallback statusCallback;
    public DeleteCallback deleteCallback;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** The local path of the key's file, or "" when it has none. */
    public String getPath(String key) {
        String fileName = getItem(key).fileName;
        return fileName.isEmpty() ? "" : new File(getDirectory(), fileName).getAbsolutePath();
    }

    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public void setFlag(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public void setValue(String key, int value) {
        item(key).value = value;
    }

    public void setStatus(String key, CacheItem.Status status) {
        CacheItem item = item(key);
        if (item.status != status) {
            item.status = status;
            if (statusCallback != null) {
                statusCallback.onStatusChanged(key, status);
            }
        }
    }

    public boolean isInCache(String key) {
        return key != null && items.containsKey(key);
    }

    public boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    /** The folder the downloads go to, in the app's private files. */
    public String getDirectory() {
        return new File(NetworkUtil.context.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /** A file name for the key's download that no other key of the map uses. */
    public String createFileName(String uri) {
        String name = android.webkit.URLUtil.guessFileName(uri, null, null);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; isTaken(uri, name); i++) {
            name = base + "-" + i + extension;
        }
        return name;
    }

    private boolean isTaken(String key, String fileName) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && entry.getValue().fileName.equals(fileName)) {
                return true;
            }
        }
        return false;
    }

    public void setFileName(String uri, String fileName) {
        item(uri).fileName = fileName;
    }

    /**
     * Takes in the other map's items. For a key in both, the downloaded item wins (this map's when
     * both or neither are), and the file of the item dropped is deleted.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String key = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem mine = items.get(key);
            CacheItem dropped = theirs;
            if (mine == null || (theirs.downloaded && !mine.downloaded)) {
                items.put(key, theirs);
                dropped = mine;
            }
            if (dropped != null && !dropped.fileName.isEmpty() && !dropped.fileName.equals(items.get(key).fileName)) {
                File file = new File(getDirectory(), dropped.fileName);
                if (file.exists()) {
                    boolean deleted = file.delete();
                    if (deleteCallback != null) {
                        deleteCallback.onDeleteResult(key, file.getAbsolutePath(), deleted);
                    }
                }
            }
        }
    }

    /** Reads the map stored under the name; FileNotFoundException when there is none. */
    static AudioCacheMap read(Context context, String name) throws IOException {
        try (FileInputStream in = context.openFileInput(name)) {
            JSONObject json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            AudioCacheMap map = new AudioCacheMap(null);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = map.item(key);
                item.status = CacheItem.Status.valueOf(entry.getString("status"));
                item.downloaded = entry.getBoolean("downloaded");
                item.value = entry.getInt("value");
                item.fileName = entry.getString("fileName");
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable audio cache " + name, e);
        }
    }

    /**
     * Stores the map under the name. The saver and the updater may store one map at once: each
     * writes a whole copy in turn, so the last write holds the last change.
     */
    synchronized void write(Context context, String name) throws IOException {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("status", item.status.name())
                        .put("downloaded", item.downloaded).put("value", item.value).put("fileName", item.fileName));
            }
            try (OutputStreamWriter out = new OutputStreamWriter(context.openFileOutput(name, Context.MODE_PRIVATE),
                    StandardCharsets.UTF_8)) {
                out.write(json.toString());
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
