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
 * This service loads, expands and saves playlists in the background.
 *
 */
public class Audioplayer_1598371961_cba46668ec_PlaylistManager extends IntentService {
  /**
   * The shared preferences file name is this prefix without its trailing dot. readStatus and
   * storeStatus must derive it the same way, or status reads and writes go to different files.
   */
  static final String ACTION_PREFIX = "com.dravotra.djtiktoketham.offline.Audioplayer_1598371961_cba46668ec.PlaylistManager.";

  // actions
  static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
  public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

  static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
  static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
  static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
  public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
  public static final String BROADCAST_ACTION_PLAYLIST_LOADED   = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
  public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
  public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    
  // extras
  public static final String EXTRA_FILENAME = "com.dravotra.djtiktoketham.offline.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dravotra.djtiktoketham.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_FILES_RES_ID = "com.dravotra.djtiktoketham.offline.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.dravotra.djtiktoketham.offline.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dravotra.djtiktoketham.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_MAX_AGE_MILLISECS =
    "com.dravotra.djtiktoketham.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";

  static final String EXTRA_SAVE_AFTER_EXPANDING =
    "com.dravotra.djtiktoketham.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_PLAYLIST_ID = "com.dravotra.djtiktoketham.offline.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_STATUS = "com.dravotra.djtiktoketham.offline.PlaylistManager.extra.STATUS";
     
  /**
   * Static, so it outlives any one service instance and is shared by all of them. ACTION_EXPAND
   * and ACTION_SAVE read it, so a load or setCurrentPlaylist must come first.
   */
  private static Playlist currentPlaylist;

  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;
  /**
   * Kept in memory for broadcasts and mirrored to shared preferences by setStatus, so the static
   * helpers can read it without a service instance.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set from onStartCommand on the main thread and read on the worker thread. Nothing resets it,
   * so it stays true for the rest of this instance's life.
   */
  private volatile boolean cancelled;
        
  public Audioplayer_1598371961_cba46668ec_PlaylistManager() {
    super(Audioplayer_1598371961_cba46668ec_PlaylistManager.class.getSimpleName());
  }

  /**
   * Creates an Intent that loads the playlist from the given file regardless of its age.
   * @param context context
   * @param filename playlist filename
   * @return created Intent
   */
  static Intent createLoadIntent(Context context, String filename) {
    // prepare intent
    Intent result = new Intent(
      ACTION_LOAD, null, context, Audioplayer_1598371961_cba46668ec_PlaylistManager.class);

    result.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 skips the age check in loadPlaylist, so the file is used however old it is.
    result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return result;
  }
    
  /**
   * Loads the playlist.
   * @param filename filename
   * @param maxAge max allowed age
   * @return loaded playlist or null in case of error
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist result = null;
    
    this.loader = new Playlist.PlaylistLoader();
    if(this.loader != null) {
      try {
        long time = System.currentTimeMillis();
        this.loader.open(this, filename);
        // A cancelled open returns null and leaves the status unchanged; a failed one sets
        // ERROR_LOADING.
        if(!this.loader.isCancelled() && !this.loader.hasFailed()) {
          // not cancelled
          long age = time - this.loader.timestamp;
          if(maxAge > 0) {
            if(age < 0 || age > maxAge) {
              setStatus(PlaylistStatus.STALE);
              return result;
            }
          }
          result = this.loader.read(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(result);
        }
        else if(this.loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch(FileNotFoundException x) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch(IOException x) {
        x.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }
   
  /**
   * Reads and returns the playlist status.
   * @param context context
   * @return status
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    // default result
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    
    SharedPreferences preferences = context.getSharedPreferences(
      ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
    
    if(preferences != null && preferences.contains("STATUS")) {
      // valueOf throws for any stored string that is not a current constant name, so renaming a
      // PlaylistStatus constant breaks reading values already stored.
      result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }
  /**
   * Remembers the new current playlist
   * @param playlist new playlist
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Saves a playlist and sets the status accordingly.
   * @param playlist playlist to be saved
   * @param filename name of the file to save it to
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // An empty or missing filename is treated like a missing playlist: ERROR_SAVING plus an error
    // broadcast, and nothing is written.
    if(playlist == null || filename == null || "".equals(filename)) {
      // illegal parameter
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    // SAVING must be set before writing, because onDestroy checks it and leaves the loader running
    // while a save is in progress.
    setStatus(PlaylistStatus.SAVING);
      
    // prepare loader with playlist and filename
    this.loader = new Playlist.PlaylistLoader(playlist);
    if(this.loader == null) {
      // should not happen
      return;
    }
      
    // call loader to save
    try {
      this.loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastSaved(filename);
      return;
    }
    catch(IOException x) {
      x.printStackTrace();
    }
         
    // on exception
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
    
  /**
   * Sets the status and persists it.
   * @param status playlist status
   */
  private void setStatus(PlaylistStatus status) {
    // set
    this.status = status;
    // Every status change is persisted, so the static isExpanding and similar checks see it from
    // other components.
    storeStatus("STATUS", status);
  }
    
