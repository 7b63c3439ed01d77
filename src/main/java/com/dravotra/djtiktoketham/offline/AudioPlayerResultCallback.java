/*
 * Passes a track download's result to the owning AudioPlayer's static onDownloadResult, along with
 * the item being downloaded, and saves progress messages with status -3 or -1 as the player's
 * errorMessage.
 */
package com.dravotra.djtiktoketham.offline;

final class AudioPlayerResultCallback implements TrackDownloader.ProgressListener {

    final AudioPlayer owner;

    private final AudioItem item;

    AudioPlayerResultCallback(AudioPlayer audioplayer, AudioItem item) {
        this.owner = audioplayer;
        this.item = item;
    }

    @Override
    public final void onDownloadResult(DownloadResult result) {
        AudioPlayer.onDownloadResult(owner, item, result);
    }

    @Override
    public final void onProgress(String msg, int status) {
        // Other statuses leave errorMessage unchanged, so the last matching message stays until
        // another replaces it.
        if (status == -3 || status == -1) {
            owner.errorMessage = msg;
        }
    }
}
