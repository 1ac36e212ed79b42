package com.assaabloy.mobilekeys.api.ble;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkTriggerHelper {

    private NetworkTriggerHelper() {
    }

    /**
     * @return whether the phone has a network connection, for openings over the network
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        // A missing service or no active network counts as offline; being connected does not prove
        // a server can be reached.
        return network != null && network.isConnected();
    }
}
