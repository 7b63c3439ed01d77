package com.dravotra.djtiktoketham.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the saved index FILENAME from the app's files directory and registers it with
 * {@link AudioCacheService#registerCache}. Answers LOADED, FILE_NOT_FOUND, CANCELLED or ERROR,
 * with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST = "com.dravotra.djtiktoketham.offline.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.dravotra.djtiktoketham.offline.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.dravotra.djtiktoketham.offline.extra.MERGE_AND_DELETE";

    /**
     * Set when the service is stopped, so a load that is still running is not registered.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try (InputStream in = openFileInput(filename)) {
            AudioCacheMap cache = AudioCacheMap.read(in);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(filename, cache);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
