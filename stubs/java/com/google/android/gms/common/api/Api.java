/*
 * Stand-in for Google Play services' Api: a token for an API that GoogleApiClient is built with.
 */
package com.google.android.gms.common.api;

public final class Api {
}
