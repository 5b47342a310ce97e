// Stand-in for the Google Analytics (play-services-analytics) SDK, which is not served: only the members the app calls.
// (The served artifact that has this class clashes with the Play services versions the app uses.)
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Records the install referrer of the last INSTALL_REFERRER broadcast it was handed. */
public class CampaignTrackingReceiver extends BroadcastReceiver {
    /** The "referrer" extra of the last broadcast, or null when it had none. */
    static volatile String lastReferrer;

    public CampaignTrackingReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        lastReferrer = intent == null ? null : intent.getStringExtra("referrer");
    }
}
