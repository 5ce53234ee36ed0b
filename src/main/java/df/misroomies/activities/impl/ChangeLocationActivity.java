/*
 * Lets the user pick a point on a map and sends it back to the calling activity. onCreate reads a
 * starting coordinate pair from the intent, and each long press replaces the chosen point. Home or
 * back returns the point as a "location" double array with RESULT_OK, but only once a point
 * exists.
 */
package df.misroomies.activities.impl;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.widget.SearchView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import df.misroomies.R;
import df.misroomies.activities.MapFinderActivity;
import df.misroomies.classes.Configurations;

public class ChangeLocationActivity extends MapFinderActivity implements
		GoogleMap.OnMapLongClickListener, SearchView.OnQueryTextListener {

	/**
	 * Key of the incoming extra: a two-element array with latitude at index 0 and longitude at
	 * index 1.
	 */
	public static final String LATITUDE = "latitude";

	private Marker marker;
	/**
	 * Stays null until the intent or a long press supplies a point, which useSelectedOption
	 * checks.
	 */
	private LatLng latLng;

	public ChangeLocationActivity() {
		super(R.layout.activity_map);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		map.setOnMapLongClickListener(this);
		double coor[] = getIntent().getExtras().getDoubleArray(LATITUDE);
		// A zero in either coordinate counts as no starting point, so {19.4, 0.0} shows the
		// country-level view instead.
		if(coor[0] != 0 && coor[1] != 0) {
			latLng = new LatLng(coor[0], coor[1]);	
			updateMap();
		} else {			
			CameraUpdate cameraUpdate = CameraUpdateFactory
					.newCameraPosition(new CameraPosition(new LatLng(Configurations.MEXICO_LAT,
							Configurations.MEXICO_LNG), Configurations.COUNTRY_ZOOM, 0, 0));
			map.animateCamera(cameraUpdate);
		}
		Toast.makeText(this, getString(R.string.select_a_point), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onMapLongClick(LatLng point) {
		latLng = point;
		updateMap();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			useSelectedOption();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed() {
		useSelectedOption();
		// When a point is set, useSelectedOption has already called finish; otherwise the press
		// closes the screen without setting a result.
		super.onBackPressed();
	}

	private void updateMap() {
		// Clearing first leaves only the newest marker on the map.
		map.clear();

		CameraUpdate cameraUpdate = CameraUpdateFactory
				.newCameraPosition(new CameraPosition(latLng, Configurations.ZOOM_SPECIFIC_POINT_SELECTION, 0, 0));
		map.animateCamera(cameraUpdate);

		marker = map.addMarker(new MarkerOptions().position(latLng));

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int width = displaymetrics.widthPixels;
		// The marker icon is a square a fifth of the screen width, so a 1080 px wide screen gives
		// 216 x 216.
		int finalWidth = (int) (width * 0.2);
		BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(Bitmap
				.createScaledBitmap(BitmapFactory.decodeResource(
						this.getResources(), R.drawable.offer_available),
						finalWidth, finalWidth, false));
		marker.setIcon(icon);
	}

	private void useSelectedOption() {
		// With no point chosen, nothing happens: home does nothing and back just closes.
		if(latLng != null) {
			Bundle bundle = new Bundle();
			Intent intent = new Intent();
			bundle.putDoubleArray("location", getLocation());
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	
	private double[] getLocation() {
		return new double[] { latLng.latitude, latLng.longitude };
	}

}
