package com.dravotra.djtiktoketham.offline;

import android.net.Uri;

/**
 * One track of a playlist: its title and description, the URL it is downloaded from and that
 * URL's file name.
 */
final class AudioItem {

    final String title;
    final String description;
    final String path;
    final String fileName;

    AudioItem(String title, String description, String path) {
        this.title = title;
        this.description = description;
        this.path = path;
        this.fileName = Uri.parse(path).getLastPathSegment();
    }
}
