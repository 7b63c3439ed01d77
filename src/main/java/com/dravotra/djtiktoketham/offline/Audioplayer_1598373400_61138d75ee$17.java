package com.dravotra.djtiktoketham.offline;

final class Audioplayer_1598373400_61138d75ee$17 
	implements TrackInfoCallback {

	final Audioplayer_1598373400_61138d75ee this$0;
	final AudioItem val$a;

	Audioplayer_1598373400_61138d75ee$17(Audioplayer_1598373400_61138d75ee this$0,
			AudioItem item) {
		this.this$0 = this$0;
		val$a = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		Audioplayer_1598373400_61138d75ee.access$5300(this$0);
		this$0.infoTitle = val$a.title;
		// A null result still opens the info dialog. Artist, album and genre are left blank, and
		// only the title and path come from the item.
		if (trackInfo != null) {
			this$0.infoArtist = trackInfo.artist;
			this$0.infoAlbum = trackInfo.album;
			this$0.infoGenre = trackInfo.genre;
		}
		else {
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "";
		}
		this$0.infoComment = "";
		this$0.infoPath = val$a.path;
		Audioplayer_1598373400_61138d75ee.access$5100(this$0);
		// Set before the dialog is shown.
		this$0.trackInfoShown = true;
		Audioplayer_1598373400_61138d75ee.access$5500(this$0);
		this$0.showDialog(2);
	}

}
