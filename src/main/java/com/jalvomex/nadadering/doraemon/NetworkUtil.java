package com.jalvomex.nadadering.doraemon;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtil {
    /** The application context, handed in once by AudioCacheService. */
    static Context context;

    private NetworkUtil() {
    }

    /** Whether a network is connected. */
    public static boolean isAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