  /**
   * Broadcasts that the playlist has been saved.
   * @param filename filename
   */
  private void broadcastSaved(String filename) {
    // prepare intent
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
      
    // send
    this.broadcastManager.sendBroadcast(intent);
  }

  /**
   * Persists the status value.
   * @param key setting key
   */
  private void storeStatus(String key, PlaylistStatus status) {
    SharedPreferences preferences = getSharedPreferences(
      ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
    
    if(preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if(editor != null) {
        editor.putString(key, status.name());
        // commit returns only after the value is stored, so a receiver that calls readStatus after
        // the following broadcast sees the new status.
        editor.commit();
      }
    }
  } 
  
  /**
   * Broadcasts that an error happened.
   * @param filename filename
   * @param playlistId playlist id
   */
  private void broadcastError(String filename, String playlistId) {
    // prepare intent
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries whatever setStatus set last, so callers must set the status before calling this.
    intent.putExtra(EXTRA_STATUS, this.status.name());
    if(filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if(playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
      
    // send
    this.broadcastManager.sendBroadcast(intent);
  }
    
  /**
   * @return Returns the playlist loaded previously via createLoadIntent or expanded.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
   
  /**
   * @param context context
   * @return Returns true if the playlist is being expanded.
   */
  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  /**
   * @param context context
   * @return Returns true if the playlist is being loaded or expanded.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING ||
           status == PlaylistStatus.EXPANDING;
  }

  /**
   * @param context context
   * @return Returns true if the playlist is being saved or expanded.
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING ||
           status == PlaylistStatus.EXPANDING;
  }
  
  public void onCreate() {
    super.onCreate();

    // Must be set here, because every broadcast in onHandleIntent uses it. Broadcasts stay within
    // this process.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * While saving, the loader is not cancelled, so a save in progress can finish. A running
   * expander is always cancelled.
   */
  public void onDestroy() {
    // cancel loader or expander in case they are running
    if(this.status != PlaylistStatus.SAVING) {
      if(this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    
    if(this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
      this.expander.cancel();
    }

    super.onDestroy();
  }
  
  /**
   * IntentService runs this on one worker thread, one intent at a time, in arrival order.
   */
  protected void onHandleIntent(Intent intent) {
    if(intent == null) {
      return;
    }
    
    // determine action
    String action = intent.getAction();
    if(ACTION_LOAD.equals(action)) {
      // set status loading
      setStatus(PlaylistStatus.LOADING);
      
      // extract intent properties
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // With no max age extra, a playlist older than one day counts as STALE.
      long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
      if(filename == null || "".equals(filename)) {
        // no file to load from
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      // load playlist
      Playlist playlist = loadPlaylist(filename, maxAge);
      // Cancellation wins over the result: even a successfully read playlist is discarded and
      // reported as CANCELLED_LOADING.
      if(this.cancelled
         || (this.loader != null && this.loader.isCancelled())
         || (this.expander != null && this.expander.isCancelled())) {
        // cancelled
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
      }
      else if(playlist != null) {
        // fresh
        if(playlist != null) {
          // prepare intent
          Intent intent_bc = new Intent();
          intent_bc.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
          intent_bc.addCategory(Intent.CATEGORY_DEFAULT);
          
          // remember loaded playlist as current and broadcast
          currentPlaylist = playlist;
          intent_bc.putExtra(EXTRA_FILENAME, filename);
          intent_bc.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          this.broadcastManager.sendBroadcast(intent_bc);
        }
      }
      else {
        // old/not_found/error --> expand
        // prepare intent
        Intent intent_bc = new Intent();
        intent_bc.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        intent_bc.addCategory(Intent.CATEGORY_DEFAULT);
        // send
        intent_bc.putExtra(EXTRA_STATUS, this.status.name());
        intent_bc.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent_bc);
      }
    }
    else if(ACTION_EXPAND.equals(action)) {
      // set status expanding
      setStatus(PlaylistStatus.EXPANDING);
      
      // get current playlist
      Playlist playlist = currentPlaylist;
      if(playlist == null) {
        // should not happen
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      
      String playlistId = playlist.id;
      
      // extract intent properties
      int filesArrayId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int titlesArrayId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int trackTypesArrayId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      String filename             = intent.getStringExtra(EXTRA_FILENAME);
      
      // An empty filename disables saving. A null filename does not, and savePlaylist then reports
      // ERROR_SAVING.
      boolean saveAfterExpanding = (!"".equals(filename)) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
      
      Playlist expandedPlaylist = null;
      // The flag is checked only once, before expansion. A cancel that arrives later is seen
      // through the expander's own state.
      if(this.cancelled) {
        // cancelled
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.id);
        return;
      }
      else if (playlist != null) {
        Resources resources = getResources();
        if (resources != null) {
          this.expander =
          new Playlist.PlaylistExpander (playlist.id, playlist.name);
          if (this.expander != null) {
            // lookup resources
            String[] files          = resources.getStringArray(filesArrayId);
            String[] titles         = resources.getStringArray(titlesArrayId);
            String[] descriptions   = resources.getStringArray(descriptionsArrayId);
            String[] trackTypes     = resources.getStringArray(trackTypesArrayId);
          
            // expand
            this.expander.description = playlist.description;
            this.expander.category    = playlist.category;
            this.expander.author      = playlist.author;
            this.expander.artworkUri  = playlist.artworkUri;

            expandedPlaylist = this.expander.addTracks(files, titles, 
                                                descriptions, trackTypes).build();
          }
        }
      }
      if(this.expander != null && this.expander.isCancelled()) {
        // cancelled
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      
      // result
      if(expandedPlaylist != null) {
        playlist = expandedPlaylist;
        
        // expanded
        setStatus(PlaylistStatus.EXPANDED);
        
        // remember playlist
        AudioService.onPlaylistExpanded(playlist);
         
        if(playlist != null) {
          // prepare intent
          Intent intent_bc = new Intent();
          intent_bc.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
          intent_bc.addCategory(Intent.CATEGORY_DEFAULT);
          // remember loaded playlist as current and broadcast
          currentPlaylist = playlist;
          intent_bc.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          this.broadcastManager.sendBroadcast(intent_bc);
        }

        if(saveAfterExpanding) {
          // also save
          savePlaylist(playlist, filename);
        }
      }
      else {
        // error
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
    }
    else if(ACTION_SAVE.equals(action)) {
      // set status saving
      setStatus(PlaylistStatus.SAVING);
      // SAVING is set again inside savePlaylist unless the playlist or filename is missing.
      savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    }
    else if(ACTION_CANCEL.equals(action)) {
      // N.B. ACTION_CANCEL should be caught by onStartCommand instead and not be sent to this method
    }
  }
    
  /**
   * Runs on the main thread, so a cancel takes effect while onHandleIntent is still busy with an
   * earlier intent. ACTION_CANCEL is still passed to super and queued, and onHandleIntent ignores
   * it.
   */
  public int onStartCommand(Intent intent, int flags, int startId) {
    if(intent != null) {
      String action = intent.getAction();
      if(ACTION_CANCEL.equals(action)) {
        // set cancelled to true then return
        this.cancelled = true;

        // let loader and expander handle the cancel
        if(this.loader != null) {
          this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        if(this.expander != null) {
          this.expander.cancel();
        }

        // Stops the service regardless of start id, which triggers onDestroy and drops intents
        // that are still queued.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

}
