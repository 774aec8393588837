/* Stand-in for Google Maps (play-services-maps): the served library renders through Google Play services, which no
 * machine here has, and never calls getMapAsync back. A map renderer is not rebuilt; this plain stand-in keeps markers
 * and camera in memory and draws no map. */
package com.google.android.gms.maps.model;

/** A marker placed on a map. */
public class Marker {
    private final LatLng position;
    private final String title;

    public Marker(MarkerOptions options) { position = options.getPosition(); title = options.getTitle(); }

    public LatLng getPosition() { return position; }

    public String getTitle() { return title; }
}
