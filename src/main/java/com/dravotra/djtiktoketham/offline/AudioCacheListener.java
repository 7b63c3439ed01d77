package com.dravotra.djtiktoketham.offline;

/**
 * Told when the status of an item of an {@link AudioCacheMap} changes.
 */
public interface AudioCacheListener {

    void onStatusChange(String key, CacheItem.CacheItemStatus status);
}
