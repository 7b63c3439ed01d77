/*
 * Registers itself for the cache's broadcasts and FileDownloader's progress broadcast, asks the
 * AudioCache to download one URL, and turns the matching broadcasts into ProgressListener calls.
 * finish unregisters the receiver before it calls the listener. start must be called to begin.
 */
package com.dravotra.djtiktoketham.offline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.dravotra.djtiktoketham.R;

/**
 * Downloads one track through the {@link AudioCache} and follows the cache's broadcasts for its
 * URL until the download ends.
 */
final class TrackDownloader extends BroadcastReceiver {

    /**
     * Told the bytes downloaded so far (with the URL), -1 with the error message when the download
     * fails, -3 with a message when it is cancelled, and then the result.
     */
    interface ProgressListener {

        void onProgress(String message, int code);

        void onDownloadResult(DownloadResult result);
    }

    private static final String CACHE_BROADCAST = "com.dravotra.djtiktoketham.offline.AudioCache.broadcast.";
    /**
     * Progress comes under FileDownloader's broadcast name rather than the cache's.
     */
    private static final String PROGRESS = "com.dravotra.djtiktoketham.offline.FileDownloader.broadcast.PROGRESS";
    private static final String EXTRA = "com.dravotra.djtiktoketham.offline.extra.";

    private final Context context;
    private final AudioCache cache;
    private final String url;
    private final ProgressListener listener;

    TrackDownloader(Context context, AudioCache cache, String url, ProgressListener listener) {
        this.context = context;
        this.cache = cache;
        this.url = url;
        this.listener = listener;
    }

    void start() {
        IntentFilter filter = new IntentFilter(PROGRESS);
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "STATUS_CHANGE"}) {
            filter.addAction(CACHE_BROADCAST + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before startDownload so that broadcasts the cache sends for this URL reach
        // it.
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        // A false return from startDownload is reported as a failure with the no-connection
        // message and code -1.
        if (!cache.startDownload(url, false, false, null)) {
            finish(context.getString(R.string.no_connection), -1, DownloadResult.FAILED);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Keeps the part after the last dot, so "...broadcast.PROGRESS" becomes "PROGRESS".
        String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
        // The cache names the track under FILE in ERROR and STATUS_CHANGE, under FROM_URI in the rest.
        boolean byFile = action.equals("ERROR") || action.equals("STATUS_CHANGE");
        // Broadcasts about other URLs are ignored, since every downloader instance hears all of
        // them.
        if (!url.equals(intent.getStringExtra(EXTRA + (byFile ? "FILE" : "FROM_URI")))) {
            return;
        }
        switch (action) {
            case "PROGRESS":
                // The URL goes in as the message, and the byte count so far, cast to int, goes in
                // as the code.
                listener.onProgress(url, (int) intent.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
                break;
            case "DOWNLOADED":
                finish(null, 0, DownloadResult.DOWNLOADED);
                break;
            case "ALREADY_IN_CACHE":
                finish(null, 0, DownloadResult.ALREADY_IN_CACHE);
                break;
            case "ERROR":
                finish(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"), -1, DownloadResult.FAILED);
                break;
            case "STATUS_CHANGE":
                // Only a change to CANCELLED ends the download, and other status changes are
                // ignored.
                if (CacheItem.CacheItemStatus.CANCELLED.name().equals(intent.getStringExtra(EXTRA + "STATUS"))) {
                    finish(context.getString(R.string.download_cancelled), -3, DownloadResult.CANCELLED);
                }
                break;
        }
    }

    private void finish(String message, int code, DownloadResult result) {
        // Unregistering first means no later broadcast reaches the listener after the result.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        // Success paths pass a null message, so the listener only gets the result.
        if (message != null) {
            listener.onProgress(message, code);
        }
        listener.onDownloadResult(result);
    }
}
