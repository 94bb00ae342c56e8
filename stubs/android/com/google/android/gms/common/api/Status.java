// Stand-in for Google Play services' Status (sign-in service, not rebuilt): a type only.
package com.google.android.gms.common.api;

public final class Status {
}
