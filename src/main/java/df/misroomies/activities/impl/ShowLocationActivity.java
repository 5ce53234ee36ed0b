/*
 * Shows one fixed location on a map and closes when its marker is tapped. onCreate hides the
 * address search view from the shared map layout and gets the map from its fragment. It reads the
 * coordinates from the intent, animates the camera to them, and places a single marker whose icon
 * is the available-offer drawable scaled to 20% of the screen width. onMarkerClick ends the
 * activity.
 */
package df.misroomies.activities.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import df.misroomies.R;
import df.misroomies.activities.GeneralActivity;

public class ShowLocationActivity extends GeneralActivity implements GoogleMap.OnMarkerClickListener {

    /********************GUI ATTRIBUTES*************************/
    private GoogleMap map;
    /********************GUI ATTRIBUTES*************************/

    /********************INPUT ATTRIBUTES*************************/
    public static final String LATITUDE = "latitude";
    public static final String ADDRESS = "address";
    /********************INPUT ATTRIBUTES*************************/

    public ShowLocationActivity() {
        super(R.layout.activity_map);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout also carries a search view; this screen only displays, so it is removed from
        // the layout with GONE.
        findViewById(R.id.addresSearchView).setVisibility(View.GONE);

        // Get the map from its fragment
        SupportMapFragment mySupportMapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        map = mySupportMapFragment.getMap();
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // Registering this class makes onMarkerClick the way out of the screen.
        map.setOnMarkerClickListener(this);

        // The extra under the LATITUDE key holds both coordinates: index 0 is latitude and index 1
        // is longitude, so the array needs at least two entries.
        double[] coordinates = getIntent().getExtras().getDoubleArray(ShowLocationActivity.LATITUDE);
        LatLng latLng = new LatLng(coordinates[0], coordinates[1]);

        // Move the camera
        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng, 16, 0, 0));
        // The camera uses zoom 16, with tilt and bearing set to 0.
        map.animateCamera(cameraUpdate);

        // Create the marker
        Marker marker = map.addMarker(new MarkerOptions().
                position(latLng));

        // Calculate 20% of the screen width in pixels
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int width = metrics.widthPixels;
        // Worked example: a 1080 px wide screen gives a 216 x 216 px icon; the drawable is scaled
        // without filtering.
        int pixels = (int)(width * 0.2);

        // Create the descriptor
        BitmapDescriptor mBitmapDescriptor = BitmapDescriptorFactory.
                fromBitmap(Bitmap.createScaledBitmap(
                        BitmapFactory.decodeResource(getResources(), R.drawable.offer_available),
                        pixels, pixels, false));

        // Set the icon
        marker.setIcon(mBitmapDescriptor);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Only one marker exists, so any marker tap closes the screen without checking which
        // marker it was.
        finish();

        // Let the map also apply its default marker behaviour
        return false;
    }
}
