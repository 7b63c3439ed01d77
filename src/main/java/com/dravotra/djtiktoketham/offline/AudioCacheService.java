/*
 * Keeps an in-memory map of downloaded audio entries for one named cache file, and drives three
 * helper services: one saves that map, one loads it and one downloads files into it. Requests
 * arrive through onStartCommand actions or through the binder, and results come back as local
 * broadcasts that four inner receivers turn into status updates and this service's own broadcasts.
 * The map's listener stamps lastChangeTime on every status change, and saves happen only when that
 * time is later than the last acknowledged save. activeDownloads counts queued downloads, and when
 * it drops to zero the service saves if needed and leaves the foreground. onCreate must run first,
 * because it creates the broadcaster and registers the receivers that every later step relies on.
 */
package com.dravotra.djtiktoketham.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.dravotra.djtiktoketham.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCache {

    /**
     * Obtained in onCreate and used for every send and every receiver registration, so it is null
     * before onCreate runs.
     */
    LocalBroadcastManager broadcaster;

    /**
     * Capacity passed to every AudioCacheMap this service creates; it is also exposed through
     * getDefaultCacheSize.
     */
    private static final int defaultSize = 1024;

    /**
     * Turns the outcome of a deletion done by the map into a DELETED broadcast on success, or an
     * ERROR broadcast whose message names the path on failure. openCache and merge attach it to
     * any map that becomes current, and onDestroy detaches it.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String from, String path, boolean result) {
            if (result) {
                broadcastDeleted(from, path);
            } else {
                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The current map. This initializer runs before the one for cacheListener further down, so
     * cacheListener is still null here; that is why onCreate assigns the listener explicitly.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultSize, deleteListener);
    /**
     * Name of the cache file the current map belongs to. An empty value means no file has been
     * chosen yet, and setActiveFile then keeps the entries by merging them into the first file
     * opened.
     */
    private String currentFile = "";
    /**
     * Name of the save in flight, or "" when there is none; it stays null until onCreate resets
     * it. saveCache skips a second save of the same name, and the saver receiver ignores results
     * for any other name.
     */
    private String savingFile;
    /**
     * Name of the load in flight, or "" when there is none. requestLoad skips repeats of the same
     * name, and the loader receiver accepts CANCELLED and error results only for this name.
     */
    private String loadingFile;
    /**
     * A load to issue once the current save finishes. Every outcome of the saver clears it after
     * passing it to requestLoad.
     */
    private String pendingFile = "";
    /**
     * Keys whose download has been started or reported as running. The set is created lazily and
     * set back to null once it is emptied, so null means there are none.
     */
    private Set<String> pendingDownloads;
    /**
     * Time in milliseconds at which a SAVED acknowledgement for savingFile arrived.
     */
    private long lastSaveTime;
    /**
     * Set by every status change and by each successful load or merge. For example, a save
     * acknowledged at 1200 after a change at 1000 leaves the cache unchanged, and a status change
     * at 1300 makes it changed again.
     */
    private long lastChangeTime;

    /**
     * Incremented once per queued download in showForegroundNotification and decremented once per
     * finished, cancelled or failed download. It is clamped at 0, and reaching 0 triggers
     * saveIfChanged and stopForeground.
     */
    private int activeDownloads;

    /**
     * Each receiver field doubles as a registration flag: onCreate registers only when it is null,
     * and onDestroy unregisters and sets it back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    /**
     * Built once and reused, so progress updates and new downloads all edit the same notification.
     * Values set on it earlier, such as the progress bar, carry over into later builds.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * If set, receives every status change after the STATUS_CHANGE broadcast has been sent.
     */
    private AudioCacheListener statusListener;

    static int getDefaultCacheSize() {
        return defaultSize;
    }

    /**
     * Every call counts one more active download. Because startForeground always uses the same id,
     * concurrent downloads share one notification while the counter tracks how many are running.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Static registry shared by every instance of this service and by any code that calls
     * getCache. It is created on the first registration and is not cleared in onDestroy, so maps
     * outlive the service.
     */
    private static Map<String, AudioCacheMap> cachesByName;

    /**
     * Registers an AudioCacheMap instance by name.
     * If a name is already registered, the given AudioCacheMap replaces it.
     * Passing null as cache unregisters the name.
     *
     * @param name        the case-sensitive name to register or unregister
     * @param cache       the AudioCacheMap instance to be added, or null to unregister a
     *                    name
     */
    public static void registerCache(String name, AudioCacheMap cache) {
        // An empty or null name is ignored, both when registering and when unregistering.
        if (name == null || name.length() <= 0) return;

        if (cachesByName == null) {
            cachesByName = new ConcurrentHashMap<>();
        }
        if (cachesByName == null) return;

        // A null cache removes the name, so the registry never holds null values.
        if (cache != null) {
            cachesByName.put(name, cache);
        } else {
            cachesByName.remove(name);
        }
    }

    /**
     * Retrieves a globally registerd AudioCacheMap given its name,
     * or null if no cache has been registered with this name.
     *
     * @param name        the case-sensitive name of the AudioCache to return
     * @return            the AudioCacheMap instance registered with the given name,
     *                    or null if there is no registered cache
     */
    public static AudioCacheMap getCache(String name) {
        // Returns null for an empty name, and also before anything has ever been registered.
        if (name == null || name.length() <= 0) return null;

        if (cachesByName == null) return null;

        return cachesByName.get(name);
    }

    /**
     * Stores a persistent "notfound_" + filename flag in the private "AudioCacheService"
     * preferences, and requestMerge then never loads that file again. apply() writes the flag
     * asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) return;

        SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (pref == null) return;

        SharedPreferences.Editor editor = pref.edit();
        if (editor != null) {
            editor.putBoolean("notfound_" + filename, true);
            editor.apply();
        }
    }

    /**
     * The intent carries only the filename, so the map is first published in the registry under
     * that name. A save of the name already in savingFile is skipped. A different name replaces
     * savingFile, so a late result for the earlier name is then ignored.
     */
    private void saveCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) return;

        if (cache == null) return;

        if (filename.equals(savingFile)) return;

        Intent intent = new Intent(this, AudioCacheSaver.class);

        registerCache(filename, cache);

        intent.putExtra("com.dravotra.djtiktoketham.offline.extra.FILENAME", filename);

        savingFile = filename;
        // Uses a foreground-service start, while loads use a plain startService.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Reuses the registered map for filename if there is one. Otherwise it creates a new map,
     * holding the current entries when merge is set, and requests a load from disk. Listeners are
     * rebound either way so the map reports to this service.
     */
    private void openCache(String filename, boolean merge) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            // No map is registered under this name. The new map gets the current entries if merge
            // is set, and is then filled by the load requested below.
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            if (merge && this.cache != null) {
                cache.mergeFrom(this.cache);
            }
            cache.audioCacheListener = cacheListener;
            registerCache(filename, cache);
            // When LOADED arrives for this name and it is still currentFile, the loader receiver
            // calls openCache again, which this time finds the registered map and takes the else
            // branch.
            requestLoad(filename);
        } else {
            cache.deleteListener = deleteListener;
            cache.audioCacheListener = cacheListener;

            // The identity check keeps a map from being merged into itself when it is already the
            // current one.
            if (merge && this.cache != null && cache != this.cache) {
                // Merge the current cache into the registered one.
                cache.mergeFrom(this.cache);
            }
        }

        // The current map and its filename are always switched together here.
        this.cache = cache;
        currentFile = filename;
    }

    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            saveCache(currentFile, cache);
        }
    }

    private void broadcastAlreadyInCache(String from, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dravotra.djtiktoketham.offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dravotra.djtiktoketham.offline.extra.FROM_URI", from);
        intent.putExtra("com.dravotra.djtiktoketham.offline.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The comparison is strict, so a change stamped in the same millisecond as the save
     * acknowledgement counts as saved.
     */
    private boolean isChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id must match the channel created in onCreate on Android O and later.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void trackPendingDownload(String key) {
        // A set ignores duplicates, so a key tracked by startDownload and tracked again on
        // DOWNLOADING is still stored only once.
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * Always writes the current map, whatever filename is given. SAVE_CACHE with an explicit name
     * therefore stores the current entries under that name.
     */
    private void saveCacheFor(String filename) {
        saveCache(filename, this.cache);
    }

    /**
     * Like saveCache, it skips a name that is already loading. loadingFile is cleared again when a
     * result for that name arrives.
     */
    final void requestLoad(String filename) {
        if (filename == null || filename.length() <= 0) return;

        if (filename.equals(loadingFile)) return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.dravotra.djtiktoketham.offline.extra.FILENAME", filename);

        loadingFile = filename;
        startService(intent);

        // Clears pendingFile when it names this file, so the saver receiver does not request the
        // same load a second time.
        if (filename.equals(pendingFile)) {
            pendingFile = "";
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. This one uses low importance, no
        // lights, no vibration and no badge, and it is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Keeps a map that already exists, unless it is the EMPTY sentinel, which is replaced by a
        // fresh map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }

        // Binding the listener is what makes status changes stamp lastChangeTime and emit
        // STATUS_CHANGE broadcasts.
        cache.audioCacheListener = cacheListener;

        // The receivers are registered with LocalBroadcastManager, so only broadcasts sent inside
        // this process reach them.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dravotra.djtiktoketham.offline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dravotra.djtiktoketham.offline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dravotra.djtiktoketham.offline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dravotra.djtiktoketham.offline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dravotra.djtiktoketham.offline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dravotra.djtiktoketham.offline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dravotra.djtiktoketham.offline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dravotra.djtiktoketham.offline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                // Registering the saver receiver also turns savingFile from null into "", so the
                // equals checks against it start from a known empty value.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dravotra.djtiktoketham.offline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dravotra.djtiktoketham.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dravotra.djtiktoketham.offline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dravotra.djtiktoketham.offline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dravotra.djtiktoketham.offline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dravotra.djtiktoketham.offline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dravotra.djtiktoketham.offline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so results that arrive later are not delivered to
        // a destroyed service.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // This save starts after the saver receiver is gone, so its acknowledgement does not
        // update this instance.
        saveIfChanged();

        // The map stays in the static registry, so its listeners are detached to stop it calling
        // back into this service. All public accessors check for a null map, which makes them do
        // nothing from here on.
        if (cache != null) {
            cache.audioCacheListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind instead of onBind when a client binds
        // again.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string, and unknown actions fall through to the return.
        String action = intent.getAction();

        if (action.equals("com.dravotra.djtiktoketham.offline.AudioCache.action.START")) {

            // Service was started

        } else if (action.equals("com.dravotra.djtiktoketham.offline.AudioCache.action.SAVE_CACHE")) {

            String filename = intent.getStringExtra("com.dravotra.djtiktoketham.offline.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFile. If both are empty, saveCache
            // ignores the request.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }

            // With ONLY_IF_CHANGED set, the save happens only if a change is newer than the last
            // acknowledged save; otherwise it always happens.
            boolean onlyIfChanged = intent.getBooleanExtra("com.dravotra.djtiktoketham.offline.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isChangedSinceSave()) {
                saveCacheFor(filename);
            }

        } else if (action.equals("com.dravotra.djtiktoketham.offline.AudioCache.action.LOAD_CACHE")) {

            String filename = intent.getStringExtra("com.dravotra.djtiktoketham.offline.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }

            requestLoad(filename);

        } else if (action.equals("com.dravotra.djtiktoketham.offline.AudioCache.action.SET_ITEM")) {

            // Nothing to do

        } else if (action.equals("com.dravotra.djtiktoketham.offline.AudioCache.action.DOWNLOAD")) {

            String fromUri = intent.getStringExtra("com.dravotra.djtiktoketham.offline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dravotra.djtiktoketham.offline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dravotra.djtiktoketham.offline.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dravotra.djtiktoketham.offline.extra.AUTOPLAY_INTENT");
            // The boolean result of startDownload is not used on this path, so callers that need
            // it must use the binder.
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("com.dravotra.djtiktoketham.offline.AudioCache.action.DELETE")) {

            String key = intent.getStringExtra("com.dravotra.djtiktoketham.offline.extra.FROM_URI");

            // FROM_URI is the key of the item whose file is to be deleted.
            deleteCache(key);
        }

        // START_NOT_STICKY: if the process is killed, Android does not restart the service just to
        // redeliver nothing.
        return START_NOT_STICKY;
    }

    final void broadcastDownloaded(String from, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dravotra.djtiktoketham.offline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dravotra.djtiktoketham.offline.extra.FROM_URI", from);
        intent.putExtra("com.dravotra.djtiktoketham.offline.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String from, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dravotra.djtiktoketham.offline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dravotra.djtiktoketham.offline.extra.FROM_URI", from);
        intent.putExtra("com.dravotra.djtiktoketham.offline.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dravotra.djtiktoketham.offline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dravotra.djtiktoketham.offline.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.dravotra.djtiktoketham.offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries an empty FILE extra and no ERROR_MESSAGE, unlike broadcastErrorMessage.
        intent.putExtra("com.dravotra.djtiktoketham.offline.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.dravotra.djtiktoketham.offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dravotra.djtiktoketham.offline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.dravotra.djtiktoketham.offline.extra.FILE", key);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dravotra.djtiktoketham.offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dravotra.djtiktoketham.offline.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new wrapper around this instance, so clients call the AudioCache
        // methods on this service directly.
        return new ServiceBinder<AudioCache>(this);
    }

    /**
     * Handles the three outcomes of an AudioCacheSaver run, and only for the name in savingFile.
     * Every outcome clears savingFile and starts any pending load. Only SAVED updates
     * lastSaveTime, so after CANCELLED or ERROR the cache still counts as changed and the next
     * saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.dravotra.djtiktoketham.offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.dravotra.djtiktoketham.offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Records when the acknowledgement arrived, not when the save was requested.
                    lastSaveTime = System.currentTimeMillis();

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.dravotra.djtiktoketham.offline.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.dravotra.djtiktoketham.offline.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(savedIntent);

                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        requestLoad(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if("com.dravotra.djtiktoketham.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dravotra.djtiktoketham.offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        requestLoad(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.dravotra.djtiktoketham.offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dravotra.djtiktoketham.offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        requestLoad(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loads requested by requestLoad and merge loads requested by requestMerge. The
     * MERGE_AND_DELETE extra tells the two apart.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.dravotra.djtiktoketham.offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.dravotra.djtiktoketham.offline.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // A merge load never set loadingFile, so this branch leaves loadingFile alone.
                    // A successful merge stamps a change so that the merged map is saved later.
                    if (intent.getBooleanExtra("com.dravotra.djtiktoketham.offline.extra.MERGE_AND_DELETE", false)) {
                        if (AudioCacheService.this.merge(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        openCache(filename, true);

                        if (filename.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            } else if("com.dravotra.djtiktoketham.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dravotra.djtiktoketham.offline.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.dravotra.djtiktoketham.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.dravotra.djtiktoketham.offline.extra.FILENAME");
                // A missing file during a merge is only remembered, so requestMerge will not try
                // it again, and no error is broadcast.
                if (intent.getBooleanExtra("com.dravotra.djtiktoketham.offline.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.dravotra.djtiktoketham.offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dravotra.djtiktoketham.offline.extra.FILENAME");
                // Errors during a merge load are ignored; only a plain load of loadingFile reports
                // one.
                if (!intent.getBooleanExtra("com.dravotra.djtiktoketham.offline.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    final boolean isPendingDownload(String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    /**
     * Receives results from AudioCacheUpdater, which the downloader receiver starts for downloads
     * that belong to a cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.dravotra.djtiktoketham.offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // A non-current cache has been updated with a downloaded file.

                String key = intent.getStringExtra("com.dravotra.djtiktoketham.offline.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.dravotra.djtiktoketham.offline.extra.PATH");
                    // The autoplay intent may already have been cancelled by its creator, and that
                    // case is ignored.
                    if (intent.getBooleanExtra("com.dravotra.djtiktoketham.offline.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.dravotra.djtiktoketham.offline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }
                    // Each download is counted down once. If the downloader receiver already
                    // removed the key, only the broadcast is repeated here. If the current map did
                    // not track the key, the key is still pending, so the counter drops here
                    // instead.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if("com.dravotra.djtiktoketham.offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.dravotra.djtiktoketham.offline.extra.KEY");
                // Cancelled and failed updates lower the counter only for keys still pending, and
                // they send no broadcast of their own.
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.dravotra.djtiktoketham.offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.dravotra.djtiktoketham.offline.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Routes FileDownloader broadcasts. An event is applied to the current map when its
     * AUDIO_CACHE_FILENAME, which startDownload set from currentFile, still matches currentFile,
     * or when the current map tracks the key. Each intent carries one action, so at most one of
     * the independent if blocks runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.dravotra.djtiktoketham.offline.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache = (audioCacheFilename != null && audioCacheFilename.equals(currentFile));

            if("com.dravotra.djtiktoketham.offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.dravotra.djtiktoketham.offline.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentCache || cache.isTracked(key))) {
                    // Download has started
                    String path = intent.getStringExtra("com.dravotra.djtiktoketham.offline.extra.TO_PATH");

                    // DOWNLOADING also tracks the key, so the later outcome of this download
                    // lowers activeDownloads.
                    cache.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADING);

                    trackPendingDownload(key);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.dravotra.djtiktoketham.offline.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.dravotra.djtiktoketham.offline.extra.FROM_URI", key);
                    downloadingIntent.putExtra("com.dravotra.djtiktoketham.offline.extra.TO_PATH", path);
                    broadcaster.sendBroadcast(downloadingIntent);
                }
            }

            if("com.dravotra.djtiktoketham.offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.dravotra.djtiktoketham.offline.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentCache || cache.isTracked(key)) {
                        // File has been downloaded
                        String path = intent.getStringExtra("com.dravotra.djtiktoketham.offline.extra.TO_PATH");

                        // The saved flag is set before the status, so a listener that reacts to
                        // DOWNLOADED already sees the item as saved.
                        cache.setSavedFlag(key, true);
                        cache.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);

                        if (intent.getBooleanExtra("com.dravotra.djtiktoketham.offline.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dravotra.djtiktoketham.offline.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }

                        // Must be read before the key is removed below, because afterwards
                        // isPendingDownload would always return false and the counter would never
                        // drop.
                        boolean result = (isCurrentCache || isPendingDownload(key));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        if (result) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For a download that belongs to another cache file, AudioCacheUpdater updates
                    // that file. This runs even when the current map also tracked the key.
                    if (!isCurrentCache) {
                        // Set this file as downloaded for the appropriate (non-current) AudioCache
                        String path = intent.getStringExtra("com.dravotra.djtiktoketham.offline.extra.TO_PATH");

                        if (audioCacheFilename != null && audioCacheFilename.length() > 0 &&
                                key != null && key.length() > 0 &&
                                path != null && path.length() > 0) {

                            Intent updateIntent = new Intent("com.dravotra.djtiktoketham.offline.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                // Copies all of the downloader's extras, including AUTOPLAY and
                                // AUTOPLAY_INTENT, and then sets the cache file, key and path
                                // explicitly.
                                updateIntent.putExtras(intent.getExtras());
                            }

                            updateIntent.putExtra("com.dravotra.djtiktoketham.offline.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updateIntent.putExtra("com.dravotra.djtiktoketham.offline.extra.KEY", key);
                            updateIntent.putExtra("com.dravotra.djtiktoketham.offline.extra.PATH", path);

                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            if("com.dravotra.djtiktoketham.offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.dravotra.djtiktoketham.offline.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentCache || cache.isTracked(key))) {
                    // Update the download notification
                    long progressBytes = intent.getLongExtra("com.dravotra.djtiktoketham.offline.extra.PROGRESS_BYTES", 0);
                    // Missing extras default to 0. Both values are cast to int for the progress
                    // bar.
                    long totalBytes = intent.getLongExtra("com.dravotra.djtiktoketham.offline.extra.TOTAL_BYTES", 0);

                    String text = "";
                    String path = intent.getStringExtra("com.dravotra.djtiktoketham.offline.extra.TO_PATH");

                    if (path != null) {
                        // Shows only the file name. For example, "/data/files/a.mp3" gives
                        // "a.mp3"; if neither separator is found, the whole path is used.
                        int i = path.lastIndexOf('/');
                        if (i < 0) {
                            i = path.lastIndexOf('\\');
                        }
                        if (i >= 0) {
                            path = path.substring(i+1);
                        }
                        text = path;
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(text)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();

                    // Uses the same id as startForeground, so this updates the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if("com.dravotra.djtiktoketham.offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.dravotra.djtiktoketham.offline.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentCache || cache.isTracked(key)) {

                        cache.setStatus(key, CacheItem.CacheItemStatus.CANCELLED);

                        // As with DOWNLOADED, only downloads counted by this service lower
                        // activeDownloads; the status update applies either way.
                        if (isCurrentCache || isPendingDownload(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if("com.dravotra.djtiktoketham.offline.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.dravotra.djtiktoketham.offline.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentCache || cache.isTracked(key)) {

                        cache.setStatus(key, CacheItem.CacheItemStatus.ERROR);

                        String errorMessage = intent.getStringExtra("com.dravotra.djtiktoketham.offline.extra.ERROR_MESSAGE");
                        // Passes the downloader's message along when there is one, and otherwise
                        // sends the generic error with no message.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(key, errorMessage);
                        } else {
                            broadcastError();
                        }
                        if (isCurrentCache || isPendingDownload(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Folds the map just loaded for filename into the current file. For example, with current "a"
     * and filename "b", map B receives A's entries, becomes current and is registered under "a".
     * The file "b" is then deleted, "notfound_b" is stored and "b" is unregistered. It returns
     * false for the current file or for a name with no registered map.
     */
    private boolean merge(String filename) {
        if (filename == null
                || filename.length() <= 0
                || filename.equals(currentFile)) return false;

        AudioCacheMap cache = getCache(filename);
        if (cache == null) return false;

        cache.deleteListener = deleteListener;
        cache.audioCacheListener = cacheListener;

        if (cache != this.cache && this.cache != null) {
            cache.mergeFrom(this.cache);
        }

        this.cache = cache;
        registerCache(currentFile, this.cache);

        // getFileStreamPath resolves the name inside the app's private files directory. The
        // deletion runs on a background task, and its outcome is not checked.
        File cacheFile = getFileStreamPath(filename);
        final String filePath = cacheFile.getAbsolutePath();
        if (cacheFile.exists()) {
            new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                @Override
                public final void onResult(boolean result) {
                    // The result of deleting the merged cache file is ignored
                }
            }).execute(filePath);
        }

        markNotFound(this, filename);

        // Unregister the merged cache
        unregisterCache(filename);

        return true;
    }

    /**
     * Empty names, or a registry that was never created, make this a no-op.
     */
    private void unregisterCache(String filename) {
        if (filename == null || filename.length() <= 0 || cachesByName == null) return;

        cachesByName.remove(filename);
    }

    /**
     * Set progress
     *
     * @param key       the unique key of the item to set
     * @param progress  the progress to set it to
     */
    public final void setProgress(String key, int progress) {
        // Like the setters below, this does nothing once onDestroy has cleared the map. A status
        // change made through the map reaches cacheListener and stamps lastChangeTime.
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    /**
     * Set progress
     *
     * @param key       the unique key of the item to set
     * @param progress  the progress to set it to
     * @param status    the new CacheItemStatus value
     */
    public final void setProgressWithStatus(String key, int progress, CacheItem.CacheItemStatus status) {
        if (cache != null) {
            cache.setProgress(key, progress, status);
        }
    }

    /**
     * Set the status
     *
     * @param key       the unique key of the item to set
     * @param status    the new CacheItemStatus value
     */
    public final void setStatus(String key, CacheItem.CacheItemStatus status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    /**
     * Set the saved flag
     *
     * @param key       the unique key of the item to set
     * @param saved     the new saved flag
     */
    public final void setSavedFlag(String key, boolean saved) {
        if (cache != null) {
            cache.setSavedFlag(key, saved);
        }
    }

    /**
     * Set this AudioCache's active file. If no AudioCache exists for the given filename,
     * a new AudioCache is instantiated and a load of the file is requested.
     *
     * @param filename  the filename
     */
    public final void setActiveFile(String filename) {
        // The filename must not be null.
        if (filename.length() <= 0) return;
        if (cache != null) {
            // Opening the file that is already current does nothing.
            if (filename.equals(currentFile)) return;
            // The first file chosen inherits the entries gathered so far. For example, three
            // entries made with no active file end up in the map for "x" after setActiveFile("x"),
            // and a load of "x" is requested if no map for "x" was registered.
            if (currentFile == null || currentFile.length() <= 0) {
                openCache(filename, true);
                return;
            }
            // The old map is registered and saved under its own name before openCache replaces
            // this.cache, because saveCacheFor always writes whatever map is current.
            registerCache(currentFile, cache);
            saveCacheFor(currentFile);
        }
        openCache(filename, false);
    }

    /**
     * Enqueue a file for download
     *
     * @param fromUri       the URI of the file to download
     */
    public final boolean enqueueDownload(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Start downloading a file unless it is already pending or cached
     *
     * @param fromUri           the URI of the file to download
     * @param overwrite         true to download even if the file is already cached
     * @param autoplay          true to send the autoplay intent when the download is done
     * @param autoplayIntent    the intent to send after the download, or null
     * @return                  true if the file is pending, cached or enqueued, otherwise false
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A key already pending returns true without starting anything, so a download is never
        // counted twice.
        if (isPendingDownload(fromUri)) {
            return true;
        }
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // An entry whose file still exists is reported as READY and ALREADY_IN_CACHE. If the
            // file has gone, the code falls through and downloads it again.
            if (!overwrite && cache.containsEntry(fromUri)) {
                String path = cache.getFilePath(fromUri);
                if (new File(path).exists()) {
                    cache.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    return true;
                }
            }
            // With no network nothing is shown or tracked, and the method returns false.
            if (NetworkUtils.isConnected(this)) {
                // Shown only for a download that is queued; its result lowers activeDownloads.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                cache.setStatus(fromUri, CacheItem.CacheItemStatus.QUEUED);
                // Creates the cache directory before the target path inside it is generated and
                // stored on the entry.
                new File(cache.getDirectory()).mkdirs();
                String path = cache.generatePath(fromUri);
                cache.setPath(fromUri, path);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.dravotra.djtiktoketham.offline.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.dravotra.djtiktoketham.offline.extra.TO_PATH", cache.getFilePath(fromUri));
                downloadIntent.putExtra("com.dravotra.djtiktoketham.offline.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.dravotra.djtiktoketham.offline.extra.AUTOPLAY", autoplay);
                // Records which cache file the download belongs to, so the downloader receiver can
                // tell later whether that file is still current.
                downloadIntent.putExtra("com.dravotra.djtiktoketham.offline.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.dravotra.djtiktoketham.offline.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.dravotra.djtiktoketham.offline.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloadIntent.putExtra("com.dravotra.djtiktoketham.offline.extra.OVERWRITE", false);
                // Asks the downloader to reject text/html responses.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.dravotra.djtiktoketham.offline.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                startService(downloadIntent);
                // Tracked after the downloader has been started, so a repeated request for the
                // same key returns early above.
                trackPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Delete a file and its cache entry if applicable
     * <p>
     * Items are not removed from the cache when deleted,
     * but they are marked as unsaved.
     *
     * @param fromUri       the URI of the file to delete
     */
    public final boolean deleteCache(final String fromUri) {
        // The entry itself always stays in the map: it is marked unsaved and set to READY. true is
        // returned as soon as an entry exists, before any file deletion has finished.
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (!NetworkUtils.isConnected(this)) return false;
            if (cache.containsEntry(fromUri)) {
                final String path = cache.getFilePath(fromUri);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        // The outcome arrives later as a DELETED or ERROR broadcast from the
                        // task's callback.
                        new FileDeleteTask(
                                new FileDeleteTask.FileDeleteListener() {
                                    @Override
                                    public final void onResult(boolean result) {
                                        if (result) {
                                            cache.setSavedFlag(fromUri, false);
                                            cache.setStatus(fromUri, CacheItem.CacheItemStatus.READY);

                                            broadcastDeleted(fromUri, path);
                                        } else {
                                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                }
                        ).execute(path);
                    } else {
                        // The file is already gone, so the entry is reset at once and no broadcast
                        // is sent.
                        cache.setSavedFlag(fromUri, false);
                        cache.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Cancel enqueued or active download if applicable
     *
     * @param fromUri       the URI of the file whose download to cancel
     */
    public final void cancelDownload(String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() <= 0) return;

        Intent intent;
        CacheItem.CacheItemStatus status = cache.getStatus(fromUri);
        // Only queued or running downloads are cancelled. The downloader's CANCELLED broadcast
        // then updates the status and the counter through FileDownloaderReceiver.
        if (status == CacheItem.CacheItemStatus.QUEUED ||
            status == CacheItem.CacheItemStatus.DOWNLOADING) {

            intent = new Intent("com.dravotra.djtiktoketham.offline.FileDownloader.action.CANCEL",
                    null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.dravotra.djtiktoketham.offline.extra.FROM_URI", fromUri);
            intent.putExtra("com.dravotra.djtiktoketham.offline.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.dravotra.djtiktoketham.offline.extra.AUDIO_CACHE_FILENAME", currentFile);
            startService(intent);
        }
    }

    /**
     * Request loading the cache with the given filename to merge it into the current cache
     */
    public final void requestMerge(String filename) {
        // The filename must not be null.
        if (filename.length() <= 0) return;

        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences pref = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (pref != null) {
                notFound = pref.getBoolean("notfound_" + filename, false);
            }
        }

        // Files flagged by markNotFound, because they were merged before or were missing, are
        // never loaded again, and neither is the current file. The loader's result reaches the
        // loader receiver, which calls merge.
        if (!notFound && !filename.equals(currentFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.dravotra.djtiktoketham.offline.extra.FILENAME", filename);
            intent.putExtra("com.dravotra.djtiktoketham.offline.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Returns the CacheItem associated with the given cache key.
     *
     * @return          the CacheItem
     */
    public final CacheItem getCacheItem(String fromUri) {
        if (cache != null) {
            return cache.getItem(fromUri);
        }
        // Without a map, the result is CacheItem.empty() rather than null.
        return CacheItem.empty();
    }

    /**
     * Determine whether this AudioCache tracks an item for the given cache key.
     *
     * @param key       the unique key to check
     * @return          true if this AudioCache tracks an item for the given key, otherwise false
     */
    public final boolean isTracked(String key) {
        if (cache != null) {
            return cache.isTracked(key);
        }
        return false;
    }

    /**
     * Determine whether this AudioCache contains an entry for the given cache key.
     *
     * @param key       the unique key to check
     * @return          true if this AudioCache contains an item for the given key, otherwise false
     */
    public final boolean containsEntry(String key) {
        if (cache != null) {
            return cache.containsEntry(key);
        }
        return false;
    }

    /**
     * Returns the file path for the given cache key.
     *
     * @param key       the unique key of the item
     * @return          the file path, or an empty string if there is no cache
     */
    public final String getFilePath(String key) {
        if (cache != null) {
            return cache.getFilePath(key);
        }
        return "";
    }

    /**
     * Returns the file name for the given cache key
     *
     * @return          the file name, or an empty string if there is no cache
     */
    public final String getFileName(String key) {
        if (cache != null) {
            return cache.getFileName(key);
        }
        return "";
    }

    /**
     * Returns the directory in which the items for this AudioCache reside
     *
     * @return          the cache directory
     */
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    /**
     * Every status change from a bound map stamps lastChangeTime, which is what lets saveIfChanged
     * and ONLY_IF_CHANGED saves detect pending work. It then broadcasts the status by its enum
     * name together with the key.
     */
    private AudioCacheListener cacheListener = new AudioCacheListener() {
        @Override
        public final void onStatusChange(String key, CacheItem.CacheItemStatus status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.dravotra.djtiktoketham.offline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.dravotra.djtiktoketham.offline.extra.STATUS", status.name());
            intent.putExtra("com.dravotra.djtiktoketham.offline.extra.FILE", key);
            broadcaster.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChange(key, status);
            }
        }
    };

}
