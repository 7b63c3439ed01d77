package com.dravotra.djtiktoketham.offline;

/**
 * Listens to download progress updates and handles download events.
 *
 */
final class TrackDownloadListener implements TrackDownloader.ProgressListener {
private final Audioplayer_1598371963_68ec1cdb19 owner;
  /**
   * The track to download.
   */
  private final AudioItem track;
  
  /**
   * Create a new TrackDownloadListener that listens to the given track.
   * @param track the download track
   */
  TrackDownloadListener(final Audioplayer_1598371963_68ec1cdb19 owner, final AudioItem track) {
this.owner = owner;
    this.track = track;
  }
    
  /**
   * @see TrackDownloader.ProgressListener#onProgress
   */
  @Override
  public final void onProgress(String url, final int bytesDownloaded) {
    // Only for the values -3 and -1 is the url argument kept, as the owner's downloadMessage. All
    // other values are ignored.
    if(bytesDownloaded == -3 || bytesDownloaded == -1) {
      // remember message and error
      this.owner.downloadMessage = url;
    }
  }
    
  /**
   * @see TrackDownloader.ProgressListener#onDownloadResult
   */
  @Override
  public final void onDownloadResult(DownloadResult result) {
    // Passes the result to the owner, together with the track this listener was created for.
    Audioplayer_1598371963_68ec1cdb19.handleDownloadResult(this.owner, this.track, result);
  }
  
}
