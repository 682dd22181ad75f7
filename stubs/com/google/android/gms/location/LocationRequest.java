// Stand-in for play-services-location: the accuracy that a location is asked with.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
}
