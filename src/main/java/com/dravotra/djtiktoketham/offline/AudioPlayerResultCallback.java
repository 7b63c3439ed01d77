package com.dravotra.djtiktoketham.offline;

/**
 * Bound to one player and one item. The result is passed on to AudioPlayer.onDownloadResult().
 */
final class AudioPlayerResultCallback implements TrackDownloader.ProgressListener {

    final AudioPlayer this$0;

    private final AudioItem val$item;

    AudioPlayerResultCallback(AudioPlayer audioplayer, AudioItem item) {
        this$0 = audioplayer;
        val$item = item;
    }

    @Override
    public final void onDownloadResult(DownloadResult aStatus) {
        AudioPlayer.onDownloadResult(this$0, val$item, aStatus);
    }

    @Override
    public final void onProgress(String msg, int status) {
        // Only codes -3 and -1 store the message. All other codes are ignored.
        if (status == -3 || status == -1) {
            this$0.errorMessage = msg;
        }
    }
}
