// Stand-in for Apache Cordova's CallbackContext: hands results to the page that made the call.
package org.apache.cordova;

import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Passes each result on, even after a final one; Cordova drops those.
 */
public class CallbackContext {
    private final Consumer<PluginResult> page;

    public CallbackContext(Consumer<PluginResult> page) { this.page = page; }

    public void sendPluginResult(PluginResult result) { page.accept(result); }

    public void success() { sendPluginResult(new PluginResult(PluginResult.Status.OK)); }
    public void success(JSONObject message) { sendPluginResult(new PluginResult(PluginResult.Status.OK, message)); }
    public void error(String message) { sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message)); }
    public void error(JSONObject message) { sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message)); }
}
