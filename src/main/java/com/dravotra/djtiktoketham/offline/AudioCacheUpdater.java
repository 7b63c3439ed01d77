package com.dravotra.djtiktoketham.offline;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * SET_DOWNLOADED: records KEY as downloaded at PATH in the index AUDIO_CACHE_FILENAME, the one
 * registered under that name or else the one saved in that file, and saves it. Started as a
 * foreground service. Answers SAVED, CANCELLED or ERROR, with the extras it was given.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", "com.dravotra.djtiktoketham.offline.AudioCacheUpdater.broadcast.",
                EXTRA + "AUDIO_CACHE_FILENAME");
    }

    @Override
    AudioCacheMap cacheFor(String filename, Intent intent) throws IOException {
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache == null) {
            try (InputStream in = openFileInput(filename)) {
                cache = AudioCacheMap.read(in);
            } catch (FileNotFoundException e) {
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
        }
        String key = intent.getStringExtra(EXTRA + "KEY");
        cache.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
        cache.setSavedFlag(key, true);
        cache.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
        return cache;
    }
}
