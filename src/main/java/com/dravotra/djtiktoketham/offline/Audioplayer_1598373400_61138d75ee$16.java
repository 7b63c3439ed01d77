package com.dravotra.djtiktoketham.offline;

final class Audioplayer_1598373400_61138d75ee$16 
	implements TrackDownloader.ProgressListener {

	final Audioplayer_1598373400_61138d75ee this$0;
	final AudioItem val$a;

	Audioplayer_1598373400_61138d75ee$16(Audioplayer_1598373400_61138d75ee this$0,
			AudioItem item) {
		this.this$0 = this$0;
		val$a = item;
	}

	/**
	 * Forwards the result together with the item captured when this callback was created.
	 */
	@Override
	public final void onDownloadResult(DownloadResult playResult) {
		Audioplayer_1598373400_61138d75ee.access$3300(this$0, val$a, playResult);
	}

	@Override
	public final void onProgress(String password, int i) {
		// Only codes -3 and -1 keep the returned password on the activity. Other codes are
		// ignored.
		if (i == -3 || i == -1) {
			this$0.password = password;
		}
	}

}
