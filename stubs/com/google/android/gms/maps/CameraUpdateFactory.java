/* Stand-in for Google Maps (play-services-maps): the served library renders through Google Play services, which no
 * machine here has, and never calls getMapAsync back. A map renderer is not rebuilt; this plain stand-in keeps markers
 * and camera in memory and draws no map. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** Makes camera moves. */
public class CameraUpdateFactory {
    private CameraUpdateFactory() { }

    /** Moves to {@code latLng}, keeping the zoom. */
    public static CameraUpdate newLatLng(LatLng latLng) { return new CameraUpdate(latLng, null); }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) { return new CameraUpdate(latLng, zoom); }
}
