// Stand-in for Google Maps (Google Play services can't be had here): it draws nothing.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    public static final float HUE_RED = 0.0f;
    public static final float HUE_AZURE = 210.0f;

    public static BitmapDescriptor defaultMarker(float hue) { return new BitmapDescriptor(hue); }
}
