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

public class PlaylistManager extends IntentService {

    /**
     * Action strings share the prefix returned by actionPrefix(). ACTION_CANCEL is acted on in
     * onStartCommand(), not on the worker thread.
     */
    private static final String ACTION_LOAD = "com.dravotra.djtiktoketham.offline.Audioplayer_1598371963_68ec1cdb19.PlaylistManager.action.LOAD";

    private static final String ACTION_EXPAND = "com.dravotra.djtiktoketham.offline.Audioplayer_1598371963_68ec1cdb19.PlaylistManager.action.EXPAND";

    private static final String ACTION_SAVE = "com.dravotra.djtiktoketham.offline.Audioplayer_1598371963_68ec1cdb19.PlaylistManager.action.SAVE";

    private static final String ACTION_CANCEL = "com.dravotra.djtiktoketham.offline.Audioplayer_1598371963_68ec1cdb19.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions are sent only through the LocalBroadcastManager, with CATEGORY_DEFAULT
     * added.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.dravotra.djtiktoketham.offline.Audioplayer_1598371963_68ec1cdb19.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dravotra.djtiktoketham.offline.Audioplayer_1598371963_68ec1cdb19.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dravotra.djtiktoketham.offline.Audioplayer_1598371963_68ec1cdb19.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = "com.dravotra.djtiktoketham.offline.Audioplayer_1598371963_68ec1cdb19.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR = "com.dravotra.djtiktoketham.offline.Audioplayer_1598371963_68ec1cdb19.PlaylistManager.broadcast.ERROR";

    /**
     * Name of the private preferences file that holds the persisted status under STATUS_KEY.
     */
    private static final String STATUS_PREFERENCE_NAME = "com.dravotra.djtiktoketham.offline.Audioplayer_1598371963_68ec1cdb19.PlaylistManager";

    private static final String STATUS_KEY = "STATUS";

    /**
     * Extra keys use a shorter prefix than the actions, so actionPrefix() does not match them.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.dravotra.djtiktoketham.offline.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS = "com.dravotra.djtiktoketham.offline.PlaylistManager.extra.STATUS";

    private static final String EXTRA_FILENAME = "com.dravotra.djtiktoketham.offline.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dravotra.djtiktoketham.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = "com.dravotra.djtiktoketham.offline.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.dravotra.djtiktoketham.offline.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dravotra.djtiktoketham.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dravotra.djtiktoketham.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dravotra.djtiktoketham.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The current {@link Playlist}, shared by all instances of this service.
     */
    private static Playlist currentPlaylist;

    /**
     * The status of the most recent processing step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Written on the worker thread and read by onStartCommand() and onDestroy() on the main
     * thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set on the main thread by a cancel request and read by the worker. Nothing in this class
     * resets it once set.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    /**
     * Constructor. This zero-arg constructor is required to satisfy the requirements of
     * {@link android.app.IntentService}.
     */
    public PlaylistManager() {
        // The name given to IntentService's worker thread.
        super("Audioplayer_1598371963_68ec1cdb19_PlaylistManager");
    }

