/*
 * Answers whether the device has a connected active network, through ConnectivityManager.
 */
package com.dravotra.djtiktoketham.offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * True when Android reports an active network that is connected.
     */
    static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // A null network means none is active, which counts as not connected.
        return network != null && network.isConnected();
    }
}
