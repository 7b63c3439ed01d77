/*
 * Runs playlist work on a background worker queue: LOAD reads a saved playlist file, EXPAND builds
 * a larger playlist from the current one plus string-array resources, SAVE writes the current
 * playlist to a file, and CANCEL stops work in progress. Each request ends in a local broadcast
 * (loaded, not loaded, expanded, saved or error) that carries a filename, a playlist id or a
 * status name. Progress is kept in a volatile status field and also written to shared preferences,
 * so other code can query it through the static getStatus helpers. The loaded or expanded playlist
 * is kept in a static field that SAVE and EXPAND read, so both fail with an error broadcast unless
 * a playlist has been set first.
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

/**
 * IntentService hands onHandleIntent one intent at a time on a single worker thread, while
 * onStartCommand runs on the main thread; fields touched from both threads are volatile.
 */
public class AudioplayerPlaylistManager extends IntentService {

    /**
     * Last status set by setStatus; the broadcast methods put its name in the STATUS extra.
     */
    private volatile PlaylistStatus            status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader   loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it is shared by every instance of the service and by package code using
     * getCurrentPlaylist and setCurrentPlaylist; in this class it is set only when a load or an
     * expand is broadcast as successful.
     */
    private static Playlist                    currentPlaylist;
    /**
     * Set on CANCEL and not cleared anywhere in this class, so a LOAD or EXPAND handled later by
     * the same instance reports cancellation.
     */
    private volatile boolean                   cancelled;
    /**
     * Obtained in onCreate; every result goes out through it, so broadcasts stay inside this app's
     * process.
     */
    private LocalBroadcastManager broadcastManager;

    public AudioplayerPlaylistManager() {
        // The name given here is used for the worker thread.
        super("Audioplayer_1598371965_f3af91843a_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still opening or reading is marked cancelled, but not while status is
        // SAVING, so a save in progress can finish writing.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Unknown actions, including CANCEL when it reaches the queue, match no branch and do
            // nothing.
            if (ACTION_LOAD.equals(action)) {
                handleActionLoad(intent);
            } else if (ACTION_EXPAND.equals(action)) {
                handleActionExpand(intent);
            } else if (ACTION_SAVE.equals(action)) {
                handleActionSave(intent);
            }
            // ACTION_CANCEL is handled in onStartCommand
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is caught here on the main thread because the queue would deliver it only
            // after the running request ends; the flag and the cancelled loader and expander let
            // the worker notice it between steps.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf with no start id stops the service even if other intents are still
                // queued.
                stopSelf();
            }
        }

        // The intent is still passed on, so CANCEL is also queued and later ignored by
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    private static final String ACTION_LOAD =
        "com.dravotra.djtiktoketham.offline.Audioplayer_1598371965_f3af91843a.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
        "com.dravotra.djtiktoketham.offline.Audioplayer_1598371965_f3af91843a.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
        "com.dravotra.djtiktoketham.offline.Audioplayer_1598371965_f3af91843a.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
        "com.dravotra.djtiktoketham.offline.Audioplayer_1598371965_f3af91843a.PlaylistManager.action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED =
        "com.dravotra.djtiktoketham.offline.Audioplayer_1598371965_f3af91843a.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
        "com.dravotra.djtiktoketham.offline.Audioplayer_1598371965_f3af91843a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED =
        "com.dravotra.djtiktoketham.offline.Audioplayer_1598371965_f3af91843a.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED =
        "com.dravotra.djtiktoketham.offline.Audioplayer_1598371965_f3af91843a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR =
        "com.dravotra.djtiktoketham.offline.Audioplayer_1598371965_f3af91843a.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_STATUS =
        "com.dravotra.djtiktoketham.offline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME =
        "com.dravotra.djtiktoketham.offline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
        "com.dravotra.djtiktoketham.offline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
        "com.dravotra.djtiktoketham.offline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.dravotra.djtiktoketham.offline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.dravotra.djtiktoketham.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.dravotra.djtiktoketham.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.dravotra.djtiktoketham.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.dravotra.djtiktoketham.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Shared-preferences file that holds the STATUS key written by saveStatus and read by
     * getStatus.
     */
    private static final String PREFS_NAME =
        "com.dravotra.djtiktoketham.offline.Audioplayer_1598371965_f3af91843a.PlaylistManager";

