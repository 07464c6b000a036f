// Stand-in for Google Play services' ConnectionsClient. Each client is one phone; all clients in
// this process share one medium, where advertising, discovery, connections and payloads meet.
// Calls come from the main thread, and callbacks are posted to it, as the real ones are.
package com.google.android.gms.nearby.connection;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * A concrete class built with new here, where the Play services ConnectionsClient is an interface
 * handed out by Nearby.getConnectionsClient.
 */
public class ConnectionsClient {
    private static final List<ConnectionsClient> PHONES = new ArrayList<>();
    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final Random RANDOM = new Random();

    /** This phone's half of a connection with another phone. */
    private static class Link {
        final ConnectionsClient other;
        final ConnectionLifecycleCallback lifecycle;
        PayloadCallback payloads;
        boolean accepted;
        boolean connected;

        Link(ConnectionsClient other, ConnectionLifecycleCallback lifecycle) {
            this.other = other;
            this.lifecycle = lifecycle;
        }
    }

    private final String id;
    private final Map<String, Link> links = new HashMap<>();
    private String name;
    private String advertisedService;
    private ConnectionLifecycleCallback advertising;
    private String discoveredService;
    private EndpointDiscoveryCallback discovery;

    public ConnectionsClient() {
        synchronized (PHONES) {
            String next;
            do {
                StringBuilder b = new StringBuilder();
                for (int i = 0; i < 4; i++) b.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
                next = b.toString();
            } while (phone(next) != null);
            id = next;
            PHONES.add(this);
        }
    }

    private static ConnectionsClient phone(String endpointId) {
        for (ConnectionsClient p : PHONES) if (p.id.equals(endpointId)) return p;
        return null;
    }

    private static void post(Runnable callback) { new Handler(Looper.getMainLooper()).post(callback); }

    private static Task<Void> done(String failure) {
        return new Task<>(failure == null ? null : new Exception(failure));
    }

    private void found(ConnectionsClient p) {
        EndpointDiscoveryCallback callback = discovery;
        DiscoveredEndpointInfo info = new DiscoveredEndpointInfo(p.name);
        post(() -> callback.onEndpointFound(p.id, info));
    }

    /**
     * The options, and so the strategy, are ignored here; in Play services the strategy limits
     * which connection patterns are allowed.
     */
    public Task<Void> startAdvertising(String name, String serviceId, ConnectionLifecycleCallback callback,
                                       AdvertisingOptions options) {
        if (advertisedService != null) return done("already advertising");
        this.name = name;
        advertisedService = serviceId;
        advertising = callback;
        for (ConnectionsClient p : PHONES) if (p != this && serviceId.equals(p.discoveredService)) p.found(this);
        return done(null);
    }

    public Task<Void> startDiscovery(String serviceId, EndpointDiscoveryCallback callback, DiscoveryOptions options) {
        if (discoveredService != null) return done("already discovering");
        discoveredService = serviceId;
        discovery = callback;
        for (ConnectionsClient p : PHONES) if (p != this && serviceId.equals(p.advertisedService)) found(p);
        return done(null);
    }

    public void stopAdvertising() {
        if (advertisedService == null) return;
        for (ConnectionsClient p : PHONES) {
            if (p == this || !advertisedService.equals(p.discoveredService)) continue;
            EndpointDiscoveryCallback callback = p.discovery;
            post(() -> callback.onEndpointLost(id));
        }
        advertisedService = null;
        advertising = null;
    }

    public void stopDiscovery() {
        discoveredService = null;
        discovery = null;
    }

    /** Both sides get onConnectionInitiated, each with the other's endpoint name. */
    public Task<Void> requestConnection(String name, String endpointId, ConnectionLifecycleCallback callback) {
        ConnectionsClient other = phone(endpointId);
        if (other == null || other.advertising == null) return done("endpoint unknown");
        if (links.containsKey(endpointId)) return done("already connected");
        ConnectionLifecycleCallback theirs = other.advertising;
        links.put(endpointId, new Link(other, callback));
        other.links.put(id, new Link(this, theirs));
        String otherName = other.name;
        post(() -> callback.onConnectionInitiated(endpointId, new ConnectionInfo(otherName)));
        post(() -> theirs.onConnectionInitiated(id, new ConnectionInfo(name)));
        return done(null);
    }

    private static void resolve(Link link, String endpointId, boolean success) {
        post(() -> link.lifecycle.onConnectionResult(endpointId, new ConnectionResolution(new Status(success))));
    }

    /** The connection comes about once both sides have accepted it. */
    public Task<Void> acceptConnection(String endpointId, PayloadCallback payloads) {
        Link mine = links.get(endpointId);
        if (mine == null) return done("no connection");
        mine.payloads = payloads;
        mine.accepted = true;
        Link theirs = mine.other.links.get(id);
        if (theirs.accepted) {
            mine.connected = theirs.connected = true;
            resolve(mine, endpointId, true);
            resolve(theirs, id, true);
        }
        return done(null);
    }

    public Task<Void> rejectConnection(String endpointId) {
        Link mine = links.remove(endpointId);
        if (mine == null) return done("no connection");
        Link theirs = mine.other.links.remove(id);
        resolve(mine, endpointId, false);
        resolve(theirs, id, false);
        return done(null);
    }

    /** Fails, sending nothing, when a target is not connected. */
    public Task<Void> sendPayload(List<String> endpointIds, Payload payload) {
        for (String endpointId : endpointIds) {
            Link mine = links.get(endpointId);
            if (mine == null || !mine.connected) return done("not connected: " + endpointId);
        }
        for (String endpointId : endpointIds) {
            Link theirs = links.get(endpointId).other.links.get(id);
            post(() -> theirs.payloads.onPayloadReceived(id, payload));
        }
        return done(null);
    }

    /** A connected other side gets onDisconnected. */
    public void stopAllEndpoints() {
        // Only the connections end here, and advertising and discovery stay on, whereas the Play
        // services stopAllEndpoints also stops any active advertising and discovery.
        for (Link mine : links.values()) {
            Link theirs = mine.other.links.remove(id);
            if (theirs.connected) post(() -> theirs.lifecycle.onDisconnected(id));
        }
        links.clear();
    }
}
