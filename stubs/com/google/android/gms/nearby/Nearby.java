// Stand-in for Google Play services' Nearby: one ConnectionsClient for each activity, each
// activity standing for one phone.
package com.google.android.gms.nearby;

import android.app.Activity;

import com.google.android.gms.nearby.connection.ConnectionsClient;

import java.util.Map;
import java.util.WeakHashMap;

public final class Nearby {
    private static final Map<Activity, ConnectionsClient> CLIENTS = new WeakHashMap<>();

    private Nearby() {}

    public static synchronized ConnectionsClient getConnectionsClient(Activity activity) {
        return CLIENTS.computeIfAbsent(activity, a -> new ConnectionsClient());
    }
}
