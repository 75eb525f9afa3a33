// Stand-in for Google Maps (Google Play services can't be had here): it draws nothing.
// It keeps the markers, the polygon, the camera and the listeners that the app gives it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnMapClickListener { void onMapClick(LatLng latLng); }

    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);
        void onMarkerDrag(Marker marker);
        void onMarkerDragEnd(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();
        void onCancel();
    }

    /** Touched by android-maps-utils' KML renderer. */
    public interface InfoWindowAdapter {}

    public final List<Marker> markers = new ArrayList<>();
    public Polygon polygon;
    public OnMapClickListener onMapClickListener;
    public OnMarkerClickListener onMarkerClickListener;
    public OnMarkerDragListener onMarkerDragListener;
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2);

    public UiSettings getUiSettings() { return uiSettings; }

    /** There is no location dot to draw. */
    public void setMyLocationEnabled(boolean enabled) {}

    public void setOnMapClickListener(OnMapClickListener listener) { onMapClickListener = listener; }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) { onMarkerClickListener = listener; }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) { onMarkerDragListener = listener; }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    /**
     * Ignores the options and keeps only the newest polygon, unlike the real map, which draws
     * every polygon added.
     */
    public Polygon addPolygon(PolygonOptions options) {
        polygon = new Polygon(this);
        return polygon;
    }

    public void clear() {
        markers.clear();
        polygon = null;
    }

    public CameraPosition getCameraPosition() { return cameraPosition; }

    /**
     * Sets the camera at once and calls onFinish before returning, ignoring durationMs; the real
     * map animates over that time and may call onCancel instead.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        cameraPosition = update.cameraPosition;
        if (callback != null) callback.onFinish();
    }
}
