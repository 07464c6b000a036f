// Stand-in for Google Play services' DiscoveryOptions: the in-process medium has one strategy.
package com.google.android.gms.nearby.connection;

public class DiscoveryOptions {
    public static class Builder {
        public Builder setStrategy(Strategy strategy) { return this; }
        public DiscoveryOptions build() { return new DiscoveryOptions(); }
    }
}
