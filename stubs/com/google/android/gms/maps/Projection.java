/*
 * Stand-in for the Google Maps SDK here (no drawing, no network): a snapshot of what the map view
 * shows, taken when GoogleMap.getProjection() is called.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final VisibleRegion visibleRegion;

    Projection(VisibleRegion visibleRegion) {
        this.visibleRegion = visibleRegion;
    }

    public VisibleRegion getVisibleRegion() {
        return visibleRegion;
    }
}
