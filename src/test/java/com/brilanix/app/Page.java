package com.brilanix.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

/**
 * The web page's side of one cordova.exec call: what comes back for it, in order.
 */
public class Page extends LinkedBlockingQueue<PluginResult> {
    public static Page call(CordovaActivity host, String service, String action, Object... args) {
        Page page = new Page();
        host.exec(service, action, new JSONArray(Arrays.asList(args)), page::add);
        return page;
    }

    /** Runs the main thread's work until the next result has come, for at most 10 s. */
    public PluginResult next() throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            PluginResult result = poll(10, TimeUnit.MILLISECONDS);
            if (result != null) return result;
        }
        throw new AssertionError("no result");
    }
}
