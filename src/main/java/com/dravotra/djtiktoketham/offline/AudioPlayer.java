/*
 * A player screen that hands playlist loading and the current playlist to
 * Audioplayer_1598371961_cba46668ec_PlaylistManager and builds the callback objects for downloads,
 * track info and errors. The track info it shows sits in six string fields on the instance, which
 * the static helpers reset to empty strings and pass to showInfo.
 */
package com.dravotra.djtiktoketham.offline;

import android.content.Intent;

import com.dravotra.djtiktoketham.R;

/**
 * The player screen whose playlist Audioplayer_1598371961_cba46668ec_PlaylistManager keeps.
 */
public class AudioPlayer extends TrackGridActivity {

    /**
     * The message of the last download that failed or was cancelled.
     */
    String errorMessage;

    /**
     * updateTrackDisplay passes these six to showInfo in this order, and clearTrackInfo resets
     * each to an empty string, not null.
     */
    String trackTitle = "";
    String artist = "";
    String album = "";
    String year = "";
    String description = "";
    String filePath = "";
    boolean trackInfoReady;

    public AudioPlayer() {
        // The arguments are the manager class, its action prefix, the extras prefix and the array
        // of info labels.
        super(Audioplayer_1598371961_cba46668ec_PlaylistManager.class,
                Audioplayer_1598371961_cba46668ec_PlaylistManager.getActionPrefix(),
                "com.dravotra.djtiktoketham.offline.PlaylistManager.extra.", R.array.audio_player_info_labels);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1598371961_cba46668ec_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1598371961_cba46668ec_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1598371961_cba46668ec_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackDownloader.ProgressListener downloadListener(AudioItem item) {
        return new AudioPlayerResultCallback(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new AudioPlayerTrackInfoCallback(this, item);
    }

    @Override
    Runnable itemInfo(AudioItem item) {
        return new AudioPlayerShowInfoTask(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new AudioPlayerToastTask(this);
    }

    static void onDownloadResult(AudioPlayer player, AudioItem item, DownloadResult result) {
        // errorMessage is passed as it is at the time of the call, so it is null when no message
        // has been stored.
        player.reportDownload(item, result, player.errorMessage);
    }

    static void clearTrackInfo(AudioPlayer player) {
        // The chained assignment gives all six fields the same empty string, then trackInfoReady
        // is set to false.
        player.trackTitle = player.artist = player.album = player.year = player.description = player.filePath = "";
        player.trackInfoReady = false;
    }

    static void updateTrackDisplay(AudioPlayer player) {
        player.showInfo(player.trackTitle, player.artist, player.album, player.year, player.description, player.filePath);
    }

    static void prepareDialog(AudioPlayer player) {
        player.prepareInfoView();
    }
}
