// Stand-in for Google Maps (Google Play services can't be had here): it draws nothing.
// Only built by android-maps-utils' KML styles.
package com.google.android.gms.maps.model;

public final class PolylineOptions {

    public PolylineOptions() {}
}
