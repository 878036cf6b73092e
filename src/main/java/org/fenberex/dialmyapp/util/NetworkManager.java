package org.fenberex.dialmyapp.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.fenberex.dialmyapp.api.DMAController;

/**
 * Network state and the interception switch for the call-handling screens.
 */
public class NetworkManager {
    private final Context context;

    public NetworkManager(Context context) {
        this.context = context;
    }

    /**
     * The stored "call interception enabled" switch.
     */
    public boolean ifCallInterceptionIsEnabled() {
        return DMAController.getStoredInterceptingState(context);
    }

    /**
     * True when there is an active network connection.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no default network, for example in airplane mode. isConnected is
        // false while a connection is still being set up.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
