package de.gartatra.washapp.android.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import de.gartatra.washapp.android.events.IntValue;

import org.greenrobot.eventbus.EventBus;

/**
 * Receives connectivity changes; when the network is back it posts IntValue(1), so MainActivity
 * restarts the car wash updates. The broadcast replayed at registration is skipped.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The replay at registration is skipped. A broadcast without EXTRA_NO_CONNECTIVITY counts
        // as connected.
        if (!isInitialStickyBroadcast() && !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
            // 1 is the value MainActivity reads as the network being back.
            EventBus.getDefault().post(new IntValue(1));
        }
    }
}
