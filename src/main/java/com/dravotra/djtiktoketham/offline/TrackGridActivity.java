package com.dravotra.djtiktoketham.offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravotra.djtiktoketham.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * What the four player screens share. A screen loads its playlist through its own playlist
 * manager, or, when there is none to load, expands it from the track arrays and saves it, and
 * shows the tracks in a grid. A tap downloads the track through the bound
 * {@link AudioCacheService}; a long press reads the downloaded file's tag and shows it in
 * dialog 2. The screen's own callbacks take the results.
 */
abstract class TrackGridActivity extends Activity implements ServiceConnection {

    static final int MIN_COLUMNS = 2;
    static final String CACHE_FILE = "audio_cache";

    private final Class<?> manager;
    private final String actionPrefix;
    private final String extraPrefix;
    private final int infoLabels;

    private final List<AudioItem> tracks = new ArrayList<>();
    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new TrackAdapter();
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
            } else {
                showTracks(getCurrentPlaylist());
            }
        }
    };

    AudioCache audioCache;
    private TextView[] infoFields;
    private String[] infoValues = {"", "", "", "", "", ""};

    /**
     * @param manager      the screen's playlist manager
     * @param actionPrefix the prefix of that manager's actions and broadcasts
     * @param extraPrefix  the prefix of that manager's extras
     * @param infoLabels   the string array that names the six fields of dialog 2
     */
    TrackGridActivity(Class<?> manager, String actionPrefix, String extraPrefix, int infoLabels) {
        this.manager = manager;
        this.actionPrefix = actionPrefix;
        this.extraPrefix = extraPrefix;
        this.infoLabels = infoLabels;
    }

    abstract Intent createLoadIntent(String filename);

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    abstract TrackDownloader.ProgressListener downloadListener(AudioItem item);

    abstract TrackInfoCallback trackInfoCallback(AudioItem item);

    /**
     * Shows dialog 2 with the item's own data, for a track with no downloaded file.
     */
    abstract Runnable itemInfo(AudioItem item);

    abstract Runnable trackInfoError();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView grid = new RecyclerView(this);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, MIN_COLUMNS));
        grid.setAdapter(adapter);
        setContentView(grid);

        IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(actionPrefix + "broadcast." + broadcast);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent(playlistFile()));

        Intent cache = new Intent("com.dravotra.djtiktoketham.offline.AudioCache.action.START", null, this, AudioCacheService.class);
        startService(cache);
        bindService(cache, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(this);
        super.onDestroy();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(ComponentName name, IBinder binder) {
        audioCache = ((ServiceBinder<AudioCache>) binder).getService();
        audioCache.setActiveFile(CACHE_FILE);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        audioCache = null;
    }

    private String playlistFile() {
        return getClass().getSimpleName() + ".playlist";
    }

    /**
     * Seeds an empty playlist and has the manager expand it from the track arrays and save it.
     */
    private void expandPlaylist() {
        setCurrentPlaylist(new Playlist(getClass().getSimpleName(), getTitle().toString()));
        startService(new Intent(actionPrefix + "action.EXPAND", null, this, manager)
                .putExtra(extraPrefix + "FILES_RES_ID", R.array.track_files)
                .putExtra(extraPrefix + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(extraPrefix + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(extraPrefix + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(extraPrefix + "FILENAME", playlistFile())
                .putExtra(extraPrefix + "SAVE_AFTER_EXPANDING", true));
    }

    private void showTracks(Playlist playlist) {
        tracks.clear();
        for (int i = 0; i < playlist.files.length; i++) {
            tracks.add(new AudioItem(playlist.titles[i], playlist.descriptions[i], playlist.files[i]));
        }
        adapter.notifyDataSetChanged();
    }

    private void download(AudioItem item) {
        if (audioCache != null) {
            new TrackDownloader(this, audioCache, item.path, downloadListener(item)).start();
        }
    }

    /**
     * Tells the user how the track's download ended; on failure, the message that the download
     * listener kept.
     */
    final void reportDownload(AudioItem item, DownloadResult result, String message) {
        boolean done = result == DownloadResult.DOWNLOADED || result == DownloadResult.ALREADY_IN_CACHE;
        Toast.makeText(this, done ? getString(R.string.track_downloaded, item.title) : message, Toast.LENGTH_LONG).show();
    }

    /**
     * Shows dialog 3 while the tag of the track's downloaded file is read off the UI thread.
     */
    private void readTrackInfo(final AudioItem item) {
        showDialog(3);
        final String path = audioCache != null && audioCache.containsEntry(item.path) ? audioCache.getFilePath(item.path) : "";
        new Thread(() -> {
            if (!new File(path).exists()) {
                runOnUiThread(itemInfo(item));
                return;
            }
            try {
                TrackInfo trackInfo = TrackInfo.read(path);
                runOnUiThread(() -> trackInfoCallback(item).onTrackInfo(trackInfo));
            } catch (IOException e) {
                runOnUiThread(trackInfoError());
            }
        }).start();
    }

    /**
     * Keeps the six values of dialog 2 and shows them if its view is there.
     */
    final void showInfo(String... values) {
        infoValues = values;
        if (infoFields != null) {
            String[] labels = getResources().getStringArray(infoLabels);
            for (int i = 0; i < infoFields.length; i++) {
                infoFields[i].setText(getString(R.string.info_field, labels[i], infoValues[i]));
            }
        }
    }

    /**
     * Makes the view of dialog 2, if it is not there yet, and shows the kept values in it.
     */
    final void prepareInfoView() {
        if (infoFields == null) {
            infoFields = new TextView[infoValues.length];
            for (int i = 0; i < infoFields.length; i++) {
                infoFields[i] = new TextView(this);
            }
        }
        showInfo(infoValues);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        if (id == 2) {
            prepareInfoView();
            LinearLayout view = new LinearLayout(this);
            view.setOrientation(LinearLayout.VERTICAL);
            int padding = getResources().getDimensionPixelSize(R.dimen.track_padding);
            view.setPadding(padding, padding, padding, padding);
            for (TextView field : infoFields) {
                view.addView(field);
            }
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setView(view)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            int padding = getResources().getDimensionPixelSize(R.dimen.track_padding);
            view.setPadding(padding, padding, padding, padding);
            view.setMinHeight(getResources().getDimensionPixelSize(R.dimen.track_height));
            view.setBackgroundResource(R.drawable.track_tile);
            view.setTextColor(getResources().getColor(R.color.track_text, null));
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            holder.itemView.setOnClickListener(view -> download(item));
            holder.itemView.setOnLongClickListener(view -> {
                readTrackInfo(item);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
