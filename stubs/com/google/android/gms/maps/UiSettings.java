/* Stand-in for Google Maps (play-services-maps): the served library renders through Google Play services, which no
 * machine here has, and never calls getMapAsync back. A map renderer is not rebuilt; this plain stand-in keeps markers
 * and camera in memory and draws no map. */
package com.google.android.gms.maps;

/** Map controls; nothing is drawn, so a setting changes nothing. */
public class UiSettings {

    UiSettings() { }

    public void setZoomControlsEnabled(boolean enabled) { }
}
