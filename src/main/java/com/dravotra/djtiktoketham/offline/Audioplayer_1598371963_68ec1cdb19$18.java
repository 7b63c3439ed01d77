package com.dravotra.djtiktoketham.offline;

/**
 * Shows the track dialog without any track information.
 *
 */
final class ShowTrackRunnable implements Runnable {
private final Audioplayer_1598371963_68ec1cdb19 owner;

  /**
   * The track to show.
   */
  private final AudioItem track;
  
  /**
   * Creates a ShowTrackRunnable for the given track.
   * @param track the track to show
   */
  ShowTrackRunnable(final Audioplayer_1598371963_68ec1cdb19 owner, final AudioItem track) {
this.owner = owner;
    this.track = track;
  }
    
  /**
   * @see Runnable#run
   */
  public final void run() {
    // Same as the loaded-info path, but with no track info: only the file name and description
    // come from the track.
    this.owner.removeDialog(3);
    Audioplayer_1598371963_68ec1cdb19.clearPreviousTrack(this.owner);
    // Here the dialog is prepared before the fields are assigned and before trackDialogRequested
    // is set.
    Audioplayer_1598371963_68ec1cdb19.prepareTrackDialog(this.owner);
    
    // show view
    this.owner.trackFileName = this.track.fileName;
    this.owner.trackTitle = "";
    this.owner.trackArtist = "";
    this.owner.trackAlbum = "";
    this.owner.trackComment = "";
    this.owner.trackDescription = this.track.description;
    
    // fill views with data already
    Audioplayer_1598371963_68ec1cdb19.refreshTrackView(this.owner);
    
    // show the view
    this.owner.trackDialogRequested = true;
    this.owner.showDialog(2);
  }
  
}
