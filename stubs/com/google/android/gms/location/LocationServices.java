/* Stand-in for the fused location provider (play-services-location): it needs Google Play services, which no machine
 * here has. A device is not rebuilt; this plain stand-in reads Android's LocationManager. */
package com.google.android.gms.location;

import android.content.Context;

/** Entry point to location. */
public class LocationServices {
    private LocationServices() { }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
