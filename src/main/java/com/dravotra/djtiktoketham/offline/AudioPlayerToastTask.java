/*
 * Runnable that dismisses dialog 3 on the AudioPlayer and shows a long toast saying the track info
 * could not be obtained.
 */
package com.dravotra.djtiktoketham.offline;

import android.widget.Toast;

import com.dravotra.djtiktoketham.R;

final class AudioPlayerToastTask implements Runnable {
    final AudioPlayer owner;

    AudioPlayerToastTask(AudioPlayer audioplayer) {
        this.owner = audioplayer;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
