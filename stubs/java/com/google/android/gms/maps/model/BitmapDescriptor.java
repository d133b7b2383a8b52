/*
 * Stand-in for Google Maps' BitmapDescriptor, which MapItem keeps as a marker icon.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
}
