// Stand-in for Google Maps (Google Play services can't be had here): it draws nothing.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Polygon {

    private final GoogleMap map;

    public Polygon(GoogleMap map) {
        this.map = map;
    }

    public void remove() {
        if (map.polygon == this) map.polygon = null;
    }
}
