// Stand-in for Apache Cordova's CordovaInterface: what the host gives each plugin.
package org.apache.cordova;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.ExecutorService;

public interface CordovaInterface {
    Activity getActivity();
    Context getContext();
    /** Starts the activity and hands its result to the plugin's onActivityResult. */
    void startActivityForResult(CordovaPlugin plugin, Intent intent, int requestCode);
    ExecutorService getThreadPool();
}
