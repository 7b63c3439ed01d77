/*
 * A player screen that hands playlist loading and the current playlist to
 * AudioplayerPlaylistManager and supplies its own nested callbacks. The download listener keeps
 * the message of codes -3 and -1 and passes the final result, with that message, to
 * reportDownload. The info callback and the show-track runnable each remove dialog 3, clear and
 * refill six info fields, push them to showInfo and show dialog 2. The error runnable removes
 * dialog 3 and shows a toast.
 */
package com.dravotra.djtiktoketham.offline;

import android.content.Intent;
import android.widget.Toast;

import com.dravotra.djtiktoketham.R;

/**
 * The player screen whose playlist AudioplayerPlaylistManager keeps.
 */
public class AudioplayerActivity extends TrackGridActivity {

    /**
     * The message of the last download that failed or was cancelled.
     */
    String errorMessage;

    /**
     * refreshInfo passes these six to showInfo in this order: title, artist, album, comment,
     * notes, description.
     */
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoComment = "";
    String infoNotes = "";
    String infoDescription = "";
    /**
     * clearInfo sets this to false, and both info paths set it to true just before showDialog(2).
     */
    boolean infoDialogShown;

    public AudioplayerActivity() {
        // The arguments are the manager class, its action prefix, the extras prefix and the array
        // of info labels.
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
    static void handleDownloadResult(AudioplayerActivity activity, AudioItem item, DownloadResult result) {
        // errorMessage is whatever TrackDownloadListener last stored, or null if no -3 or -1 code
        // has arrived. A later success still carries an earlier message, because nothing here
        // clears it.
        activity.reportDownload(item, result, activity.errorMessage);
    }

    /**
     * Updates dialog 2 with the info fields.
     */
    static void refreshInfo(AudioplayerActivity activity) {
        activity.showInfo(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoComment,
                activity.infoNotes, activity.infoDescription);
    }

    /**
     * Clears the info fields.
     */
    static void clearInfo(AudioplayerActivity activity) {
        // All six fields become empty strings, so nothing from the previous track survives a
        // partial refill.
        activity.infoTitle = activity.infoArtist = activity.infoAlbum = "";
        activity.infoComment = activity.infoNotes = activity.infoDescription = "";
        activity.infoDialogShown = false;
    }

    /**
     * Prepares the view of dialog 2.
     */
    static void prepareInfoDialog(AudioplayerActivity activity) {
        activity.prepareInfoView();
    }

    static final class TrackDownloadListener implements TrackDownloader.ProgressListener {
        final AudioplayerActivity owner;
        final AudioItem item;

        TrackDownloadListener(final AudioplayerActivity audioplayer, final AudioItem item) {
            this.owner = audioplayer;
            this.item = item;
        }

        @Override
        public final void onDownloadResult(final DownloadResult result) {
            // The item is the one this listener was built for, so the result is reported for that
            // track.
            AudioplayerActivity.handleDownloadResult(this.owner, this.item, result);
        }

        /**
         * Only codes -3 and -1 store the message; every other code is ignored.
         */
        @Override
        public final void onProgress(final String msg, final int code) {
            if (code != -3 && code != -1) {
                return;
            }
            // Each qualifying code overwrites the previous message, so only the latest is kept.
            this.owner.errorMessage = msg;
        }
    }

    static final class TrackInfoLoadedCallback implements TrackInfoCallback {
        final AudioplayerActivity owner;
        final AudioItem item;

        TrackInfoLoadedCallback(final AudioplayerActivity audioplayer, final AudioItem item) {
            this.owner = audioplayer;
            this.item = item;
        }

        /**
         * Title and description always come from the item. A null trackInfo leaves artist, album and
         * comment as empty strings, not null.
         */
        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            // Dialog 3 is removed before the info is filled. clearInfo also resets infoDialogShown
            // to false, and it is set to true again below.
            this.owner.removeDialog(3);
            AudioplayerActivity.clearInfo(this.owner);
            this.owner.infoTitle = this.item.title;
            if (trackInfo != null) {
                this.owner.infoArtist = trackInfo.artist;
                this.owner.infoAlbum = trackInfo.album;
                this.owner.infoComment = trackInfo.comment;
            } else {
                this.owner.infoArtist = "";
                this.owner.infoAlbum = "";
                this.owner.infoComment = "";
            }
            // Notes are always emptied on this path, whether or not trackInfo is null.
            this.owner.infoNotes = "";
            this.owner.infoDescription = this.item.description;
            // Here showInfo gets the filled fields before prepareInfoDialog runs, while
            // ShowTrackRunnable prepares the view before assigning the fields.
            AudioplayerActivity.refreshInfo(this.owner);
            // Set before showDialog(2) runs.
            this.owner.infoDialogShown = true;
            AudioplayerActivity.prepareInfoDialog(this.owner);
            this.owner.showDialog(2);
        }
    }

    static final class ShowTrackRunnable implements Runnable {
        final AudioplayerActivity owner;
        final AudioItem item;

        ShowTrackRunnable(final AudioplayerActivity audioplayer, final AudioItem item) {
            this.owner = audioplayer;
            this.item = item;
        }

        /**
         * Fills the info fields as onTrackInfo does for null track info, leaving all metadata blank,
         * then shows dialog 2.
         */
        @Override
        public final void run() {
            this.owner.removeDialog(3);
            AudioplayerActivity.clearInfo(this.owner);
            // The view is prepared while the fields are still empty from clearInfo. They are
            // filled only afterwards and pushed by refreshInfo.
            AudioplayerActivity.prepareInfoDialog(this.owner);
            this.owner.infoTitle = this.item.title;
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoComment = "";
            this.owner.infoNotes = "";
            this.owner.infoDescription = this.item.description;
            AudioplayerActivity.refreshInfo(this.owner);
            // This is set after refreshInfo and right before showDialog(2), as on the loaded-info
            // path.
            this.owner.infoDialogShown = true;
            this.owner.showDialog(2);
        }
    }

    static final class TrackInfoErrorRunnable implements Runnable {
        final AudioplayerActivity owner;

        TrackInfoErrorRunnable(final AudioplayerActivity audioplayer) {
            this.owner = audioplayer;
        }

        /**
         * Removes dialog 3 and shows only a toast; no info fields are set and no info dialog is
         * opened.
         */
        @Override
        public final void run() {
            this.owner.removeDialog(3);
            // The toast uses LENGTH_LONG and the owner activity as its context.
            Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
