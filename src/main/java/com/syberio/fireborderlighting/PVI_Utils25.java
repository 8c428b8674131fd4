/*
 * Reports whether an active network exists and is connected; getActiveNetworkInfo returns null
 * when there is no default network, which counts as offline.
 */
package com.syberio.fireborderlighting;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class PVI_Utils25 {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
