/*
 * Forwards each connectivity broadcast to the listener given at construction, as networkAvailable
 * when the active network is connected and as networkUnavailable otherwise.
 */
package com.galrinia.fms.fleetmanagementsystem.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkStateReceiver extends BroadcastReceiver {

    public interface NetworkStateReceiverListener {
        void networkAvailable();

        void networkUnavailable();
    }

    /**
     * Must not be null, because onReceive calls it without a check.
     */
    private NetworkStateReceiverListener listener;

    public NetworkStateReceiver(NetworkStateReceiverListener listener) {
        this.listener = listener;
    }

    /**
     * onReceive() --> Tells the listener whether the network is up after a connectivity change.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // No active network (null info) and a network that is present but not yet connected both
        // count as unavailable.
        if (info != null && info.isConnected()) {
            listener.networkAvailable();
        } else {
            listener.networkUnavailable();
        }
    }
}
