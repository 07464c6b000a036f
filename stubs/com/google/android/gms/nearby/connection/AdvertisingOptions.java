// Stand-in for Google Play services' AdvertisingOptions: the in-process medium has one strategy.
package com.google.android.gms.nearby.connection;

public class AdvertisingOptions {
    public static class Builder {
        public Builder setStrategy(Strategy strategy) { return this; }
        public AdvertisingOptions build() { return new AdvertisingOptions(); }
    }
}
