package com.dravotra.djtiktoketham.offline;

import android.app.PendingIntent;

/**
 * The offline cache of downloaded tracks, as {@link AudioCacheService} hands it to a bound client.
 * Items are keyed by the URL they are downloaded from.
 */
public interface AudioCache {

    void setProgress(String key, int progress);

    void setProgressWithStatus(String key, int progress, CacheItem.CacheItemStatus status);

    void setStatus(String key, CacheItem.CacheItemStatus status);

    void setSavedFlag(String key, boolean saved);

    void setActiveFile(String filename);

    boolean enqueueDownload(String fromUri);

    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCache(String fromUri);

    void cancelDownload(String fromUri);

    void requestMerge(String filename);

    CacheItem getCacheItem(String fromUri);

    boolean isTracked(String key);

    boolean containsEntry(String key);

    String getFilePath(String key);

    String getFileName(String key);

    String getCacheDirectory();
}
