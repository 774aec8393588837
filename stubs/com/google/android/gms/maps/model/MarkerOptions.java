/* Stand-in for Google Maps (play-services-maps): the served library renders through Google Play services, which no
 * machine here has, and never calls getMapAsync back. A map renderer is not rebuilt; this plain stand-in keeps markers
 * and camera in memory and draws no map. */
package com.google.android.gms.maps.model;

/** What a marker is to be. */
public class MarkerOptions {
    private LatLng position;
    private String title;

    public MarkerOptions position(LatLng position) { this.position = position; return this; }

    public MarkerOptions title(String title) { this.title = title; return this; }

    public LatLng getPosition() { return position; }

    public String getTitle() { return title; }
}
