// Stand-in for Google Play services' Api (sign-in service, not rebuilt): a type only.
package com.google.android.gms.common.api;

public final class Api<O> {
}
