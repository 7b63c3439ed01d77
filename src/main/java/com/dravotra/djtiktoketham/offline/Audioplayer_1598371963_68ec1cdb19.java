package com.dravotra.djtiktoketham.offline;

import android.content.Intent;
import android.widget.Toast;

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

    /**
     * Listens to download progress updates and handles download events.
     *
     */
    static final class TrackDownloadListener implements TrackDownloader.ProgressListener {
        private final Audioplayer_1598371963_68ec1cdb19 owner;
        /**
         * The track to download.
         */
        private final AudioItem track;

        /**
         * Create a new TrackDownloadListener that listens to the given track.
         * @param track the download track
         */
        TrackDownloadListener(final Audioplayer_1598371963_68ec1cdb19 owner, final AudioItem track) {
            this.owner = owner;
            this.track = track;
        }

        /**
         * @see TrackDownloader.ProgressListener#onProgress
         */
        @Override
        public final void onProgress(String message, final int code) {
            // Only for the codes -3 and -1 is the message kept, as the owner's downloadMessage.
            // All other codes are ignored.
            if(code == -3 || code == -1) {
                // remember message and error
                this.owner.downloadMessage = message;
            }
        }

        /**
         * @see TrackDownloader.ProgressListener#onDownloadResult
         */
        @Override
        public final void onDownloadResult(DownloadResult result) {
            // Passes the result to the owner, together with the track this listener was created
            // for.
            Audioplayer_1598371963_68ec1cdb19.handleDownloadResult(this.owner, this.track, result);
        }

    }

    /**
     * Shows the track dialog with the loaded track information.
     *
     */
    static final class TrackInfoLoadedCallback implements TrackInfoCallback {
        private final Audioplayer_1598371963_68ec1cdb19 owner;

        /**
         * The track to show.
         */
        private final AudioItem track;

        TrackInfoLoadedCallback(final Audioplayer_1598371963_68ec1cdb19 owner, final AudioItem track) {
            this.owner = owner;
            this.track = track;
        }

        /**
         * @see TrackInfoCallback#onTrackInfo
         */
        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            this.owner.removeDialog(3);

            // clear the previous track first
            Audioplayer_1598371963_68ec1cdb19.clearPreviousTrack(this.owner);

            // read title, artist and album from the track information
            this.owner.trackFileName = this.track.fileName;
            // Without track info, title, artist and album are emptied, so the dialog never shows
            // the previous track's values.
            if(trackInfo != null) {
                this.owner.trackTitle = trackInfo.title;
                this.owner.trackArtist = trackInfo.artist;
                this.owner.trackAlbum = trackInfo.album;
            }
            else {
                this.owner.trackTitle = "";
                this.owner.trackArtist = "";
                this.owner.trackAlbum = "";
            }

            // The comment is always emptied, whether or not track info was loaded.
            this.owner.trackComment = "";

            this.owner.trackDescription = this.track.description;

            // fill views with data already
            Audioplayer_1598371963_68ec1cdb19.refreshTrackView(this.owner);

            // show the view
            this.owner.trackDialogRequested = true;
            // Here the dialog is prepared after the fields are filled and trackDialogRequested is
            // set, unlike ShowTrackRunnable.
            Audioplayer_1598371963_68ec1cdb19.prepareTrackDialog(this.owner);
            this.owner.showDialog(2);
        }

    }

    /**
     * Shows the track dialog without any track information.
     *
     */
    static final class ShowTrackRunnable implements Runnable {
        private final Audioplayer_1598371963_68ec1cdb19 owner;

        /**
         * The track to show.
         */
        private final AudioItem track;

        /**
         * Creates a ShowTrackRunnable for the given track.
         * @param track the track to show
         */
        ShowTrackRunnable(final Audioplayer_1598371963_68ec1cdb19 owner, final AudioItem track) {
            this.owner = owner;
            this.track = track;
        }

        /**
         * @see Runnable#run
         */
        public final void run() {
            // Same as the loaded-info path, but with no track info: only the file name and
            // description come from the track.
            this.owner.removeDialog(3);
            Audioplayer_1598371963_68ec1cdb19.clearPreviousTrack(this.owner);
            // Here the dialog is prepared before the fields are assigned and before
            // trackDialogRequested is set.
            Audioplayer_1598371963_68ec1cdb19.prepareTrackDialog(this.owner);

            // show view
            this.owner.trackFileName = this.track.fileName;
            this.owner.trackTitle = "";
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackComment = "";
            this.owner.trackDescription = this.track.description;

            // fill views with data already
            Audioplayer_1598371963_68ec1cdb19.refreshTrackView(this.owner);

            // show the view
            this.owner.trackDialogRequested = true;
            this.owner.showDialog(2);
        }

    }

    /**
     * Shows an error message when the track information could not be retrieved.
     *
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        private final Audioplayer_1598371963_68ec1cdb19 owner;

        TrackInfoErrorRunnable(final Audioplayer_1598371963_68ec1cdb19 owner) {
            this.owner = owner;
        }

        /**
         * @see Runnable#run
         */
        public final void run() {
            // Removes dialog 3 and shows no track dialog. Toast needs a thread with a Looper, so this
            // is meant to run on the UI thread.
            this.owner.removeDialog(3);
            Toast.makeText(this.owner, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }

    }
}
