// Stand-in for Google Play services' AdvertisingOptions.
package com.google.android.gms.nearby.connection;

public class AdvertisingOptions {
    private final Strategy strategy;

    private AdvertisingOptions(Strategy strategy) { this.strategy = strategy; }

    public static class Builder {
        private Strategy strategy = Strategy.P2P_CLUSTER;

        public Builder setStrategy(Strategy strategy) { this.strategy = strategy; return this; }
        public AdvertisingOptions build() { return new AdvertisingOptions(strategy); }
    }
}
