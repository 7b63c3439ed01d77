package com.dravotra.djtiktoketham.offline;

import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The index of the offline cache: a {@link CacheItem} for each URL, oldest first. Past its size
 * the map drops its oldest item and deletes that item's file. {@link #write} and {@link #read}
 * give its saved form.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String from, String path, boolean result);
    }

    /**
     * Stands for "no map yet"; a service replaces it with a map of its own.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    DeleteListener deleteListener;
    AudioCacheListener audioCacheListener;

    private final int size;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    /**
     * Returns the item for the key, or an empty item when the key is not tracked.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    /**
     * True when a saved file is on record for the key.
     */
    synchronized boolean containsEntry(String key) {
        CacheItem item = items.get(key);
        return item != null && item.saved;
    }

    CacheItem.CacheItemStatus getStatus(String key) {
        return getItem(key).status;
    }

    synchronized void setStatus(String key, CacheItem.CacheItemStatus status) {
        CacheItem item = track(key);
        if (item.status != status) {
            item.status = status;
            if (audioCacheListener != null) {
                audioCacheListener.onStatusChange(key, status);
            }
        }
    }

    synchronized void setProgress(String key, int progress) {
        track(key).progress = progress;
    }

    synchronized void setProgress(String key, int progress, CacheItem.CacheItemStatus status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    synchronized void setSavedFlag(String key, boolean saved) {
        track(key).saved = saved;
    }

    synchronized void setPath(String key, String path) {
        track(key).path = path;
    }

    /**
     * The directory of the cached files. java.io.tmpdir is the app's own cache directory on
     * Android, so it needs no Context and no permission.
     */
    String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /**
     * A path in {@link #getDirectory()} named after the URL's last segment, prefixed with the
     * URL's hash so that equal names from different URLs do not meet.
     */
    String generatePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        name = (name == null ? "" : name).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "-" + name).getPath();
    }

    String getFilePath(String key) {
        return getItem(key).path;
    }

    String getFileName(String key) {
        return new File(getFilePath(key)).getName();
    }

    /**
     * Copies every item of the other map into this one, replacing this map's item for the same
     * key.
     */
    synchronized void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.entries()) {
            CacheItem item = track(entry.getKey());
            CacheItem from = entry.getValue();
            item.status = from.status;
            item.progress = from.progress;
            item.saved = from.saved;
            item.path = from.path;
        }
    }

    synchronized void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
            out.writeBoolean(item.saved);
        }
        out.flush();
    }

    static AudioCacheMap read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = cache.track(in.readUTF());
            item.path = in.readUTF();
            item.status = CacheItem.CacheItemStatus.valueOf(in.readUTF());
            item.progress = in.readInt();
            item.saved = in.readBoolean();
        }
        return cache;
    }

    private synchronized List<Map.Entry<String, CacheItem>> entries() {
        return new ArrayList<>(items.entrySet());
    }

    /**
     * Returns the item for the key, adding one, and dropping the oldest when the map is full.
     */
    private CacheItem track(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            if (!items.isEmpty() && items.size() >= size) {
                dropOldest();
            }
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void dropOldest() {
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        Map.Entry<String, CacheItem> entry = oldest.next();
        oldest.remove();
        File file = new File(entry.getValue().path);
        if (file.isFile()) {
            boolean deleted = file.delete();
            if (deleteListener != null) {
                deleteListener.onDeleteResult(entry.getKey(), file.getPath(), deleted);
            }
        }
    }
}
