/*
 * Reports, before returning, whether the active network is connected. A missing
 * ConnectivityManager and no active network both report false. The callback runs on the calling
 * thread.
 */
package com.bellator.nr3akom.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bellator.nr3akom.callback.InternetAvailableCallback;

/**
 * Tells whether the device has a connected network, through the given callback.
 */
public class InternetConnectionUtils {

    public static void isInternetAvailable(Context context, InternetAvailableCallback callback) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        callback.onInternetAvailable(networkInfo != null && networkInfo.isConnected());
    }
}
