package com.dravotra.djtiktoketham.offline;

import android.widget.Toast;

import com.dravotra.djtiktoketham.R;

final class AudioPlayerToastTask implements Runnable {
    final AudioPlayer this$0;

    AudioPlayerToastTask(AudioPlayer audioplayer) {
        this$0 = audioplayer;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
