/*
 * Screen base that pairs a map fragment with an address search view: onCreate takes the map from
 * the fragment with id map and registers this activity as the search listener. Submitting a query
 * starts a FindAddress background task, which geocodes the text off the main thread and, back on
 * it, either shows a toast or animates the camera to the first match. Subclasses share the map and
 * search view through the protected fields, and their layout must contain both views with the ids
 * used here.
 */
package df.misroomies.activities;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.widget.SearchView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import df.misroomies.R;
import df.misroomies.classes.Configurations;
import df.misroomies.services.AlertDialogService;

import java.io.IOException;
import java.util.List;

/**
 * A screen with a map and a search view that moves the map to the address typed in it.
 */
public class MapFinderActivity extends GeneralActivity implements SearchView.OnQueryTextListener {
    /**
     * Set in onCreate; subclasses can use it only after calling super.onCreate.
     */
    protected GoogleMap map;
    protected SearchView addressSearchView;

    public MapFinderActivity(int layoutId) {
        super(layoutId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout passed to the constructor must hold a SupportMapFragment with id map,
        // otherwise the cast or the getMap call fails.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        map = mapFragment.getMap();
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        addressSearchView = (SearchView) findViewById(R.id.addresSearchView);
        addressSearchView.setOnQueryTextListener(this);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        addressSearchView.clearFocus();
        new FindAddress(this, query).execute();
        // Returning true tells SearchView the submit was handled here.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // false leaves each keystroke to SearchView's default handling; nothing is looked up until
        // the query is submitted.
        return false;
    }

    public void showAlertInternetRequired() {
        AlertDialogService.showMessageAlertDialog(this, getString(R.string.error), getString(R.string.internet_required));
    }

    /**
     * Geocodes the address and moves the camera to the first place found.
     */
    private class FindAddress extends df.misroomies.classes.Thread {
        /**
         * The text as typed; the Geocoder receives it unchanged.
         */
        private final String address;
        /**
         * Written by doInBackground and read by onPostExecute: null means the lookup threw an
         * IOException, an empty list means no place matched.
         */
        private List<Address> addresses;

        public FindAddress(Context context, String address) {
            super(context);
            this.address = address;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                // maxResults is 1 because the camera moves to a single place.
                addresses = new Geocoder(context).getFromLocationName(address, 1);
            } catch (IOException e) {
                addresses = null;
            }
            // The result code is not read; the outcome travels through the addresses field.
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // A failed lookup and a lookup with no match give the same toast.
            if (addresses == null || addresses.isEmpty()) {
                Toast.makeText(context, R.string.no_location_found, Toast.LENGTH_SHORT).show();
            } else {
                LatLng latLng = new LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
                // Tilt and bearing 0 give a flat, north-up view at the app's zoom level for a
                // single point.
                map.animateCamera(CameraUpdateFactory.newCameraPosition(
                        new CameraPosition(latLng, Configurations.ZOOM_SPECIFIC_POINT, 0, 0)));
            }
            // The base class's onPostExecute runs last, after the toast or camera move.
            super.onPostExecute(result);
        }
    }
}
