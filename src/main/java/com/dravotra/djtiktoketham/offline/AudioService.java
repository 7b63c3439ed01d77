package com.dravotra.djtiktoketham.offline;

/**
 * Told by the playlist managers of each playlist they load or expand; it keeps the last one.
 */
public class AudioService {

    static Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
