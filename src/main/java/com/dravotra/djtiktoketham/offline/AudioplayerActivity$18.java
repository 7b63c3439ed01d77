package com.dravotra.djtiktoketham.offline;

final class AudioplayerActivity$18 implements Runnable {
    final AudioplayerActivity owner;
    final AudioItem item;

    AudioplayerActivity$18(final AudioplayerActivity audioplayer, final AudioItem item) {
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
        AudioplayerActivity.access$5300(this.owner);
        AudioplayerActivity.access$5500(this.owner);
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoComment = "";
        this.owner.infoNotes = "";
        this.owner.infoDescription = this.item.description;
        AudioplayerActivity.access$5100(this.owner);
        this.owner.infoDialogShown = true;
        this.owner.showDialog(2);
    }
}
