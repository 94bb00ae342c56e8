// Stand-in for Google Play services' ConnectionResult (sign-in service, not rebuilt): a type only.
package com.google.android.gms.common;

public final class ConnectionResult {
}
