package com.dravotra.djtiktoketham.offline;

import android.widget.Toast;

import com.dravotra.djtiktoketham.R;

/**
 * Shows an error message when the track information could not be retrieved.
 *
 */
final class TrackInfoErrorRunnable implements Runnable {
private final Audioplayer_1598371963_68ec1cdb19 owner;

  TrackInfoErrorRunnable(final Audioplayer_1598371963_68ec1cdb19 owner) {
this.owner = owner;
  }
  
  /**
   * @see Runnable#run
   */
  public final void run() {
    // Removes dialog 3 and shows no track dialog. Toast needs a thread with a Looper, so this is
    // meant to run on the UI thread.
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info,
      Toast.LENGTH_LONG).show();
  }
  
}
