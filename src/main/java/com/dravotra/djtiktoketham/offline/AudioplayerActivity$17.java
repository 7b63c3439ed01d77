package com.dravotra.djtiktoketham.offline;

final class AudioplayerActivity$17 implements TrackInfoCallback {
    final AudioplayerActivity owner;
    final AudioItem item;

    AudioplayerActivity$17(final AudioplayerActivity audioplayer, final AudioItem item) {
        this.owner = audioplayer;
        this.item = item;
    }

    /**
     * Title and description always come from the item. A null trackInfo leaves artist, album and
     * comment as empty strings, not null.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        AudioplayerActivity.access$5300(this.owner);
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
        this.owner.infoNotes = "";
        this.owner.infoDescription = this.item.description;
        AudioplayerActivity.access$5100(this.owner);
        // Set before showDialog(2) runs.
        this.owner.infoDialogShown = true;
        AudioplayerActivity.access$5500(this.owner);
        this.owner.showDialog(2);
    }
}
