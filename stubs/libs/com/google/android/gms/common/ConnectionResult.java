/*
 * Only SUCCESS is defined; the library defines many other status codes.
 */
package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult: the status codes the app compares with.
 */
public class ConnectionResult {
    /** Play services are present and usable. */
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
