/*
 * Answers whether a connected network is active through the system ConnectivityManager, reached
 * via a context stored once; initialize must run before isAvailable, or sContext is null.
 */
package com.allera.vsportoframework.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Static view of the device's connectivity, read through the context stored by initialize.
 */
public class Internet {

    private static Context sContext;

    private Internet() {
    }

    public static void initialize(Context context) {
        sContext = context;
    }

    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // False when no network is active or the active one is not yet connected.
        return networkInfo != null && networkInfo.isConnected();
    }
}
