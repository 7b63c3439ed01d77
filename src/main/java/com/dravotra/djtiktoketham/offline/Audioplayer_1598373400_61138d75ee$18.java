package com.dravotra.djtiktoketham.offline;

final class Audioplayer_1598373400_61138d75ee$18 
	implements Runnable {

	final Audioplayer_1598373400_61138d75ee this$0;
	final AudioItem val$a;
	
	Audioplayer_1598373400_61138d75ee$18(Audioplayer_1598373400_61138d75ee this$0,
			AudioItem item) {
		this.this$0 = this$0;
		val$a = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audioplayer_1598373400_61138d75ee.access$5300(this$0);
		Audioplayer_1598373400_61138d75ee.access$5500(this$0);
		this$0.infoTitle = val$a.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoPath = val$a.path;
		Audioplayer_1598373400_61138d75ee.access$5100(this$0);
		this$0.trackInfoShown = true;
		this$0.showDialog(2);
	}

}
