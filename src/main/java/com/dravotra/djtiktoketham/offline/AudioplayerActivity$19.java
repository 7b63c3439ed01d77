package com.dravotra.djtiktoketham.offline;

import android.widget.Toast;

import com.dravotra.djtiktoketham.R;

final class AudioplayerActivity$19 implements Runnable {
    final AudioplayerActivity owner;

    AudioplayerActivity$19(final AudioplayerActivity audioplayer) {
        this.owner = audioplayer;
    }

    /**
     * Removes dialog 3 and shows only a toast; no info fields are set and no info dialog is
     * opened.
     */
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
