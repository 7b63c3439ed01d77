package com.dravotra.djtiktoketham.offline;

/**
 * How a track's download through the offline cache ended.
 */
enum DownloadResult {
    DOWNLOADED,
    ALREADY_IN_CACHE,
    FAILED,
    CANCELLED
}
