/*
 * Stand-in for the Google Maps SDK here (no drawing, no network): a marker on the map model. Its
 * info window is a flag; showing one hides the others of the same map, as on the real map.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> siblings;
    private final LatLng position;
    private final String title;
    private BitmapDescriptor icon;
    private boolean infoWindowShown;

    /** The map makes markers; siblings is its marker list. */
    public Marker(MarkerOptions options, List<Marker> siblings) {
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.siblings = siblings;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    /** Stand-in only: the icon last set, or null for the default one. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void showInfoWindow() {
        for (Marker marker : siblings) {
            marker.infoWindowShown = false;
        }
        infoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
