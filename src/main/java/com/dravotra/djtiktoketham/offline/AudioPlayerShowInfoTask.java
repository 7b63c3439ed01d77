/*
 * Shows the track-info dialog (id 2) using only the item's title and path: it removes dialog 3,
 * resets and prepares the player, blanks the other fields, and then refreshes the display.
 */
package com.dravotra.djtiktoketham.offline;

final class AudioPlayerShowInfoTask implements Runnable {

    final AudioPlayer owner;

    private final AudioItem item;

    AudioPlayerShowInfoTask(AudioPlayer audioplayer, AudioItem item) {
        this.owner = audioplayer;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        AudioPlayer.clearTrackInfo(owner);
        AudioPlayer.prepareDialog(owner);
        owner.trackTitle = item.title;
        owner.artist = "";
        owner.album = "";
        owner.year = "";
        owner.description = "";
        owner.filePath = item.path;
        AudioPlayer.updateTrackDisplay(owner);
        // The flag is set only after every field and the display have been updated.
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }
}
