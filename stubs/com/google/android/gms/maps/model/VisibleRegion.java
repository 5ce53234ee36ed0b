/*
 * Stand-in for the Google Maps SDK here (no drawing, no network): the part of the world the map
 * view shows, as a box.
 */
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
