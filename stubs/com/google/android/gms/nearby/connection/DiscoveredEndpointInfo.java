// Stand-in for Google Play services' DiscoveredEndpointInfo: the other side's endpoint name.
package com.google.android.gms.nearby.connection;

public class DiscoveredEndpointInfo {
    private final String endpointName;

    public DiscoveredEndpointInfo(String endpointName) { this.endpointName = endpointName; }

    public String getEndpointName() { return endpointName; }
}
