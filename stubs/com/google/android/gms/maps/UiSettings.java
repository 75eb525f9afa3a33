// Stand-in for Google Maps (Google Play services can't be had here): it draws nothing.
package com.google.android.gms.maps;

public class UiSettings {

    /** There is no toolbar to show. */
    public void setMapToolbarEnabled(boolean enabled) {}
}
