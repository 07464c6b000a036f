// Stand-in for Google Play services' ConnectionInfo: the other side's endpoint name.
package com.google.android.gms.nearby.connection;

public class ConnectionInfo {
    private final String endpointName;

    public ConnectionInfo(String endpointName) { this.endpointName = endpointName; }

    public String getEndpointName() { return endpointName; }
}
