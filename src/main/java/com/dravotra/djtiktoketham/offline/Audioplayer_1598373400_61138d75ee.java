/*
 * Fills in the hooks of TrackGridActivity for one player screen. Playlist calls go straight to the
 * static methods of Audioplayer_1598373400_61138d75ee_PlaylistManager. Each hook returns a small
 * callback that holds this activity and, where needed, the tapped AudioItem. Download callbacks
 * keep the last error or cancel message in errorMessage and pass it to reportDownload when the
 * result arrives. Track info callbacks first dismiss dialog 3, then either write six values into
 * the info fields and show dialog 2, or show a toast when the tag could not be read.
 */
package com.dravotra.djtiktoketham.offline;

import android.content.Intent;
import android.widget.Toast;

import com.dravotra.djtiktoketham.R;

/**
 * The player screen whose playlist Audioplayer_1598373400_61138d75ee_PlaylistManager keeps.
 */
public class Audioplayer_1598373400_61138d75ee extends TrackGridActivity {

    /**
     * The message of the last download that failed or was cancelled.
     */
    String errorMessage;

    /**
     * The six values of dialog 2, kept in the order refreshInfo passes them to showInfo: title,
     * artist, album, genre, comment, path.
     */
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoGenre = "";
    String infoComment = "";
    String infoPath = "";
    /**
     * Set to true once the fields are filled for dialog 2, and back to false by clearInfo.
     */
    boolean trackInfoShown;

    public Audioplayer_1598373400_61138d75ee() {
        // Passes the manager class, its action prefix, the prefix of its extras and the string
        // array with the six field labels that showInfo prints.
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

    /**
     * Reports how the download ended.
     */
    static void handleDownloadResult(Audioplayer_1598373400_61138d75ee activity, AudioItem item, DownloadResult result) {
        // errorMessage holds whatever the last -1 or -3 progress call stored, which may be null,
        // and reportDownload only shows it when the result is neither DOWNLOADED nor
        // ALREADY_IN_CACHE.
        activity.reportDownload(item, result, activity.errorMessage);
    }

    /**
     * Updates dialog 2 with the info fields.
     */
    static void refreshInfo(Audioplayer_1598373400_61138d75ee activity) {
        // showInfo keeps the values and, once the dialog view exists, writes each one as a label
        // and value pair.
        activity.showInfo(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoGenre,
                activity.infoComment, activity.infoPath);
    }

    /**
     * Clears the info fields.
     */
    static void clearInfo(Audioplayer_1598373400_61138d75ee activity) {
        activity.infoTitle = activity.infoArtist = activity.infoAlbum = "";
        activity.infoGenre = activity.infoComment = activity.infoPath = "";
        activity.trackInfoShown = false;
    }

    /**
     * Prepares the view of dialog 2.
     */
    static void prepareInfoDialog(Audioplayer_1598373400_61138d75ee activity) {
        activity.prepareInfoView();
    }

    /**
     * A new listener is made for each tap, so the item and owner are fixed per download, while
     * onProgress stores its message on the shared owner rather than per item.
     */
    static final class TrackDownloadListener implements TrackDownloader.ProgressListener {

        final Audioplayer_1598373400_61138d75ee owner;
        final AudioItem item;

        TrackDownloadListener(Audioplayer_1598373400_61138d75ee audioplayer, AudioItem item) {
            this.owner = audioplayer;
            this.item = item;
        }

        /**
         * Forwards the result together with the item captured when this callback was created.
         */
        @Override
        public final void onDownloadResult(DownloadResult result) {
            Audioplayer_1598373400_61138d75ee.handleDownloadResult(owner, item, result);
        }

        @Override
        public final void onProgress(String message, int code) {
            // Only codes -3 and -1 keep the message on the activity. Other codes are ignored.
            if (code == -3 || code == -1) {
                owner.errorMessage = message;
            }
        }

    }

    static final class TrackInfoLoadedCallback implements TrackInfoCallback {

        final Audioplayer_1598373400_61138d75ee owner;
        final AudioItem item;

        TrackInfoLoadedCallback(Audioplayer_1598373400_61138d75ee audioplayer, AudioItem item) {
            this.owner = audioplayer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dismisses the progress dialog that readTrackInfo showed while the tag was read.
            owner.removeDialog(3);
            Audioplayer_1598373400_61138d75ee.clearInfo(owner);
            owner.infoTitle = item.title;
            // A null result still opens the info dialog. Artist, album and genre are left blank, and
            // only the title and path come from the item.
            if (trackInfo != null) {
                owner.infoArtist = trackInfo.artist;
                owner.infoAlbum = trackInfo.album;
                owner.infoGenre = trackInfo.genre;
            }
            else {
                owner.infoArtist = "";
                owner.infoAlbum = "";
                owner.infoGenre = "";
            }
            owner.infoComment = "";
            owner.infoPath = item.path;
            Audioplayer_1598373400_61138d75ee.refreshInfo(owner);
            // Set before the dialog is shown.
            owner.trackInfoShown = true;
            // Makes sure the field views exist and show the kept values; onCreateDialog also calls
            // prepareInfoView when it builds dialog 2.
            Audioplayer_1598373400_61138d75ee.prepareInfoDialog(owner);
            owner.showDialog(2);
        }

    }

    static final class ShowTrackRunnable implements Runnable {

        final Audioplayer_1598373400_61138d75ee owner;
        final AudioItem item;

        ShowTrackRunnable(Audioplayer_1598373400_61138d75ee audioplayer, AudioItem item) {
            this.owner = audioplayer;
            this.item = item;
        }

        @Override
        public final void run() {
            // Used when the track has no downloaded file, so only the item's title and path are
            // known.
            owner.removeDialog(3);
            Audioplayer_1598373400_61138d75ee.clearInfo(owner);
            // Called here with the cleared values; refreshInfo below then writes the item's title
            // and path into the same views.
            Audioplayer_1598373400_61138d75ee.prepareInfoDialog(owner);
            owner.infoTitle = item.title;
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
            owner.infoComment = "";
            owner.infoPath = item.path;
            Audioplayer_1598373400_61138d75ee.refreshInfo(owner);
            owner.trackInfoShown = true;
            owner.showDialog(2);
        }

    }

    static final class TrackInfoErrorRunnable implements Runnable {

        final Audioplayer_1598373400_61138d75ee owner;

        TrackInfoErrorRunnable(Audioplayer_1598373400_61138d75ee audioplayer) {
            this.owner = audioplayer;
        }

        @Override
        public final void run() {
            // The tag read threw an IOException, so dialog 3 is dismissed and the user is told
            // instead of seeing dialog 2.
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

    }
}
