/*
 * Bridges a web page to Nearby Connections through five actions (available, listen, start, stop,
 * send) and a stream of JSON events. Start builds this phone's endpoint name as
 * "cf1|room|nick|hex", then advertises and discovers under one service id. Discovery drops names
 * from other rooms, and only one side of each pair dials. The lifecycle callback auto-accepts
 * same-room requests and moves endpoints from pending to connected. Received byte payloads become
 * "message" events. Call listen before start, because events are silently dropped until a listener
 * exists, and send fails until start has run.
 */
package com.brilanix.nearby;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.connection.AdvertisingOptions;
import com.google.android.gms.nearby.connection.ConnectionInfo;
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback;
import com.google.android.gms.nearby.connection.ConnectionResolution;
import com.google.android.gms.nearby.connection.ConnectionsClient;
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo;
import com.google.android.gms.nearby.connection.DiscoveryOptions;
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback;
import com.google.android.gms.nearby.connection.Payload;
import com.google.android.gms.nearby.connection.PayloadCallback;
import com.google.android.gms.nearby.connection.PayloadTransferUpdate;
import com.google.android.gms.nearby.connection.Strategy;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova bridge to Google Nearby Connections (P2P_CLUSTER) for an offline mesh.
 * Every phone both advertises and discovers; endpoints in the same room
 * connect automatically without a pairing screen.
 */
public class CFNearby extends CordovaPlugin {

    private static final String SERVICE_ID = "com.brilanix.mesh";
    /**
     * Upper bound on a message's UTF-8 length (30 × 1024), checked in send before any payload is
     * built.
     */
    private static final int MAX_BYTES = 30720;

    private ConnectionsClient client;
    private CallbackContext events;

