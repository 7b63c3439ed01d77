package com.dravotra.djtiktoketham.offline;

import android.content.Intent;

import com.dravotra.djtiktoketham.R;

/**
 * The player screen whose playlist PlaylistManager keeps.
 */
public class Audioplayer_1598371963_68ec1cdb19 extends TrackGridActivity {

    /**
     * The message of the last download that failed or was cancelled.
     */
    String downloadMessage;

    String trackFileName = "";
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackComment = "";
    String trackDescription = "";
    boolean trackDialogRequested;

    public Audioplayer_1598371963_68ec1cdb19() {
        super(PlaylistManager.class, PlaylistManager.actionPrefix(),
                "com.dravotra.djtiktoketham.offline.PlaylistManager.extra.", R.array.audioplayer_68ec1cdb19_info_labels);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackDownloader.ProgressListener downloadListener(AudioItem item) {
        return new TrackDownloadListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new TrackInfoLoadedCallback(this, item);
    }

    @Override
    Runnable itemInfo(AudioItem item) {
        return new ShowTrackRunnable(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new TrackInfoErrorRunnable(this);
    }

    static void handleDownloadResult(Audioplayer_1598371963_68ec1cdb19 player, AudioItem track, DownloadResult result) {
        player.reportDownload(track, result, player.downloadMessage);
    }

    static void clearPreviousTrack(Audioplayer_1598371963_68ec1cdb19 player) {
        player.trackFileName = player.trackTitle = player.trackArtist = "";
        player.trackAlbum = player.trackComment = player.trackDescription = "";
        player.trackDialogRequested = false;
    }

    static void refreshTrackView(Audioplayer_1598371963_68ec1cdb19 player) {
        player.showInfo(player.trackFileName, player.trackTitle, player.trackArtist, player.trackAlbum,
                player.trackComment, player.trackDescription);
    }

    static void prepareTrackDialog(Audioplayer_1598371963_68ec1cdb19 player) {
        player.prepareInfoView();
    }
}
