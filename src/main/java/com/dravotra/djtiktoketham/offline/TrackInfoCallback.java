package com.dravotra.djtiktoketham.offline;

/**
 * Given a track's tag once it is read, on the UI thread; null when the file has no tag.
 */
interface TrackInfoCallback {

    void onTrackInfo(TrackInfo trackInfo);
}
