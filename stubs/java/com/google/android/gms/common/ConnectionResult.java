// Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common): the outcome of a client connection.
package com.google.android.gms.common;

public final class ConnectionResult {

    private final int mErrorCode;

    public ConnectionResult(int errorCode) {
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
