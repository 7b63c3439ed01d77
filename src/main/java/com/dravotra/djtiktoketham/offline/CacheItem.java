package com.dravotra.djtiktoketham.offline;

/**
 * One track of the offline cache: where its file lies, how far its download got and whether the
 * file is saved.
 */
public class CacheItem {

    public enum CacheItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    CacheItemStatus status = CacheItemStatus.READY;
    int progress;
    boolean saved;
    String path = "";

    /**
     * An item that is tracked nowhere.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
