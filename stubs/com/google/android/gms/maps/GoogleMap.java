/*
 * Stand-in for the Google Maps SDK here (no drawing, no network): the map model. It keeps the
 * camera, the markers and the listeners. animateCamera moves the camera at once and tells the
 * camera listener on the main looper, as the real map does once its animation ends. The visible
 * region comes from the camera and the map view's size with Web Mercator maths.
 */
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private final SupportMapFragment fragment;
    private final List<Marker> markers = new ArrayList<Marker>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private OnCameraChangeListener onCameraChangeListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMapClickListener onMapClickListener;
    private OnMapLongClickListener onMapLongClickListener;
    private OnMyLocationButtonClickListener onMyLocationButtonClickListener;
    private OnMyLocationChangeListener onMyLocationChangeListener;

    GoogleMap(SupportMapFragment fragment) {
        this.fragment = fragment;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only stored: the stub shows no location and never calls the my-location listeners, which
        // the real map calls.
        myLocationEnabled = enabled;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        onMapLongClickListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        onMyLocationButtonClickListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        onMyLocationChangeListener = listener;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void animateCamera(CameraUpdate update) {
        // The real map moves the camera step by step, so getCameraPosition changes during the
        // animation; here the final position applies before this returns.
        final CameraPosition position = update.applyTo(cameraPosition);
        cameraPosition = position;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (onCameraChangeListener != null) {
                    onCameraChangeListener.onCameraChange(position);
                }
            }
        });
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
    }

    /** Stand-in only: the markers on the map, oldest first. */
    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(markers);
    }

    public Projection getProjection() {
        View view = fragment.getView();
        // The real map gives its projection from the drawn map. The stub computes it, using the
        // screen size whenever the view has not been laid out with a size yet.
        DisplayMetrics metrics = (view != null ? view.getResources() : Resources.getSystem())
                .getDisplayMetrics();
        int widthPx = metrics.widthPixels;
        int heightPx = metrics.heightPixels;
        if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
            widthPx = view.getWidth();
            heightPx = view.getHeight();
        }

        // Web Mercator: the whole world is a square of 256 dp * 2^zoom.
        double world = 256 * Math.pow(2, cameraPosition.zoom);
        double halfWidth = widthPx / metrics.density / 2;
        double halfHeight = heightPx / metrics.density / 2;

        LatLng target = cameraPosition.target;
        double sinLat = Math.sin(Math.toRadians(target.latitude));
        double y = world * (0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI));
        y = Math.max(0, Math.min(world, y));
        double north = latitudeAt(Math.max(0, y - halfHeight), world);
        double south = latitudeAt(Math.min(world, y + halfHeight), world);

        // LatLng wraps 180 to -180, so the whole world ends just below it.
        double west = -180;
        double east = Math.nextDown(180.0);
        if (2 * halfWidth < world) {
            double halfSpan = halfWidth / world * 360;
            west = target.longitude - halfSpan;
            east = target.longitude + halfSpan;
        }
        LatLngBounds bounds = new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        return new Projection(new VisibleRegion(bounds));
    }

    private static double latitudeAt(double y, double world) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world))));
    }
}
