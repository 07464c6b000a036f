/*
 * Bridges a web-side call screen to CallService. "start" and "update" store the JSON state and
 * then either start the foreground service or only redraw its notification. "stop" tears both
 * down, and "listen" keeps one callback open. Notification buttons come back through emit, which
 * pushes "mute", "deaf" or "leave" strings to that kept callback. The static instance is set in
 * pluginInitialize and cleared in onDestroy, so emit does nothing while no plugin or listener
 * exists.
 */
package com.brilanix.call;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CFCall extends CordovaPlugin {
    /**
     * The most recently initialized plugin, which lets the static emit reach the listener from the
     * service without holding a plugin reference.
     */
    private static CFCall instance;
    private CallbackContext events;

    @Override protected void pluginInitialize() { instance = this; }

    @Override public boolean execute(String action, JSONArray args, final CallbackContext cb) throws JSONException {
        final Context ctx = cordova.getActivity().getApplicationContext();
        if ("listen".equals(action)) {
            // Only one listener is held, so a later "listen" replaces the earlier one.
            events = cb;
            PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
            // NO_RESULT with keep-callback leaves the JS callback open, so emit can deliver any
            // number of results to it later.
            result.setKeepCallback(true);
            cb.sendPluginResult(result);
            return true;
        }
        if ("start".equals(action) || "update".equals(action)) {
            JSONObject st = args.optJSONObject(0);
            CallService.setState(st == null ? new JSONObject() : st);
            try {
                // "update" only redraws when the service already runs; "start", or an update with
                // no running service, goes through a start intent so that startForeground is
                // reached.
                if (!"start".equals(action) && CallService.running) {
                    CallService.refresh(ctx);
                } else {
                    Intent intent = new Intent(ctx, CallService.class).setAction(CallService.ACTION_START);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(intent);
                    else ctx.startService(intent);
                }
                cb.success();
            } catch (Throwable e) {
                // If starting the service throws, the stored state is still shown as a plain
                // notification before the error is returned.
                CallService.refresh(ctx);
                cb.error(String.valueOf(e.getMessage()));
            }
            return true;
        }
        if ("stop".equals(action)) {
            CallService.stopAll(ctx);
            cb.success();
            return true;
        }
        return false;
    }

    static void emit(String action) {
        CFCall plugin = instance;
        if (plugin == null || plugin.events == null) return;
        PluginResult result = new PluginResult(PluginResult.Status.OK, action);
        result.setKeepCallback(true);
        plugin.events.sendPluginResult(result);
    }

    @Override public void onDestroy() {
        try { CallService.stopAll(cordova.getActivity().getApplicationContext()); } catch (Throwable ignored) {}
        if (instance == this) instance = null;
        super.onDestroy();
    }
}
