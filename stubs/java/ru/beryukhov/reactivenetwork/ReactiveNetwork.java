// Stand-in for the ReactiveNetwork (beryukhov) SDK, which is not served: only the members the app calls.
package ru.beryukhov.reactivenetwork;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

/**
 * Connectivity as Kotlin flows, fed by the ConnectivityManager's default-network callback. One
 * callback is registered per process (on the application context) the first time
 * {@link #observeNetworkConnectivity} is called, and both flows share its state. Each flow emits
 * the current state at once and then every change.
 * <p>
 * Internet reachability is not probed over the network: it follows whether a network is
 * available. Until observeNetworkConnectivity has been called once it reads true (assumed
 * connected).
 */
public class ReactiveNetwork {
    private static final MutableStateFlow<Connectivity> NETWORK =
            StateFlowKt.MutableStateFlow(new Connectivity(false));
    private static final MutableStateFlow<Boolean> INTERNET = StateFlowKt.MutableStateFlow(Boolean.TRUE);
    private static boolean registered;

    public ReactiveNetwork() {
    }

    public Flow<Connectivity> observeNetworkConnectivity(Context context) {
        register(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        return NETWORK;
    }

    public Flow<Boolean> observeInternetConnectivity() {
        return INTERNET;
    }

    private static synchronized void register(Context context) {
        if (registered) {
            return;
        }
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            publish(false);
            return;
        }
        NetworkInfo active = manager.getActiveNetworkInfo();
        publish(active != null && active.isConnected());
        manager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                publish(true);
            }

            @Override
            public void onLost(Network network) {
                publish(false);
            }
        });
        registered = true;
    }

    private static void publish(boolean available) {
        NETWORK.setValue(new Connectivity(available));
        INTERNET.setValue(available);
    }
}
