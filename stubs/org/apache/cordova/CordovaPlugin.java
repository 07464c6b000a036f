// Stand-in for Apache Cordova's CordovaPlugin: the base class of the app's plugins.
package org.apache.cordova;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;

public class CordovaPlugin {
    public CordovaInterface cordova;

    final void privateInitialize(CordovaInterface cordova) {
        this.cordova = cordova;
        pluginInitialize();
    }

    protected void pluginInitialize() {}

    /** Returns false for an action the plugin does not know. */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {}

    public Bundle onSaveInstanceState() { return null; }

    public void onRestoreStateForActivityResult(Bundle state, CallbackContext callbackContext) {}

    /** The page was loaded again. */
    public void onReset() {}

    public void onDestroy() {}
}
