/*
 * Receives looked-up metadata for an item and shows it in the AudioPlayer's info dialog (id 2). It
 * removes dialog 3 and resets the fields, then takes the title and path from the item and the
 * artist, album and year from the TrackInfo. It refreshes the display and sets trackInfoReady.
 */
package com.dravotra.djtiktoketham.offline;

final class AudioPlayerTrackInfoCallback implements TrackInfoCallback {

    final AudioPlayer owner;

    private final AudioItem item;

    AudioPlayerTrackInfoCallback(AudioPlayer audioplayer, AudioItem item) {
        this.owner = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        AudioPlayer.clearTrackInfo(owner);
        owner.trackTitle = item.title;
        // A null trackInfo blanks the fields, so values from the previous track do not remain.
        if (trackInfo != null) {
            owner.artist = trackInfo.artist;
            owner.album = trackInfo.album;
            owner.year = trackInfo.year;
        } else {
            owner.artist = "";
            owner.album = "";
            owner.year = "";
        }
        // The description is always blank here, since TrackInfo supplies no value for it.
        owner.description = "";
        owner.filePath = item.path;
        AudioPlayer.updateTrackDisplay(owner);
        owner.trackInfoReady = true;
        // Unlike the show-info task, prepareDialog runs after the fields are filled.
        AudioPlayer.prepareDialog(owner);
        owner.showDialog(2);
    }
}
