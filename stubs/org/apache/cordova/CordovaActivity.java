// Stand-in for Apache Cordova's CordovaActivity, the host that loads the plugins. There is no web
// view: a page's call comes in through exec() and each result goes to the page's consumer.
package org.apache.cordova;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;

public class CordovaActivity extends Activity implements CordovaInterface {
    /** The page that config.xml's content names. */
    protected String launchUrl;
    public String loadedUrl;
    /** Results that reach a recreated activity for a call of the page before it, as Cordova's resume event. */
    public final List<PluginResult> resumeResults = new ArrayList<>();
    private final Map<String, CordovaPlugin> plugins = new LinkedHashMap<>();
    private final ExecutorService threadPool = Executors.newCachedThreadPool();
    private CordovaPlugin activityResultPlugin;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadConfig();
        String service = savedInstanceState == null ? null : savedInstanceState.getString("callbackService");
        if (service != null && plugins.containsKey(service)) {
            activityResultPlugin = plugins.get(service);
            activityResultPlugin.onRestoreStateForActivityResult(savedInstanceState.getBundle("plugin"),
                    new CallbackContext(resumeResults::add));
        }
    }

    /** Creates and initialises the plugin of each feature in res/xml/config.xml. */
    private void loadConfig() {
        XmlResourceParser xml = getResources().getXml(getResources().getIdentifier("config", "xml", getPackageName()));
        String feature = null;
        try {
            for (int event = xml.next(); event != XmlResourceParser.END_DOCUMENT; event = xml.next()) {
                if (event != XmlResourceParser.START_TAG) continue;
                if ("content".equals(xml.getName())) launchUrl = xml.getAttributeValue(null, "src");
                if ("feature".equals(xml.getName())) feature = xml.getAttributeValue(null, "name");
                if ("param".equals(xml.getName()) && "android-package".equals(xml.getAttributeValue(null, "name"))) {
                    // Every listed plugin is created and initialised here at startup, in config
                    // order; Cordova creates a plugin only at its first call unless its feature
                    // sets onload to true.
                    CordovaPlugin plugin = (CordovaPlugin) Class.forName(xml.getAttributeValue(null, "value"))
                            .getDeclaredConstructor().newInstance();
                    plugins.put(feature, plugin);
                    plugin.privateInitialize(this);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("config.xml", e);
        } finally {
            xml.close();
        }
    }

    /** Loads the page: a page that replaces another resets the plugins. */
    public void loadUrl(String url) {
        if (loadedUrl != null) for (CordovaPlugin plugin : plugins.values()) plugin.onReset();
        loadedUrl = url;
    }

    /** A page's cordova.exec(service, action, args): every result for this call goes to page. */
    public void exec(String service, String action, JSONArray args, Consumer<PluginResult> page) {
        CallbackContext callback = new CallbackContext(page);
        CordovaPlugin plugin = plugins.get(service);
        if (plugin == null) {
            callback.sendPluginResult(new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION, service));
            return;
        }
        try {
            if (!plugin.execute(action, args, callback)) {
                callback.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION, action));
            }
        } catch (JSONException e) {
            callback.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, e.getMessage()));
        }
    }

    @Override public Activity getActivity() { return this; }
    @Override public Context getContext() { return this; }
    @Override public ExecutorService getThreadPool() { return threadPool; }

    @Override public void startActivityForResult(CordovaPlugin plugin, Intent intent, int requestCode) {
        activityResultPlugin = plugin;
        startActivityForResult(intent, requestCode);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        CordovaPlugin plugin = activityResultPlugin;
        activityResultPlugin = null;
        if (plugin != null) plugin.onActivityResult(requestCode, resultCode, intent);
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        for (Map.Entry<String, CordovaPlugin> entry : plugins.entrySet()) {
            if (entry.getValue() != activityResultPlugin) continue;
            outState.putString("callbackService", entry.getKey());
            outState.putBundle("plugin", entry.getValue().onSaveInstanceState());
        }
    }

    @Override protected void onDestroy() {
        for (CordovaPlugin plugin : plugins.values()) plugin.onDestroy();
        threadPool.shutdown();
        super.onDestroy();
    }
}
