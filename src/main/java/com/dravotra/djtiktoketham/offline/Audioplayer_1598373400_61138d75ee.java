package com.dravotra.djtiktoketham.offline;

import android.content.Intent;

import com.dravotra.djtiktoketham.R;

/**
 * The player screen whose playlist Audioplayer_1598373400_61138d75ee_PlaylistManager keeps.
 */
public class Audioplayer_1598373400_61138d75ee extends TrackGridActivity {

    /**
     * The message of the last download that failed or was cancelled.
     */
    String password;

    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoGenre = "";
    String infoComment = "";
    String infoPath = "";
    boolean trackInfoShown;

    public Audioplayer_1598373400_61138d75ee() {
        super(Audioplayer_1598373400_61138d75ee_PlaylistManager.class,
                Audioplayer_1598373400_61138d75ee_PlaylistManager.getActionPrefix(),
                "com.samplestudio.djtiktoketham.offline.PlaylistManager.extra.", R.array.audioplayer_61138d75ee_info_labels);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1598373400_61138d75ee_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1598373400_61138d75ee_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1598373400_61138d75ee_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackDownloader.ProgressListener downloadListener(AudioItem item) {
        return new Audioplayer_1598373400_61138d75ee$16(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audioplayer_1598373400_61138d75ee$17(this, item);
    }

    @Override
    Runnable itemInfo(AudioItem item) {
        return new Audioplayer_1598373400_61138d75ee$18(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new Audioplayer_1598373400_61138d75ee$19(this);
    }

    /**
     * Reports how the download ended.
     */
    static void access$3300(Audioplayer_1598373400_61138d75ee activity, AudioItem item, DownloadResult result) {
        activity.reportDownload(item, result, activity.password);
    }

    /**
     * Updates dialog 2 with the info fields.
     */
    static void access$5100(Audioplayer_1598373400_61138d75ee activity) {
        activity.showInfo(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoGenre,
                activity.infoComment, activity.infoPath);
    }

    /**
     * Clears the info fields.
     */
    static void access$5300(Audioplayer_1598373400_61138d75ee activity) {
        activity.infoTitle = activity.infoArtist = activity.infoAlbum = "";
        activity.infoGenre = activity.infoComment = activity.infoPath = "";
        activity.trackInfoShown = false;
    }

    /**
     * Prepares the view of dialog 2.
     */
    static void access$5500(Audioplayer_1598373400_61138d75ee activity) {
        activity.prepareInfoView();
    }
}
