// Stand-in for Apache Cordova's PluginResult: one answer to a page's call.
package org.apache.cordova;

public class PluginResult {
    /**
     * Cordova's Status has further exception values, not present here.
     */
    public enum Status { NO_RESULT, OK, CLASS_NOT_FOUND_EXCEPTION, INVALID_ACTION, JSON_EXCEPTION, ERROR }

    private final Status status;
    private final Object message;
    private boolean keepCallback;

    /**
     * No message gives null here; Cordova fills in the status's own text.
     */
    public PluginResult(Status status) { this(status, (Object) null); }
    public PluginResult(Status status, String message) { this(status, (Object) message); }
    public PluginResult(Status status, boolean message) { this(status, (Object) message); }
    public PluginResult(Status status, int message) { this(status, (Object) message); }
    public PluginResult(Status status, org.json.JSONObject message) { this(status, (Object) message); }

    private PluginResult(Status status, Object message) {
        this.status = status;
        this.message = message;
    }

    public Status getStatus() { return status; }
    /** The message as the page reads it: JSON text, or the plain string. */
    public String getMessage() { return message == null ? null : message.toString(); }
    public boolean getKeepCallback() { return keepCallback; }
    public void setKeepCallback(boolean keepCallback) { this.keepCallback = keepCallback; }

    @Override public String toString() {
        return status + (message == null ? "" : " " + message) + (keepCallback ? " (kept)" : "");
    }
}
