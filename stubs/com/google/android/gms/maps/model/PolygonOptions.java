// Stand-in for Google Maps (Google Play services can't be had here): it draws nothing.
package com.google.android.gms.maps.model;

public final class PolygonOptions {

    public PolygonOptions() {}

    /** Nothing is drawn, so the vertices are not kept. */
    public PolygonOptions addAll(Iterable<LatLng> latLngs) { return this; }
}
