package com.dravotra.djtiktoketham.offline;

final class AudioPlayerTrackInfoCallback implements TrackInfoCallback {

    final AudioPlayer this$0;

    private final AudioItem val$item;

    AudioPlayerTrackInfoCallback(AudioPlayer audioplayer, AudioItem item) {
        this$0 = audioplayer;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo taginfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        AudioPlayer.clearTrackInfo(this$0);
        this$0.trackTitle = val$item.title;
        // A null taginfo blanks the fields, so values from the previous track do not remain.
        if (taginfo != null) {
            this$0.artist = taginfo.artist;
            this$0.album = taginfo.album;
            this$0.year = taginfo.year;
        } else {
            this$0.artist = "";
            this$0.album = "";
            this$0.year = "";
        }
        this$0.description = "";
        this$0.filePath = val$item.path;
        AudioPlayer.updateTrackDisplay(this$0);
        // Set before the dialog is prepared and shown.
        this$0.trackInfoReady = true;
        AudioPlayer.prepareDialog(this$0);
        this$0.showDialog(2);
    }
}
