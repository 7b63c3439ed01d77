/*
 * An IntentService that loads, expands and saves one playlist on its worker thread and reports
 * each outcome through local broadcasts. A load reads a file through a Playlist.PlaylistLoader,
 * checks its age against a maximum and keeps the result in the static lastPlaylist. An expand
 * takes that same playlist, adds tracks from four resource string arrays through a
 * Playlist.PlaylistExpander, and may save the result afterwards; a save writes lastPlaylist to a
 * file. Every step records a PlaylistStatus both in a field and in SharedPreferences, so the
 * static status queries work from other components. Cancel requests are acted on in
 * onStartCommand, which flags the instance and cancels the active loader or expander; the worker
 * checks for this after loading and before and after expanding.
 */
package com.dravotra.djtiktoketham.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1598373400_61138d75ee_PlaylistManager extends IntentService {
    // Intent actions:
    private static final String ACTION_LOAD = "com.samplestudio.djtiktoketham.offline.Audioplayer_1598373400_61138d75ee.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.samplestudio.djtiktoketham.offline.Audioplayer_1598373400_61138d75ee.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.samplestudio.djtiktoketham.offline.Audioplayer_1598373400_61138d75ee.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.samplestudio.djtiktoketham.offline.Audioplayer_1598373400_61138d75ee.PlaylistManager.action.CANCEL";

    /**
     * The returned string is the common start of every ACTION_ and BROADCAST_ constant above; the
     * EXTRA_ keys use a shorter prefix and do not share it.
     */
    public static String getActionPrefix() {
        return "com.samplestudio.djtiktoketham.offline.Audioplayer_1598373400_61138d75ee.PlaylistManager.";
    }

    // Broadcast intent actions:
    public static final String BROADCAST_PLAYLIST_LOADED = "com.samplestudio.djtiktoketham.offline.Audioplayer_1598373400_61138d75ee.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.samplestudio.djtiktoketham.offline.Audioplayer_1598373400_61138d75ee.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.samplestudio.djtiktoketham.offline.Audioplayer_1598373400_61138d75ee.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.samplestudio.djtiktoketham.offline.Audioplayer_1598373400_61138d75ee.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.samplestudio.djtiktoketham.offline.Audioplayer_1598373400_61138d75ee.PlaylistManager.broadcast.ERROR";

    // Extras:
    public static final String EXTRA_FILENAME = "com.samplestudio.djtiktoketham.offline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.samplestudio.djtiktoketham.offline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.samplestudio.djtiktoketham.offline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.samplestudio.djtiktoketham.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.samplestudio.djtiktoketham.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.samplestudio.djtiktoketham.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.samplestudio.djtiktoketham.offline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.samplestudio.djtiktoketham.offline.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * A value of 0 or less turns the age check in loadPlaylist off; a positive value is the
     * largest accepted age in milliseconds.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.samplestudio.djtiktoketham.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Name of the private SharedPreferences file that holds the persisted status under STATUS_KEY,
     * read back by readStatus.
     */
    private static final String STATUS_PREFS_NAME = "com.samplestudio.djtiktoketham.offline.Audioplayer_1598373400_61138d75ee.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent, so every broadcast
     * helper can use it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it is shared by every instance of the service in the process and outlives a
     * destroyed instance; expand and save read their input from it, and it changes only after a
     * successful load or expand, or through setCurrentPlaylist.
     */
    private static Playlist lastPlaylist = null;
    static Playlist getCurrentPlaylist() { return lastPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { lastPlaylist = playlist; }

    /**
     * Replaced by each load and save; volatile because onStartCommand and onDestroy on the main
     * thread change its state while the worker thread may be using it.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * In-memory copy of the last status set; the not-loaded and error broadcasts send its name as
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, by a cancel request, so for the rest of this instance's life every
     * later load and expand reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Creates the service; the given name is used for its worker thread.
     */
    public Audioplayer_1598373400_61138d75ee_PlaylistManager() {
        // The name is given to the IntentService worker thread that runs onHandleIntent.
        super("Audioplayer_1598373400_61138d75ee_PlaylistManager");
    }

    /**
     * Creates an intent which, when run by an Intent Service, causes the PlaylistManager service
     * to load the specified playlist from the disk, without a maximum age.
     * @param context the Context to use when creating the Intent to send to the service
     * @param filename the filename of the playlist to load
     * @return an Intent which, when run, causes the given playlist to be loaded
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1598373400_61138d75ee_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // Passing 0 disables the age check; an intent without this extra would get the one-day
        // default instead.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns null on cancellation, loader failure, staleness, a missing file or an I/O error,
     * with the status set to match (a cancellation leaves it unchanged). On success it sets FRESH
     * and tells AudioService before returning.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        store = new Playlist.PlaylistLoader();
        if (store == null) { return playlist; }
        try {
            // The time is taken before the file is opened, so the slow open does not add to the
            // measured age.
            long current_time = System.currentTimeMillis();
            store.open(this, filename);
            // Stop if reading was cancelled or failed; a failure sets ERROR_LOADING
            if (store.isCancelled() || store.hasFailed()) { if (store.hasFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); } return playlist; }
            // The timestamp is only available after open. Example: with maxAgeMillis 86,400,000
            // and a timestamp 90,000,000 ms old, the age exceeds the maximum and the result is
            // STALE; a timestamp in the future gives a negative age, which also counts as stale.
            long playlist_age_millisecs = current_time - store.timestamp;
            if (maxAgeMillis > 0 && (playlist_age_millisecs < 0 || playlist_age_millisecs > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
            } else {
                // The full read happens only for a fresh playlist, so a stale file is never
                // parsed.
                playlist = store.read(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Gives UNKNOWN when nothing has been stored yet. The stored text always comes from name() in
     * writeStatus; any other text would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS_KEY)) {
            String statusText = sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(statusText);
        }
        return playlistStatus;
    }

    /**
     * Keeps the field and the persisted copy in step, so the static queries below see the same
     * status as this instance.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(STATUS_KEY, status);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (sp == null) { return; }
        SharedPreferences.Editor spe = sp.edit();
        if (spe == null) { return; }
        spe.putString(key, status.name());
        // commit writes synchronously on the worker thread, so the status is stored before the
        // next step runs.
        spe.commit();
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) { return readStatus(context) == PlaylistStatus.EXPANDING; }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending save is left alone; only a load is marked cancelled, and any
        // running or pending expansion is cancelled.
        if (status != PlaylistStatus.SAVING && store != null && (store.isRunning() || store.isPending())) { store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
        if (expander != null && (expander.isRunning() || expander.isPending())) { expander.cancel(); }
        super.onDestroy();
    }

    /**
     * Handles load, expand and save requests on the worker thread. Cancel requests are
     * handled in {@link #onStartCommand(Intent, int, int)}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) { return; }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Set before the filename is checked, so isLoadingOrExpanding reports true for the
            // whole request.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default is used only when the intent has no max-age extra.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            // A null or empty filename fails at once with ERROR_LOADING and an error broadcast
            // carrying the filename.
            if (filename == null || "".equals(filename)) { setStatus(PlaylistStatus.ERROR_LOADING); broadcastError(filename, null); return; }
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Cancellation wins over the load result: even a loaded playlist is discarded and
            // reported as CANCELLED_LOADING. A cancelled expander left from an earlier expand in
            // this instance also counts.
            if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) { setStatus(PlaylistStatus.CANCELLED_LOADING); broadcastError(filename, null); return; }
            if (playlist != null) {
                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // lastPlaylist is replaced before the broadcast is sent, so receivers reading
                    // getCurrentPlaylist see the new playlist.
                    lastPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
            } else {
                // EXTRA_STATUS tells receivers why nothing was loaded: STALE, NOT_FOUND or
                // ERROR_LOADING.
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(notLoadedIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            String playlistId = null;
            Playlist playlistToBeExpanded = lastPlaylist;
            Playlist expandedPlaylist = null;
            // Expansion needs an earlier successful load or expand; without one it ends with
            // ERROR_EXPANDING.
            if (playlistToBeExpanded != null) { playlistId = playlistToBeExpanded.id; } else { setStatus(PlaylistStatus.ERROR_EXPANDING); broadcastError(null, null); return; }
            // All four resource ids must be supplied; a missing one reads as 0, which names no
            // resource.
            int file_array_resource_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int title_array_resource_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int description_array_resource_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int track_type_array_resource_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test; savePlaylist then reports ERROR_SAVING, while an
            // empty one skips saving altogether.
            boolean should_save_after_expanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // Checked before any resource arrays are read, so a cancel that arrived while the
            // service was busy skips the work.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistToBeExpanded.id);
                return;
            } else if (playlistToBeExpanded != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The expander starts with the source id and title and then copies
                    // description, artwork, author and category, so the expanded playlist keeps
                    // the source metadata.
                    expander = new Playlist.PlaylistExpander(playlistToBeExpanded.id, playlistToBeExpanded.title);
                    if (expander != null) {
                        String[] files = resources.getStringArray(file_array_resource_id);
                        String[] titles = resources.getStringArray(title_array_resource_id);
                        String[] descriptions = resources.getStringArray(description_array_resource_id);
                        String[] trackTypes = resources.getStringArray(track_type_array_resource_id);
                        expander.description = playlistToBeExpanded.description;
                        expander.artworkUri = playlistToBeExpanded.artworkUri;
                        expander.author = playlistToBeExpanded.author;
                        expander.category = playlistToBeExpanded.category;
                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Quit if the expansion was cancelled
            if (expander != null && expander.isCancelled()) { setStatus(PlaylistStatus.CANCELLED_EXPANDING); broadcastError(null, playlistId); return; }
            if (expandedPlaylist != null) {
                // AudioService is told before the broadcast goes out and before lastPlaylist is
                // replaced.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    lastPlaylist = expandedPlaylist;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                }
             } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            // Runs after the expanded broadcast, so the status goes EXPANDED, then SAVING, then
            // SAVED or ERROR_SAVING.
            if (should_save_after_expanding) {
                savePlaylist(expandedPlaylist, filename);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever lastPlaylist holds; if it is null, savePlaylist reports ERROR_SAVING.
            savePlaylist(lastPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Already handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy with an earlier intent. The cancel intent is still passed on and
     * queued, where onHandleIntent ignores it.
     */
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // The loader is stopped by setting its state field directly, the same way onDestroy
            // does it.
            if (store != null) { store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
            if (expander != null) { expander.cancel(); }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Replaces store with a loader wrapping the playlist. Any IOException from writing, including
     * FileNotFoundException, ends as ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) { setStatus(PlaylistStatus.ERROR_SAVING); broadcastError(filename, null); return; }
        setStatus(PlaylistStatus.SAVING);
        store = new Playlist.PlaylistLoader(playlist);
        if (store == null) { return; }
        try {
            store.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Carries the current status as EXTRA_STATUS so receivers can tell a cancellation from a
     * failure; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) { errorIntent.putExtra(EXTRA_FILENAME, filename); }
        if (playlistId != null) { errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * The saved broadcast carries only the filename, not the playlist id.
     */
    private void broadcastSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }
}