    /**
     * Full advertised name of this phone; it stays empty until start, and discovery compares it
     * with peer names.
     */
    private String me = "";
    private String tag = "";
    /**
     * Both maps are keyed by endpoint id and hold the peer's full advertised name; an id sits in
     * pending during the handshake and in connected once it succeeds.
     */
    private final Map<String, String> connected = new ConcurrentHashMap<>();
    private final Map<String, String> pending = new ConcurrentHashMap<>();

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext cb) throws JSONException {
        Context ctx = cordova.getActivity().getApplicationContext();

        switch (action) {
            case "available": {
                boolean ok = GoogleApiAvailability.getInstance()
                        .isGooglePlayServicesAvailable(ctx) == ConnectionResult.SUCCESS;
                cb.sendPluginResult(new PluginResult(PluginResult.Status.OK, ok));
                return true;
            }
            case "listen": {
                // Only the latest listen callback receives events; kept open so emit can reply
                // through it many times.
                events = cb;
                PluginResult pr = new PluginResult(PluginResult.Status.NO_RESULT);
                pr.setKeepCallback(true);
                cb.sendPluginResult(pr);
                return true;
            }
            case "start": {
                String nick = clean(args.optString(0, "user"), 24);
                tag = clean(args.optString(1, ""), 16);
                if (tag.isEmpty()) { cb.error("no room"); return true; }
                // The suffix is always six hex digits starting with 1: nextInt gives 0..0xFFFFE,
                // plus 0x100000 gives 0x100000..0x1FFFFE, e.g. 0xABC becomes "100abc".
                me = "cf1|" + tag + "|" + nick + "|" + Integer.toString(new Random().nextInt(0xFFFFF) + 0x100000, 16);

                client = Nearby.getConnectionsClient(cordova.getActivity());
                // Runs after client is assigned, so a second start always tears down the previous
                // advertising, discovery, links and maps first.
                stopInternal();

                AdvertisingOptions adv = new AdvertisingOptions.Builder()
                        .setStrategy(Strategy.P2P_CLUSTER).build();
                client.startAdvertising(me, SERVICE_ID, lifecycle, adv)
                        .addOnFailureListener(e -> emit("error", "", "", "advertise: " + e.getMessage()));

                DiscoveryOptions dis = new DiscoveryOptions.Builder()
                        .setStrategy(Strategy.P2P_CLUSTER).build();
                client.startDiscovery(SERVICE_ID, discovery, dis)
                        .addOnSuccessListener(v -> emit("state", "", me, "started"))
                        .addOnFailureListener(e -> emit("error", "", "", "discover: " + e.getMessage()));

                // The reply is sent at once; later advertise or discovery failures arrive only as
                // "error" events.
                JSONObject res = new JSONObject();
                res.put("me", me);
                cb.success(res);
                return true;
            }
            case "stop": {
                stopInternal();
                cb.success();
                return true;
            }
            case "send": {
                if (client == null) { cb.error("not started"); return true; }
                byte[] bytes = args.optString(0, "").getBytes(StandardCharsets.UTF_8);
                // Length is counted in UTF-8 bytes, not characters, so 10,241 three-byte
                // characters (30,723 bytes) are rejected.
                if (bytes.length == 0 || bytes.length > MAX_BYTES) { cb.error("size"); return true; }
                String only = args.optString(1, "");
                List<String> targets = new ArrayList<>();
                // An id that is not connected yields no targets rather than an error, and the call
                // reports 0 recipients.
                if (!only.isEmpty()) { if (connected.containsKey(only)) targets.add(only); }
                else targets.addAll(connected.keySet());
                if (targets.isEmpty()) { cb.sendPluginResult(new PluginResult(PluginResult.Status.OK, 0)); return true; }
                final int count = targets.size();
                client.sendPayload(targets, Payload.fromBytes(bytes))
                        .addOnSuccessListener(v -> cb.sendPluginResult(new PluginResult(PluginResult.Status.OK, count)))
                        .addOnFailureListener(e -> cb.error(String.valueOf(e.getMessage())));
                return true;
            }
        }
        return false;
    }

    /**
     * Strips "|" so user text cannot add fields to the endpoint name, then trims and truncates,
     * e.g. clean(" a|b ", 24) gives "a b".
     */
    private static String clean(String s, int n) {
        s = s == null ? "" : s.replace("|", " ").trim();
        return s.length() > n ? s.substring(0, n) : s;
    }

    private void stopInternal() {
        if (client == null) return;
        // Each stop is guarded separately so a throw from one still lets the others and the map
        // clearing run.
        try { client.stopAdvertising(); } catch (Throwable ignored) {}
        try { client.stopDiscovery(); } catch (Throwable ignored) {}
        try { client.stopAllEndpoints(); } catch (Throwable ignored) {}
        // client is left set, so a send after stop passes the started check but finds no targets
        // and reports 0.
        connected.clear();
        pending.clear();
    }

    /**
     * Splits "cf1|room|nick|hex" and returns the nick; a string with fewer than three parts, such
     * as a bare endpoint id, is returned whole.
     */
    private static String nickOf(String epName) {
        String[] p = epName.split("\\|");
        return p.length >= 3 ? p[2] : epName;
    }

    // Only the side whose own endpoint name sorts lower requests the connection,
    // so two phones that discover each other do not both dial.
    private final EndpointDiscoveryCallback discovery = new EndpointDiscoveryCallback() {
        @Override
        public void onEndpointFound(String endpointId, DiscoveredEndpointInfo info) {
            String name = info.getEndpointName();
            // The prefix includes the trailing "|" so room "ab" does not match names from room
            // "abc".
            if (!name.startsWith("cf1|" + tag + "|")) return; // different room
            if (connected.containsKey(endpointId) || pending.containsKey(endpointId)) return;
            emit("found", endpointId, nickOf(name), "");
            // E.g. "cf1|r|ann|1abcde" sorts before "cf1|r|bob|1abcde", so ann's phone dials and
            // bob's only accepts.
            if (me.compareTo(name) < 0) {
                pending.put(endpointId, name);
                client.requestConnection(me, endpointId, lifecycle)
                        .addOnFailureListener(e -> pending.remove(endpointId));
            }
        }
        @Override public void onEndpointLost(String endpointId) {
            emit("lost", endpointId, "", "out of range");
        }
    };

    private final ConnectionLifecycleCallback lifecycle = new ConnectionLifecycleCallback() {
        @Override
        public void onConnectionInitiated(String endpointId, ConnectionInfo info) {
            String name = info.getEndpointName();
            // Both the dialing and the receiving side land here, so the room check also covers
            // inbound requests from peers whose names were never filtered by discovery.
            if (!name.startsWith("cf1|" + tag + "|")) {
                client.rejectConnection(endpointId);
                return;
            }
            pending.put(endpointId, name);
            // Accepting without user confirmation is what makes same-room phones join
            // automatically.
            client.acceptConnection(endpointId, payloads);
        }
        @Override
        public void onConnectionResult(String endpointId, ConnectionResolution res) {
            // A failed handshake only clears pending and emits nothing, so the endpoint can be
            // retried when found again.
            String name = pending.remove(endpointId);
            if (res.getStatus().isSuccess()) {
                connected.put(endpointId, name == null ? endpointId : name);
                emit("connected", endpointId, nickOf(name == null ? endpointId : name), "");
            }
        }
        @Override
        public void onDisconnected(String endpointId) {
            String nm = connected.remove(endpointId);
            emit("lost", endpointId, nm == null ? "" : nickOf(nm), "disconnected");
        }
    };

    private final PayloadCallback payloads = new PayloadCallback() {
        @Override
        public void onPayloadReceived(String endpointId, Payload payload) {
            // Only byte payloads are handled; they are decoded as UTF-8 to match how send encodes
            // them.
            if (payload.getType() != Payload.Type.BYTES || payload.asBytes() == null) return;
            String nm = connected.get(endpointId);
            emit("message", endpointId, nm == null ? "" : nickOf(nm),
                    new String(payload.asBytes(), StandardCharsets.UTF_8));
        }
        // Byte payloads arrive whole in onPayloadReceived, so progress updates are ignored.
        @Override public void onPayloadTransferUpdate(String endpointId, PayloadTransferUpdate u) { }
    };

    /**
     * Every event is an object with type, id, name and data; the types used are state, error,
     * found, lost, connected and message.
     */
    private void emit(String type, String id, String name, String data) {
        if (events == null) return;
        try {
            JSONObject ev = new JSONObject();
            ev.put("type", type);
            ev.put("id", id);
            ev.put("name", name);
            ev.put("data", data);
            PluginResult pr = new PluginResult(PluginResult.Status.OK, ev);
            pr.setKeepCallback(true);
            events.sendPluginResult(pr);
        } catch (JSONException ignored) { }
    }

    @Override
    public void onDestroy() {
        // Releases radios and links when the host activity is destroyed.
        stopInternal();
        super.onDestroy();
    }
}
