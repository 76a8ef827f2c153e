/*
 * Reports whether the device has a connected active network; activities check it before each
 * request and show a no-connection toast instead of sending one.
 */
package com.nordano.smarttimesheet.servercommunication;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkAvailability {
    /**
     * True when the active network is connected.
     */
    public static boolean chkStatus(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
