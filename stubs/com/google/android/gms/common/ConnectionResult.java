/* Stand-in for Google Play services' ConnectionResult: why a client failed to connect. */
package com.google.android.gms.common;

public class ConnectionResult {
}
