/*
 * Runs as an IntentService, so download requests are handled one after another on a worker thread,
 * while cancel requests are recorded on the main thread as they arrive. Each request is checked
 * against the recorded cancels. It is skipped if its target file exists and OVERWRITE is not set.
 * Otherwise it is streamed into a ".part" file that is renamed to TO_PATH only after the whole
 * body is read. Every outcome goes out as a local broadcast named BROADCAST plus the step, with
 * all of the request's extras copied in so receivers can tell which URL it is about.
 */
package com.dravotra.djtiktoketham.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dravotra.djtiktoketham.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP(S) to TO_PATH, one request at a time, and reports each step as a
 * local broadcast that carries the request's extras. CANCEL stops the download of that URL, queued
 * or running.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.dravotra.djtiktoketham.offline.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.dravotra.djtiktoketham.offline.FileDownloader.broadcast.";
    private static final String EXTRA = "com.dravotra.djtiktoketham.offline.extra.";

    /**
     * The TIMESTAMP of the latest cancel of each URL; a download requested before it is cancelled.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread, so a cancel reaches a download that is running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Without a TIMESTAMP extra the cancel takes the current time, so it covers every
            // request for that URL made up to now.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The superclass still queues cancel intents for this worker; they were already handled in
        // onStartCommand, so they end here.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        File to = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // A request cancelled while it waited in the queue ends before any network or file work.
        if (isCancelled(intent)) {
            send("CANCELLED", intent);
            return;
        }
        if (to.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            send("DOWNLOADED", intent);
            return;
        }
        send("DOWNLOADING", intent);
        // The body goes to TO_PATH plus ".part", so TO_PATH only appears once the file is
        // complete.
        File part = new File(to.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(getString(R.string.download_refused_by_server,
                        connection.getResponseCode(), connection.getResponseMessage()));
            }
            String type = connection.getContentType();
            List<String> unacceptableTypes = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any ';' is compared, so "audio/mpeg; charset=x" is
            // matched as "audio/mpeg".
            if (type != null && unacceptableTypes != null && unacceptableTypes.contains(type.split(";")[0].trim())) {
                throw new IOException(getString(R.string.download_unacceptable_type, type));
            }
            // This is -1 when the server sends no length, and it is passed on unchanged in
            // TOTAL_BYTES.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                // Cancel is checked before each read, so a cancel stops the copy within one
                // 8192-byte chunk and no further read is attempted.
                for (int count; !(cancelled = isCancelled(intent)) && (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    broadcaster.sendBroadcast(reply("PROGRESS", intent)
                            .putExtra(EXTRA + "PROGRESS_BYTES", progressBytes)
                            .putExtra(EXTRA + "TOTAL_BYTES", totalBytes));
                }
            }
            if (cancelled) {
                part.delete();
                send("CANCELLED", intent);
            } else if (part.renameTo(to)) {
                send("DOWNLOADED", intent);
            } else {
                throw new IOException(getString(R.string.unable_to_save_file, to.getPath()));
            }
        } catch (IOException e) {
            // Removes any partial file, whether the connection, the copy or the rename failed.
            part.delete();
            broadcaster.sendBroadcast(reply("ERROR", intent).putExtra(EXTRA + "ERROR_MESSAGE", String.valueOf(e.getMessage())));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(Intent intent) {
        Long cancelTime = cancelTimes.get(intent.getStringExtra(EXTRA + "FROM_URI"));
        // A request without TIMESTAMP counts as 0, so any recorded cancel of its URL covers it.
        return cancelTime != null && cancelTime >= intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
    }

    private void send(String what, Intent request) {
        broadcaster.sendBroadcast(reply(what, request));
    }

    private static Intent reply(String what, Intent request) {
        return new Intent(BROADCAST + what).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }
}
