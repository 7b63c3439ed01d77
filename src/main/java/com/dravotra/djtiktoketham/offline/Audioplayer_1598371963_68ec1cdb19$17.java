package com.dravotra.djtiktoketham.offline;

/**
 * Shows the track dialog with the loaded track information.
 * 
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
private final Audioplayer_1598371963_68ec1cdb19 owner;

  /**
   * The track to show.
   */
  private final AudioItem track;

  TrackInfoLoadedCallback(final Audioplayer_1598371963_68ec1cdb19 owner, final AudioItem track) {
this.owner = owner;
    this.track = track;
  }

  /**
   * @see TrackInfoCallback#onTrackInfo
   */
  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    this.owner.removeDialog(3);
    
    // clear the previous track first
    Audioplayer_1598371963_68ec1cdb19.clearPreviousTrack(this.owner);
    
    // read title, artist and album from the track information
    this.owner.trackFileName = this.track.fileName;
    // Without track info, title, artist and album are emptied, so the dialog never shows the
    // previous track's values.
    if(trackInfo != null) {
      this.owner.trackTitle = trackInfo.title;
      this.owner.trackArtist = trackInfo.artist;
      this.owner.trackAlbum = trackInfo.album;
    }
    else {
      this.owner.trackTitle = "";
      this.owner.trackArtist = "";
      this.owner.trackAlbum = "";
    }
    
    // The comment is always emptied, whether or not track info was loaded.
    this.owner.trackComment = "";
    
    this.owner.trackDescription = this.track.description;
    
    // fill views with data already
    Audioplayer_1598371963_68ec1cdb19.refreshTrackView(this.owner);
    
    // show the view
    this.owner.trackDialogRequested = true;
    // Here the dialog is prepared after the fields are filled and trackDialogRequested is set,
    // unlike ShowTrackRunnable.
    Audioplayer_1598371963_68ec1cdb19.prepareTrackDialog(this.owner);
    this.owner.showDialog(2);
  }
  
}
