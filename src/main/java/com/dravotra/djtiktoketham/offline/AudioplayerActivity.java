package com.dravotra.djtiktoketham.offline;

import android.content.Intent;

import com.dravotra.djtiktoketham.R;

/**
 * The player screen whose playlist AudioplayerPlaylistManager keeps.
 */
public class AudioplayerActivity extends TrackGridActivity {

    /**
     * The message of the last download that failed or was cancelled.
     */
    String errorMessage;

    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoComment = "";
    String infoNotes = "";
    String infoDescription = "";
    boolean infoDialogShown;

    public AudioplayerActivity() {
        super(AudioplayerPlaylistManager.class, AudioplayerPlaylistManager.getActionPrefix(),
                "com.dravotra.djtiktoketham.offline.PlaylistManager.extra.", R.array.audioplayer_activity_info_labels);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return AudioplayerPlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return AudioplayerPlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        AudioplayerPlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackDownloader.ProgressListener downloadListener(AudioItem item) {
        return new AudioplayerActivity$16(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new AudioplayerActivity$17(this, item);
    }

    @Override
    Runnable itemInfo(AudioItem item) {
        return new AudioplayerActivity$18(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new AudioplayerActivity$19(this);
    }

    /**
     * Reports how the download ended.
     */
    static void access$3300(AudioplayerActivity activity, AudioItem item, DownloadResult result) {
        activity.reportDownload(item, result, activity.errorMessage);
    }

    /**
     * Updates dialog 2 with the info fields.
     */
    static void access$5100(AudioplayerActivity activity) {
        activity.showInfo(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoComment,
                activity.infoNotes, activity.infoDescription);
    }

    /**
     * Clears the info fields.
     */
    static void access$5300(AudioplayerActivity activity) {
        activity.infoTitle = activity.infoArtist = activity.infoAlbum = "";
        activity.infoComment = activity.infoNotes = activity.infoDescription = "";
        activity.infoDialogShown = false;
    }

    /**
     * Prepares the view of dialog 2.
     */
    static void access$5500(AudioplayerActivity activity) {
        activity.prepareInfoView();
    }
}
