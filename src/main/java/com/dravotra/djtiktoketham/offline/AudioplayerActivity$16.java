package com.dravotra.djtiktoketham.offline;

final class AudioplayerActivity$16 implements TrackDownloader.ProgressListener {
    final AudioplayerActivity owner;
    final AudioItem item;

    AudioplayerActivity$16(final AudioplayerActivity audioplayer, final AudioItem item) {
        this.owner = audioplayer;
        this.item = item;
    }

    @Override
    public final void onDownloadResult(final DownloadResult result) {
        AudioplayerActivity.access$3300(this.owner, this.item, result);
    }

    /**
     * Only codes -3 and -1 store the message; every other code is ignored.
     */
    @Override
    public final void onProgress(final String msg, final int code) {
        if (code != -3 && code != -1) {
            return;
        }
        this.owner.errorMessage = msg;
    }
}
