// Stand-in for Google Maps (Google Play services can't be had here): it draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    final CameraPosition cameraPosition;

    CameraUpdate(CameraPosition cameraPosition) { this.cameraPosition = cameraPosition; }
}
