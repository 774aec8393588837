/* Stand-in for Google Maps (play-services-maps): the served library renders through Google Play services, which no
 * machine here has, and never calls getMapAsync back. A map renderer is not rebuilt; this plain stand-in keeps markers
 * and camera in memory and draws no map. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A map holding its markers and camera (initially at 0,0 with zoom 2); camera moves happen at once. */
public class GoogleMap {
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);

    GoogleMap() { }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void clear() { markers.clear(); }

    public void animateCamera(CameraUpdate update) {
        camera = new CameraPosition(update.target, update.zoom != null ? update.zoom : camera.zoom);
    }

    public CameraPosition getCameraPosition() { return camera; }

    public UiSettings getUiSettings() { return uiSettings; }

    /** Stand-in only, not in the real API: the markers added so far, for tests. */
    public List<Marker> getMarkers() { return Collections.unmodifiableList(markers); }
}
