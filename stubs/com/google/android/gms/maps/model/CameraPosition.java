/* Stand-in for Google Maps (play-services-maps): the served library renders through Google Play services, which no
 * machine here has, and never calls getMapAsync back. A map renderer is not rebuilt; this plain stand-in keeps markers
 * and camera in memory and draws no map. */
package com.google.android.gms.maps.model;

/** Where the camera looks and how near. */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) { this.target = target; this.zoom = zoom; }
}
