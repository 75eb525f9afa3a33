// Stand-in for Google Maps (Google Play services can't be had here): it draws nothing.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> markers;
    private LatLng position;
    private BitmapDescriptor icon;

    public Marker(List<Marker> markers, MarkerOptions options) {
        this.markers = markers;
        position = options.position;
        icon = options.icon;
    }

    public LatLng getPosition() { return position; }

    /** The real map moves a marker this way while it is dragged. */
    public void setPosition(LatLng latLng) { position = latLng; }

    public void setIcon(BitmapDescriptor icon) { this.icon = icon; }

    public void remove() { markers.remove(this); }
}