    /**
     * Creates an Intent that will cause
     * {@link com.dravotra.djtiktoketham.offline.PlaylistManager#loadPlaylist(String, long)},
     * to be called.
     *
     * @param c
     *            The {@link android.content.Context} in which the Intent exists.
     * @param filename
     *            A {@link String} value that is the name of the file from which the playlist is to
     *            be loaded. See {@link Playlist.PlaylistLoader#open(android.content.Context, String)}.
     * @return
     *            The {@link Intent}.
     */
    static Intent createLoadIntent(final Context c, final String filename) {
        // Explicit intent aimed at this service, with no data URI.
        Intent intent = new Intent(ACTION_LOAD, null, c, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns the age check off, so this load accepts a file of any age. Leaving the extra out
        // would apply the one-day default instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Creates a new {@link Playlist.PlaylistLoader} and uses it to load a {@link Playlist}.
     *
     * @param filename
     *            The name of the file from which the playlist is to be loaded.
     * @param maxAgeMillisecs
     *            The maximum amount of time that may have elapsed between the time when the
     *            playlist was last saved and the current time to consider the saved playlist to be
     *            fresh. A value of {@code 0} or less disables the age check.
     * @return
     *            The {@link Playlist} or {@code null} if it was cancelled, stale or an error occurred.
     * @see {@link Playlist.PlaylistLoader#open(android.content.Context, String)}
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            Playlist playlist = null;
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward the age.
                final long nowMillisecs = System.currentTimeMillis();
                loader.open(this, filename);
                // A failure sets ERROR_LOADING. The caller checks cancellation itself
                // afterwards.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // A negative age, meaning the saved timestamp is later than now, is treated as
                // stale. Example: with maxAge 86400000 and a file saved 90000000 ms ago, the age
                // 90000000 exceeds the limit and the playlist is STALE.
                final long age = nowMillisecs - loader.timestamp;
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // FRESH is set and AudioService is notified before the caller sends the LOADED
                // broadcast.
                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return playlist;
        }
        return null;
    }

    /**
     * Reads the persisted status, so it works from outside the service and survives service
     * instances. A stored string that is not a PlaylistStatus constant name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = ctx.getSharedPreferences(STATUS_PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Common prefix of every ACTION_ and BROADCAST_ string, so receivers can match this service's
     * actions by prefix.
     */
    public static String actionPrefix() {
        return "com.dravotra.djtiktoketham.offline.Audioplayer_1598371963_68ec1cdb19.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Creates a new {@link Playlist.PlaylistLoader} and saves a {@link Playlist} to a file.
     *
     * @param playlist
     *            The {@link Playlist} to be saved.
     * @param filename
     *            The name of the file to which the playlist is to be saved.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, or a null or empty filename, fails immediately with ERROR_SAVING. The
        // broadcast carries no playlist ID.
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Keeping the storage in the field makes it reachable by a cancel request from
        // onStartCommand().
        if ((loader = new Playlist.PlaylistLoader(playlist)) == null) {
            return;
        }
        try {
            loader.save(this, filename);
            // The status is persisted before the broadcast, so receivers calling getStatus() see
            // SAVED.
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Internally track the {@link com.dravotra.djtiktoketham.offline.PlaylistStatus} of the most recent processing
     * step.
     *
     * @param status
     *            The {@link com.dravotra.djtiktoketham.offline.PlaylistStatus} that is the value of the attribute being
     *            set.
     */
    private void setStatus(final PlaylistStatus status) {
        /*
         * Track the status of this manager internally.
         */
        this.status = status;
        /*
         * Save the status string to shared preferences for access outside this service.
         */
        putStatus(STATUS_KEY, this.status);
    }

    /**
     * Sends a local broadcast to report the status after a {@link Playlist} is saved.
     *
     * @param filename
     *            The name of the file to which the playlist has been saved.
     */
    private void broadcastSaved(final String filename) {
        /*
         * Send a local broadcast to report that the playlist has been saved.
         */
        final Intent intent = new Intent();
        /*
         * Set its action to something that other components will use to identify it as intended for
         * them.
         */
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        /*
         * Set the category to use the default, the one that is assumed when calling
         * startActivity().
         */
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        /*
         * Set the name of the file to which the playlist has been saved.
         */
        intent.putExtra(EXTRA_FILENAME, filename);
        /*
         * Broadcast the Intent.
         */
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Adds a status value to {@link android.content.SharedPreferences}.
     *
     * @param key
     *            The key for the status.
     * @param status
     *            The status whose name is associated with the key.
     */
    private void putStatus(final String key, final PlaylistStatus status) {
        // The file is private to this app. Readers in getStatus() use the same name and mode.
        final SharedPreferences prefs = getSharedPreferences(STATUS_PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (null != prefs) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(key, status.name());
                // commit() blocks until the write finishes. setStatus() is only reached from
                // onHandleIntent(), which runs on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Sends a local broadcast to report playlist processing errors.
     *
     * @param filename
     *            The name of the file whose processing caused an error or {@code null} if none.
     * @param playlistId
     *            The {@link Playlist#id} for which expanding caused an error.
     */
    private void broadcastError(final String filename, final String playlistId) {
        /*
         * Send a local broadcast to report that an error has occurred.
         */
        final Intent intent = new Intent();
        /*
         * Set its action to something that other components will use to identify it as
         * intended for them.
         */
        intent.setAction(BROADCAST_ERROR);
        /*
         * Set the category to use the default, the one
         * that is assumed when calling startActivity().
         */
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        /*
         * Remember the name of the PlaylistStatus
         * that indicated that an error had occurred.
         */
        intent.putExtra(EXTRA_STATUS, status.name());
        // Filename and playlist ID are optional extras. Receivers must handle either being absent.
        if (null != filename) {
            /*
             * Remember the name of the file whose processing caused
             * the error.
             */
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            /*
             * Remember the playlist ID.
             */
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        /*
         * Broadcast the Intent.
         */
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Helper method to determine whether the service is processing the expansion of a
     * {@link Playlist}.
     *
     * @param ctx
     *            The {@link ContextWrapper} from which the {@link android.content.SharedPreferences}
     *            are to be obtained for this {@link PlaylistManager}'s private file that contains
     *            its current status.
     * @return  {@code true} if the current internally tracked status of this
     *                      {@link com.dravotra.djtiktoketham.offline.PlaylistManager} is
     *                      {@link com.dravotra.djtiktoketham.offline.PlaylistStatus#EXPANDING};
     *          {@code false} if it is any other value.
     *
     * @see {@link com.dravotra.djtiktoketham.offline.PlaylistManager#getStatus(android.content.ContextWrapper)}
     * @see {@link #isSaving(android.content.ContextWrapper)}.
     */
    static boolean isExpanding(final ContextWrapper ctx) {
        // Reads the last persisted status, which stays in place until the next setStatus() call,
        // even if no step is still running.
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * Helper method to determine whether the service is loading a {@link Playlist} from a file or
     * expanding it
     *
     * @param ctx
     *            The {@link ContextWrapper} from which the {@link android.content.SharedPreferences}
     *            are to be obtained for this {@link PlaylistManager}'s private file that contains
     *            its current status.
     * @return  {@code true} if the current internally tracked status of this
     *                      {@link com.dravotra.djtiktoketham.offline.PlaylistManager} is
     *                      {@link com.dravotra.djtiktoketham.offline.PlaylistStatus#LOADING} or
     *                      {@link com.dravotra.djtiktoketham.offline.PlaylistStatus#EXPANDING} ;
     *          {@code false} if it is any other value.
     *
     * @see {@link com.dravotra.djtiktoketham.offline.PlaylistManager#getStatus(android.content.ContextWrapper)}
     * @see {@link #isSaving(android.content.ContextWrapper)}.
     */
    static boolean isLoading(final ContextWrapper ctx) {
        // EXPANDING counts as loading here and also as saving in isSaving().
        final PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Helper method to determine whether the service is saving a {@link Playlist} to a file.
     *
     * @param ctx
     *            The {@link ContextWrapper} from which the {@link android.content.SharedPreferences}
     *            are to be obtained for this {@link PlaylistManager}'s private file that contains
     *            its current status.
     * @return  {@code true} if the current internally tracked status of this
     *                      {@link com.dravotra.djtiktoketham.offline.PlaylistManager} is
     *                      {@link com.dravotra.djtiktoketham.offline.PlaylistStatus#SAVING} or
     *                      {@link com.dravotra.djtiktoketham.offline.PlaylistStatus#EXPANDING} ;
     *          {@code false} if it is any other value.
     *
     * @see {@link com.dravotra.djtiktoketham.offline.PlaylistManager#getStatus(android.content.ContextWrapper)}
     * @see {@link #isExpanding(android.content.ContextWrapper)}.
     */
    static boolean isSaving(final ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /*
    * (non-Javadoc)
    * @see android.app.Service#onCreate()
    */
    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because every broadcast below depends on it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        /*
         * Do not cancel the loader if we are just saving the current playlist.
         */
        if (status != PlaylistStatus.SAVING) {
            /*
             * Cancel if the loader is currently loading or saving.
             */
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        /*
         * Cancel the expander if it is still running.
         */
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted first so that isLoading() reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAgeMilisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist;
                // A null or empty filename fails with ERROR_LOADING without touching storage.
                if (null != playlistFilename && !"".equals(playlistFilename)) {
                    playlist = loadPlaylist(playlistFilename, maxAgeMilisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }
                // Checked after the load, because a cancel can arrive on the main thread while
                // loading. A cancelled expander left from an earlier EXPAND in this instance also
                // counts.
                if (cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast, so receivers
                        // calling getCurrentPlaylist() get the new one.
                        setCurrentPlaylist(playlist);
                        intent2.putExtra(EXTRA_FILENAME, playlistFilename);
                        intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(intent2);
                    }
                } else {
                    final Intent intent2 = new Intent();
                    intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here the status is STALE, NOT_FOUND or ERROR_LOADING.
                    intent2.putExtra(EXTRA_STATUS, status.name());
                    intent2.putExtra(EXTRA_FILENAME, playlistFilename);
                    broadcaster.sendBroadcast(intent2);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                int filesResId, titlesResId, descriptionsResId, trackTypesResId;
                String filename;
                boolean saveAfterExpanding;
                // All four resource IDs must be supplied. getStringArray() throws
                // Resources.NotFoundException for the default 0.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables saving. A null filename does not disable it here, but
                // savePlaylist() then fails with ERROR_SAVING.
                saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Resources resources;
                Playlist playlist = null;
                final Playlist currentPlaylist = getCurrentPlaylist();
                // Expanding requires a playlist that was loaded or set earlier.
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                /*
                 * Do not expand once a cancel request has been received.
                 */
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null && (resources = getResources()) != null && (this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name)) != null) {
                    final String[] files = resources.getStringArray(filesResId);
                    final String[] titles = resources.getStringArray(titlesResId);
                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                    // The expander is seeded with the current playlist's arrays before the
                    // resource arrays are added through addTracks().
                    expander.files = currentPlaylist.files;
                    expander.descriptions = currentPlaylist.descriptions;
                    expander.titles = currentPlaylist.titles;
                    expander.trackTypes = currentPlaylist.trackTypes;
                    playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                }
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                } else if (playlist != null) {

                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist. The shared playlist is replaced
                    // with it just below.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        final Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(intent2);
                    }
                    // Saving happens after the EXPANDED broadcast, so the status moves on to
                    // SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The SAVING status also stops onDestroy() from cancelling the storage. A null
                // current playlist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is busy. stopSelf() leads to onDestroy().
        if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // Queues every intent, including the cancel, for onHandleIntent(). There the cancel does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
