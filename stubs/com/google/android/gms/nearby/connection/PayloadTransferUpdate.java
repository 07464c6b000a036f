// Stand-in for Google Play services' PayloadTransferUpdate: the in-process medium sends none.
package com.google.android.gms.nearby.connection;

public class PayloadTransferUpdate {
}
