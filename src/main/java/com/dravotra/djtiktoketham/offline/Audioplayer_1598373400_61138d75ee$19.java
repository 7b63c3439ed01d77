package com.dravotra.djtiktoketham.offline;

import android.widget.Toast;

import com.dravotra.djtiktoketham.R;

final class Audioplayer_1598373400_61138d75ee$19 
	implements Runnable {

	final Audioplayer_1598373400_61138d75ee this$0;

	Audioplayer_1598373400_61138d75ee$19(Audioplayer_1598373400_61138d75ee this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
