package com.dravotra.djtiktoketham.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.dravotra.djtiktoketham.R;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the index registered under FILENAME to that file in the app's files directory. Started as
 * a foreground service. Answers SAVED, CANCELLED or ERROR, with the extras it was given.
 */
public class AudioCacheSaver extends IntentService {

    static final String EXTRA = "com.dravotra.djtiktoketham.offline.extra.";

    private final String broadcastPrefix;
    private final String filenameExtra;

    /**
     * Set when the service is stopped while it writes.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        this("AudioCacheSaver", "com.dravotra.djtiktoketham.offline.AudioCacheSaver.broadcast.", EXTRA + "FILENAME");
    }

    AudioCacheSaver(String name, String broadcastPrefix, String filenameExtra) {
        super(name);
        this.broadcastPrefix = broadcastPrefix;
        this.filenameExtra = filenameExtra;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // "audio_cache" is the channel that AudioCacheService, which starts this service, creates.
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(filenameExtra);
        String result = "ERROR";
        try {
            AudioCacheMap cache = cacheFor(filename, intent);
            if (cache != null) {
                try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                    cache.write(out);
                }
                result = cancelled ? "CANCELLED" : "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(broadcastPrefix + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }

    /**
     * The index to write to the file, or null when there is none.
     */
    AudioCacheMap cacheFor(String filename, Intent intent) throws IOException {
        return AudioCacheService.getCache(filename);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