    /**
     * One day; this is used only when a LOAD intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE = DateUtils.DAY_IN_MILLIS;

    /**
     * Prefix shared by the request and broadcast action strings, so a receiver can match them
     * without the private constants.
     */
    public static String getActionPrefix() {
        return "com.dravotra.djtiktoketham.offline.Audioplayer_1598371965_f3af91843a.PlaylistManager.";
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a saved copy of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void handleActionLoad(Intent intent) {
        setStatus (PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE);
        // A null or empty filename gives ERROR_LOADING and an error broadcast rather than a
        // not-loaded one.
        if (filename == null || "".equals(filename)) {
            setStatus (PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
        }
        Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
        if (cancelled || (loader != null && loader.isCancelled()) || 
            (expander != null && expander.isCancelled())) {
            // Enforce status if load was cancelled loadPlaylist might not catch
            // a cancellation that has happened while running.
            setStatus (PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
        }
        // After a null result, the status left by loadPlaylist, such as STALE or NOT_FOUND, is
        // what the not-loaded broadcast carries.
        if (playlist != null) {
            broadcastPlaylistLoaded(filename, playlist);
        } else {
            broadcastPlaylistNotLoaded(filename);
        }
    }

    /**
     * Returns a playlist only when open succeeds, the file is recent enough and read completes;
     * other paths return null after setting a status. The loader field is replaced on each call,
     * so onDestroy and CANCEL act on the current one.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Time is taken before open, so age is measured from when the request started.
                final long now = System.currentTimeMillis();
                loader.open (this, filename);
                // A cancelled loader returns null without changing status; handleActionLoad then
                // reports the cancellation.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus (PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                long age = now - loader.timestamp;
                // Age is checked only when maxAgeMillisecs is positive. Example: now 10,000 and
                // timestamp 4,000 give age 6,000, which is STALE for a max age of 5,000; a
                // timestamp later than now gives a negative age and is STALE too.
                if (maxAgeMillisecs > 0 &&
                    (age < 0 || age > maxAgeMillisecs)) {
                    setStatus (PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = loader.read(this);
                setStatus (PlaylistStatus.FRESH);
                // AudioService is told here, before handleActionLoad checks for a cancel and
                // before the playlist becomes current.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException fnfe) {
                setStatus (PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus (PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Needs a current playlist; builds a new one from it plus four string arrays named by resource
     * ids, makes the result current, and can then save it.
     */
    private void handleActionExpand(Intent intent) {
        setStatus (PlaylistStatus.EXPANDING);
        String playlistId = null;
        Playlist playlist = null, expandedPlaylist = null;
        Resources res = null;
        final Playlist currentPlaylist = getCurrentPlaylist();
        if (currentPlaylist != null) {
            playlistId = currentPlaylist.id;
        } else {
            setStatus (PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }

        // Each id defaults to 0 when its extra is missing, and 0 names no resource, so callers
        // must supply all four.
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // An empty filename turns saving off; a null filename leaves the extra in charge, and
        // savePlaylist then reports ERROR_SAVING.
        final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        if (cancelled) {
            setStatus (PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylist.id);
            return;
        } else if (currentPlaylist != null) {
            res = getResources();
            if (res != null) {


                // The expander starts from the current playlist's id and title and copies its
                // folder, extension, base URI and duplicate rule, so added tracks use the same
                // settings.
                expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                if (expander != null) {
                    String[] files = res.getStringArray(filesResId);
                    String[] titles = res.getStringArray(titlesResId);
                    String[] descriptions = res.getStringArray(descriptionsResId);
                    String[] trackTypes = res.getStringArray(trackTypesResId);
                    expander.folder = currentPlaylist.folder;
                    expander.extension = currentPlaylist.extension;
                    expander.baseUri = currentPlaylist.baseUri;
                    expander.allowDuplicates = currentPlaylist.allowDuplicates;
                    // build yields the new playlist; a null result is reported below as
                    // ERROR_EXPANDING.
                    playlist = expander.addTracks (files, titles, descriptions, trackTypes).build();
                }
            }
        }
        if (expander != null && expander.isCancelled()) {
            // Enforce status if expander was cancelled
            setStatus (PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
        }
        if (playlist == null) {
            setStatus (PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
            return;
        }

        setStatus (PlaylistStatus.EXPANDED);
        expandedPlaylist = playlist;
        // AudioService gets the expanded playlist; broadcastPlaylistExpanded then makes it current.
        AudioService.onPlaylistExpanded(expandedPlaylist);
        if (playlist != null) {
            broadcastPlaylistExpanded(expandedPlaylist);
        }
        // Saving runs on the same worker thread right after the broadcast, so status goes from
        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
        if (saveAfterExpanding) {
            savePlaylist (expandedPlaylist, filename);
        }
    }

    /**
     * Saves whatever playlist is current at that moment, which is null unless a load, an expand or
     * another caller of setCurrentPlaylist has set it.
     */
    private void handleActionSave(Intent intent) {
        setStatus (PlaylistStatus.SAVING);
        Playlist playlist = currentPlaylist;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist (playlist, filename);
    }

    /**
     * Used by both SAVE and EXPAND with saving. A null playlist or a missing filename gives
     * ERROR_SAVING and an error broadcast; otherwise a loader wrapping the playlist writes it.
     */
    private void savePlaylist (final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals (filename)) {
            setStatus (PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus (PlaylistStatus.SAVING);
        // Replacing the loader field makes it visible to onDestroy, which leaves it alone while
        // status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save (this, filename);
            setStatus (PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus (PlaylistStatus.ERROR_SAVING);
            broadcastError (filename, null);
        }
    }

    /**
     * The playlist becomes current before the broadcast is sent, so receivers calling
     * getCurrentPlaylist see it; it must be non-null because its id is read.
     */
    private void broadcastPlaylistLoaded(final String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist (playlist);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the status name so receivers can tell STALE from NOT_FOUND or ERROR_LOADING.
     */
    private void broadcastPlaylistNotLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * As with the loaded broadcast, the current playlist is replaced before sending.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist (playlist);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status name is always included, the filename and playlist id only when non-null, so
     * receivers must allow for either being absent.
     */
    private void broadcastError (final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each status change is written to preferences so other components can read it without binding
     * to the service.
     */
    private void setStatus (PlaylistStatus status) {
        this.status = status;
        saveStatus ("STATUS", status);
    }

    private void saveStatus (String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = null;
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString (key, status.name());
                // commit writes synchronously on the worker thread, so a getStatus call made after
                // this returns the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored; valueOf throws IllegalArgumentException if the
     * stored name matches no constant.
     */
    static PlaylistStatus getStatus (final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist (Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads preferences on every call, so the result follows the last status written by any
     * instance of the service.
     */
    static boolean isLoading (final ContextWrapper context) {
        PlaylistStatus status = getStatus (context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding (final ContextWrapper context) {
        PlaylistStatus status = getStatus (context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving (final ContextWrapper context) {
        PlaylistStatus status = getStatus (context);
        // EXPANDING counts here as well, as it does in isLoading.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
