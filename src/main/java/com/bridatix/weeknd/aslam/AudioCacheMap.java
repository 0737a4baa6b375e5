/*
 * Keeps cached audio items in insertion order under one lock. A setter that names an unknown URI
 * adds an item, and past maxSize the oldest unkept items are dropped and their files deleted on a
 * background task that reports through deleteListener. Getters never add items, and status changes
 * reach itemListener outside the lock. load and save move the whole map to and from an app file as
 * JSON, in item order.
 */
package com.bridatix.weeknd.aslam;

import android.content.Context;

import com.bridatix.weeknd.aslam.CacheItem.CacheStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Cached audio items keyed by URI. Past maxSize items, the oldest item that is not kept is dropped
 * and its file deleted.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean result);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The folder for cached audio, handed over by the application when it starts.
     */
    static String directory = "";

    public DeleteListener deleteListener;
    public AudioCacheListener.ItemStatusListener itemListener;
    private final int maxSize;
    /**
     * In insertion order, so the first item that is not kept is the oldest.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // A missing URI gets a fresh empty item that is not stored, so reading never grows the
        // map, and writing to the returned item changes nothing.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    /**
     * Tells itemListener when the status changes, outside the lock.
     */
    public void setStatus(String uri, CacheStatus status) {
        synchronized (this) {
            // item creates the entry when it is missing, so setting a status on an unknown URI
            // adds it and can trim older items.
            CacheItem item = item(uri);
            if (item.status == status) {
                return;
            }
            item.status = status;
        }
        // The public field is read once, so a listener cleared by another thread between the check
        // and the call is never invoked as null.
        AudioCacheListener.ItemStatusListener listener = itemListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    public synchronized void setKeep(String uri, boolean keep) {
        item(uri).keep = keep;
    }

    public synchronized void setSize(String uri, int size) {
        item(uri).size = size;
    }

    public void update(String uri, int size, CacheStatus status) {
        // Size is set before status, so a listener told of the new status already sees the new
        // size.
        setSize(uri, size);
        setStatus(uri, status);
    }

    public synchronized String getPath(String uri) {
        return getItem(uri).path;
    }

    public synchronized void setPath(String uri, String path) {
        item(uri).path = path;
    }

    public synchronized boolean hasFile(String uri) {
        String path = getPath(uri);
        // New items start with an empty path, so they count as having no file until setPath is
        // called.
        return path != null && path.length() > 0;
    }

    public synchronized String getKey(String uri) {
        return getItem(uri).key;
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * A path in the cache folder, named after the URI, that no file has yet.
     */
    public String newTempPath(String uri) {
        // Example: if <hex>_0.tmp and <hex>_1.tmp exist, the loop returns the path for
        // <hex>_2.tmp; no file is created here.
        String name = Integer.toHexString(uri.hashCode());
        File file;
        int count = 0;
        do {
            file = new File(directory, name + "_" + count++ + ".tmp");
        } while (file.exists());
        return file.getAbsolutePath();
    }

    /**
     * Copies in the other map's items that this one lacks.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<CacheItem> others;
        // The other map is copied under its own lock and merged under this one, so the two locks
        // are never held at the same time.
        synchronized (other) {
            others = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : others) {
                // Items already here win, and merged items are the same CacheItem objects that the
                // other map holds, not copies.
                if (!items.containsKey(item.key)) {
                    items.put(item.key, item);
                }
            }
            trim(null);
        }
    }

    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            items.put(uri, item);
            trim(uri);
        }
        return item;
    }

    /**
     * Drops the oldest items that are not kept, but never the one just added, until the map fits.
     */
    private void trim(String added) {
        Iterator<CacheItem> iterator = items.values().iterator();
        // Stops once the map fits or every item has been passed, so if the remaining items are all
        // kept, the map stays above maxSize. Example: with maxSize 2, A kept and then B added,
        // adding C drops B.
        while (items.size() > maxSize && iterator.hasNext()) {
            final CacheItem item = iterator.next();
            if (!item.keep && !item.key.equals(added)) {
                iterator.remove();
                deleteFile(item);
            }
        }
    }

    private void deleteFile(final CacheItem item) {
        if (item.path != null && new File(item.path).exists()) {
            // Deletion runs after the item is gone from the map; deleteListener is read when the
            // result arrives, not when the task starts.
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleteResult(boolean result) {
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onFileDeleted(item.key, item.path, result);
                    }
                }
            }).execute(item.path);
        }
    }

    /**
     * Throws FileNotFoundException when the app has no such file.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        // A missing file throws from here, outside the try, so callers can tell
        // FileNotFoundException apart from an unreadable file.
        String text = AppFiles.read(context, filename);
        // Items go straight into the map without trimming, so a file holding more items than the
        // default size loads whole.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            JSONArray array = new JSONObject(text).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = new CacheItem(json.getString("key"));
                item.path = json.getString("path");
                item.size = json.getInt("size");
                // valueOf throws IllegalArgumentException for an unknown name, and the catch below
                // turns that into IOException, just as it does for malformed JSON.
                item.status = CacheStatus.valueOf(json.getString("status"));
                item.keep = json.getBoolean("keep");
                map.items.put(item.key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable audio cache " + filename, e);
        }
        return map;
    }

    void save(Context context, String filename) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // The lock covers only the building of the array; the file is written after it is
            // released.
            synchronized (this) {
                for (CacheItem item : items.values()) {
                    array.put(new JSONObject().put("key", item.key).put("path", item.path)
                            .put("size", item.size).put("status", item.status.name()).put("keep", item.keep));
                }
            }
            AppFiles.write(context, filename, new JSONObject().put("items", array).toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
