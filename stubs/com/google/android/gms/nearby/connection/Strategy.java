// Stand-in for Google Play services' Strategy: the in-process medium treats all alike.
package com.google.android.gms.nearby.connection;

public class Strategy {
    public static final Strategy P2P_CLUSTER = new Strategy();
}
