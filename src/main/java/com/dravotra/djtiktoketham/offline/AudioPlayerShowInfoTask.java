package com.dravotra.djtiktoketham.offline;

/**
 * Shows dialog 2 with only the item's title and path. Here prepareDialog() runs before the fields
 * are set.
 */
final class AudioPlayerShowInfoTask implements Runnable {

    final AudioPlayer this$0;

    private final AudioItem val$item;

    AudioPlayerShowInfoTask(AudioPlayer audioplayer, AudioItem item) {
        this$0 = audioplayer;
        val$item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        AudioPlayer.clearTrackInfo(this$0);
        AudioPlayer.prepareDialog(this$0);
        this$0.trackTitle = val$item.title;
        this$0.artist = "";
        this$0.album = "";
        this$0.year = "";
        this$0.description = "";
        this$0.filePath = val$item.path;
        AudioPlayer.updateTrackDisplay(this$0);
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }
}
