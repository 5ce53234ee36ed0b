/*
 * Lets the user pick one map point by long-pressing, tapping a marker, using the my-location
 * button or searching an address, then hands that point on according to the TYPE extra. Without a
 * TYPE the caller's coordinates are preselected and the choice is returned as an activity result.
 * In rent mode the point opens offer editing, after a background license and offer-count check. In
 * search mode a filter dialog saves the filters and the point to Preferences. The callbacks share
 * selectedPoint, markers and markerPos: selectPoint and GeocoderTask write them, and
 * useSelectedOption and nextLocation read them.
 */
package df.misroomies.activities.impl.old;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.GoogleMap.OnMapLongClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.GoogleMap.OnMyLocationButtonClickListener;
import com.google.android.gms.maps.GoogleMap.OnMyLocationChangeListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import df.misroomies.R;
import df.misroomies.activities.LoggedActivity;
import df.misroomies.activities.impl.EditOfferActivity;
import df.misroomies.model.Flag;
import df.misroomies.model.Offer;
import df.misroomies.model.User;
import df.misroomies.model.enums.FlagType;
import df.misroomies.model.enums.Gender;
import df.misroomies.model.enums.PaymentType;
import df.misroomies.model.enums.PreferredGender;
import df.misroomies.services.Preferences;
import df.misroomies.services.Service;
import df.misroomies.services.impl.OfferService;
import df.misroomies.services.web.WebService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The map routes click, long-click, marker and my-location-button events here once onCreate
 * registers them; the location-change callback is attached only later, by the my-location button.
 */
public class MapSelectionActivity extends LoggedActivity implements
		OnMapClickListener, OnMapLongClickListener, OnMarkerClickListener,
		OnMyLocationButtonClickListener, OnMyLocationChangeListener {

	/**
	 * Intent extra keys; LATITUDE and LONGITUDE are read only when no TYPE extra is present.
	 */
	public static final String LATITUDE = "Latitude";
	public static final String LONGITUDE = "Longitude";
	public static final String TYPE = "Type";

	/**
	 * TYPE_RETURN is never read from the intent: it is assigned when the TYPE extra is absent, and
	 * any unmatched type takes the same return-result branch in useSelectedOption.
	 */
	public static final int TYPE_RETURN = 0;
	public static final int TYPE_SEARCH = 1;
	public static final int TYPE_RENT = 2;

	/**
	 * Camera centre and zoom used when a TYPE extra is given and no point is preselected.
	 */
	public static final double LAT = 19.432322;
	public static final double LNG = -99.133645;
	public static final int INITIAL_ZOOM = 10;

	private GoogleMap map;

	private EditText addressToFind;
	private RadioGroup party;
	private RadioGroup gender;
	private RadioGroup drink;
	private RadioGroup smoke;
	private RadioGroup pets;
	private RadioGroup withForniture;

	private CheckBox advancedOptions;

	private LinearLayout advancedOptionsLayout;

	private EditText minMonthlyPayment;
	private EditText maxMonthlyPayment;

	/**
	 * Index into markers of the geocoder result currently shown; nextLocation advances it.
	 */
	private int markerPos;

	private Button continueButton;

	private Button nextOptionButton;

	/**
	 * Markers for the geocoder results that passed the city filter; stays null until the first
	 * search finishes.
	 */
	private List<Marker> markers;

	/**
	 * Point that useSelectedOption hands on; while null the continue action does nothing.
	 */
	private LatLng selectedPoint;

	/**
	 * Stays null unless setMarkerIcon ran, in which case selectPoint draws its marker with this
	 * icon.
	 */
	private BitmapDescriptor markerIcon;

	/**
	 * Request code passed to the Play Services error dialog.
	 */
	private final int RQS_GooglePlayServices = 1;

	private int type;

	/**
	 * Zoom used whenever the camera centres on one chosen or found point.
	 */
	private final int ZOOM_SPECIFIC_POINT = 14;

	public MapSelectionActivity() {
		super(R.layout.activity_map);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SupportMapFragment mySupportMapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);
		map = mySupportMapFragment.getMap();

		map.setMyLocationEnabled(true);
		map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

		findViewById(R.id.addresSearchView).setVisibility(View.GONE);
		findViewById(R.id.selection_layout).setVisibility(View.VISIBLE);
		addressToFind = (EditText) findViewById(R.id.address_to_find);
		continueButton = (Button) findViewById(R.id.continue_button);
		nextOptionButton = (Button) findViewById(R.id.next_option);

		// A TYPE extra picks the mode and starts at the default centre with nothing selected;
		// without it the caller's LATITUDE/LONGITUDE is preselected at the closer zoom.
		Bundle b = getIntent().getExtras();
		LatLng mLatLngSelected;
		int zoom;

		if (b.containsKey(MapSelectionActivity.TYPE)) {
			type = b.getInt(MapSelectionActivity.TYPE);
			// Continue stays hidden until selectPoint or a single geocoder hit shows it.
			continueButton.setVisibility(View.GONE);

			mLatLngSelected = new LatLng(LAT, LNG);
			zoom = INITIAL_ZOOM;

			// Only rent mode, of the TYPE-extra modes, gets the custom marker icon for later
			// selections.
			if (type == TYPE_RENT) {
				setMarkerIcon();
			}

		} else {
			type = TYPE_RETURN;
			mLatLngSelected = new LatLng(b.getDouble(LATITUDE),
					b.getDouble(LONGITUDE));
			zoom = ZOOM_SPECIFIC_POINT;

			// selectPoint runs before setMarkerIcon, so this first marker keeps the default icon
			// while later selections get the custom one.
			selectPoint(mLatLngSelected, getString(R.string.current_point));
			setMarkerIcon();
		}

		nextOptionButton.setVisibility(View.GONE);

		markerPos = 0;

		// CameraPosition arguments are target, zoom, tilt 0 and bearing 0.
		CameraUpdate cameraPosition = CameraUpdateFactory
				.newCameraPosition(new CameraPosition(mLatLngSelected, zoom,0, 0));
		map.animateCamera(cameraPosition);

		map.setOnMapClickListener(this);
		map.setOnMapLongClickListener(this);
		map.setOnMarkerClickListener(this);
		map.setOnMyLocationButtonClickListener(this);

		// With a valid license the offer-count check runs in the background; otherwise the
		// dialog's pay button calls payLicenseClick and closes the activity, while the later
		// button only dismisses and leaves the map open.
		if (type == MapSelectionActivity.TYPE_RENT) {
			if ( Preferences.getUserLogged(this).hasValidLicence() ) {
				ValidateOffersFromUser vofu = new ValidateOffersFromUser(this);
				vofu.execute();
			} else {

				AlertDialog alert = new AlertDialog.Builder(this)
						.setTitle(R.string.not_valid_license)
						.setMessage(R.string.message_not_valid_license)
						.setPositiveButton(R.string.i_want_to_pay,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {

										payLicenseClick(null);
										finish();
									}
								})
						.setNegativeButton(R.string.ill_pay_later,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {

									}
								}).create();

				alert.show();
			}
		}

	}

	protected void onResume() {
		super.onResume();

		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(getApplicationContext());
		// On success only a hint toast is shown; other codes go to GooglePlayServicesUtil with
		// this activity and request code.
		if (resultCode == ConnectionResult.SUCCESS) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.select_a_point), Toast.LENGTH_LONG)
					.show();
		} else {
			GooglePlayServicesUtil.getErrorDialog(resultCode, this,
					RQS_GooglePlayServices);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean onCreate = super.onCreateOptionsMenu(menu);
		switch (type) {
		case TYPE_RETURN:
			break;
		case TYPE_SEARCH:
			break;

		default:
			break;
		}
		return onCreate;
	}

	@Override
	public void onMapClick(LatLng point) {
		// A short tap only pans the camera; selecting a point takes a long press or a marker tap.
		map.animateCamera(CameraUpdateFactory.newLatLng(point));
	}

	@Override
	public void onMapLongClick(LatLng point) {
		// The marker title is the LatLng's toString text.
		selectPoint(point, point.toString());
	}

	public boolean onMarkerClick(final Marker marker) {

		// Geocoder results become a choice only through this tap; selectPoint then clears the map,
		// so the other result markers disappear.
		selectPoint(marker.getPosition(), marker.getTitle());

		// Returning true consumes the event, so the map's default marker handling does not run
		// after selectPoint.
		return true;
	}

	@Override
	public boolean onMyLocationButtonClick() {
		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		boolean enabledGPS = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean enabledWiFi = locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		// GPS is checked before the network provider, so with both off only the GPS toast shows
		// before the location settings screen opens.
		if (!enabledGPS) {
			Toast.makeText(this, R.string.gps_signal_not_found,
					Toast.LENGTH_LONG).show();
			Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivity(intent);
		} else if (!enabledWiFi) {
			Toast.makeText(this, R.string.network_signal_not_found,
					Toast.LENGTH_LONG).show();
			Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivity(intent);
		}

		// Arms a one-shot listener: the next location fix becomes the selected point and
		// onMyLocationChange detaches it again.
		map.setOnMyLocationChangeListener(this);

		// Returning false lets the map still perform its default move to the user's location.
		return false;
	}

	@Override
	public void onMyLocationChange(Location location) {
		double lat = location.getLatitude();
		double lng = location.getLongitude();

		// Detaching before selecting keeps later fixes from overwriting the selection each time
		// the device moves.
		map.setOnMyLocationChangeListener(null);

		selectPoint(new LatLng(lat, lng),
				getString(R.string.current_location));
	}

	private void setMarkerIcon() {
		// A square 20% of the screen width, as the other single-point maps show it
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The cast truncates: a 1080-pixel-wide screen gives 216, a 720-pixel one gives 144.
		int pixels = (int) (metrics.widthPixels * 0.2);
		// Scaling is done with filtering off, and the result is cached in markerIcon rather than
		// rebuilt for each marker.
		markerIcon = BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(getResources(), R.drawable.offer_available), pixels, pixels, false));
	}

	/**
	 * Enforces a single selection: every earlier marker is cleared, continue is shown, next is
	 * hidden and the search box is emptied before the new marker is drawn.
	 */
	private void selectPoint(LatLng point, String title) {

		selectedPoint = point;

		map.clear();

		Marker marker = map.addMarker(new MarkerOptions().position(point)
				.title(title));

		continueButton.setVisibility(View.VISIBLE);
		nextOptionButton.setVisibility(View.GONE);

		addressToFind.setText("");

		marker.showInfoWindow();

		map.animateCamera(CameraUpdateFactory.newLatLng(point));

		// The icon is swapped after the marker is added, and only when setMarkerIcon has run.
		if (markerIcon != null) {
			marker.setIcon(markerIcon);
		}

	}

	// Find an address
	public void findAddress(View v) {
		String location = addressToFind.getText().toString();

		if (location != null && !location.equals("")) {
			if (!location.contains("México") && !location.contains("Mexico")
					&& !location.contains("méxico")
					&& !location.contains("mexico")) {
				location += ",México";
			}
			new GeocoderTask().execute(location);
		}

	}

	/**
	 * Geocodes off the main thread, asking for at most 5 results; an IOException leaves the list
	 * null, which onPostExecute treats as no results.
	 */
	private class GeocoderTask extends
			AsyncTask<String, Void, List<Address>> {

		// Finding the address location
		@Override
		protected List<Address> doInBackground(String... locationName) {
			Geocoder geocoder = new Geocoder(getBaseContext());
			List<Address> addresses = null;

			try {
				addresses = geocoder.getFromLocationName(locationName[0], 5);
			} catch (IOException e) {
				e.printStackTrace();
			}

			return addresses;
		}

		@Override
		protected void onPostExecute(List<Address> addresses) {

			// Each search starts from an empty map with both buttons hidden and a fresh markers
			// list, dropping any earlier selection marker.
			map.clear();
			continueButton.setVisibility(View.GONE);
			nextOptionButton.setVisibility(View.GONE);

			markers = new ArrayList<Marker>();

			if (addresses == null) {
				addresses = new ArrayList<Address>();
			}

			for (int i = 0; i < addresses.size(); i++) {
				Address address = addresses.get(i);

				// Locality and country may be missing in a geocoder result
				if (getString(R.string.city).equalsIgnoreCase(
						address.getLocality())
						&& getString(R.string.country).equalsIgnoreCase(
								address.getCountryName())) {

					LatLng latLng = new LatLng(address.getLatitude(),
							address.getLongitude());

					// Joins the first two address lines: "Av. X 1" and "Col. Y" give "Av. X 1,
					// Col. Y"; with one line the text ends in ", ".
					String addressText = String
							.format("%s, %s",
									address.getMaxAddressLineIndex() >= 0 ? address
											.getAddressLine(0) : "",
									address.getMaxAddressLineIndex() >= 1 ? address
											.getAddressLine(1) : "");

					// Each accepted result clears the selection, so continue is enabled only by
					// the single-result branch below or a later marker tap.
					selectedPoint = null;

					Marker marker = map.addMarker(new MarkerOptions()
							.position(latLng).title(addressText));

					markers.add(marker);

					// Only the first accepted result moves the camera, opens its info window and
					// hides the keyboard; later ones just add markers.
					if (markers.size() == 1) {
						map.animateCamera(CameraUpdateFactory
								.newCameraPosition(new CameraPosition(latLng,
										ZOOM_SPECIFIC_POINT, 0, 0)));
						markerPos = 0;

						marker.showInfoWindow();

						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(addressToFind.getWindowToken(),
								0);

						// The count checked is that of all geocoder results before the city
						// filter: with 2 results and 1 accepted, continue stays hidden and next is
						// shown; with exactly 1 result that passes, that point is selected at
						// once.
						if (addresses.size() > 1) {
							continueButton.setVisibility(View.GONE);
							selectedPoint = null;
							Toast.makeText(getBaseContext(),
									R.string.click_on_correct_location,
									Toast.LENGTH_LONG).show();

							nextOptionButton.setVisibility(View.VISIBLE);
						} else {
							continueButton.setVisibility(View.VISIBLE);
							selectedPoint = latLng;
							nextOptionButton.setVisibility(View.GONE);
						}

					}

				}

			}

			// markers is always non-null at this point, so the toast shows exactly when no result
			// passed the filter.
			if (markers == null || markers.size() == 0) {

				Toast.makeText(getBaseContext(), R.string.no_location_found,
						Toast.LENGTH_SHORT).show();

			}
		}

	}

	/**
	 * Does nothing until a point is selected; rent mode sends it as a "location" extra holding
	 * {latitude, longitude} to EditOfferActivity, and every type besides search and rent returns
	 * that extra as RESULT_OK.
	 */
	public void useSelectedOption(View view) {
		if (selectedPoint != null) {

			Bundle b = new Bundle();

			// The bundle is filled only in the rent and default branches; search mode reads
			// selectedPoint later, in the dialog's search handler.
			switch (type) {
			case TYPE_SEARCH:
				showOptionsForSearch();
				break;

			case TYPE_RENT:
				b.putDoubleArray("location", getLocation());
				Intent execute = new Intent(this, EditOfferActivity.class);
				execute.putExtras(b);
				startActivity(execute);
				finish();
				break;

			default:
				b.putDoubleArray("location", getLocation());
				Intent intent = new Intent();
				intent.putExtras(b);
				setResult(RESULT_OK, intent);
				finish();

				break;
			}

		}
	}

	/**
	 * Relies on selectedPoint being non-null, which useSelectedOption checks before calling.
	 */
	private double[] getLocation() {
		double[] location = new double[] { selectedPoint.latitude,
				selectedPoint.longitude };

		return location;
	}

	/**
	 * Cycles the camera through result markers without selecting any: with 3 markers and markerPos
	 * 2 the increment reaches 3, wraps to 0 and shows the first again; the user must tap a marker
	 * to choose it.
	 */
	public void nextLocation(View view) {

		if (markers != null && markers.size() > 1) {
			markerPos++;

			if (markerPos == markers.size()) {
				markerPos = 0;
			}

			Marker marker = markers.get(markerPos);

			map.animateCamera(CameraUpdateFactory
					.newCameraPosition(new CameraPosition(marker.getPosition(),
							ZOOM_SPECIFIC_POINT, 0, 0)));

			marker.showInfoWindow();

			Toast.makeText(getBaseContext(),
					R.string.click_to_select_location, Toast.LENGTH_LONG)
					.show();

		} else {
			// With no markers or just one there is nothing to cycle to, so the button hides
			// itself.
			nextOptionButton.setVisibility(View.GONE);
		}

	}

	/**
	 * Builds the filter dialog from view_search_options; every filter group starts collapsed and
	 * opens through toggleContents when its label is clicked.
	 */
	private void showOptionsForSearch() {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.filters_title));

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.view_search_options, null, false);

		// The inflated root is cast to ScrollView, so the layout's top element must be one.
		final ScrollView scrollLayout = (ScrollView) v;

		// These fields are reassigned each time the dialog is built, and the search handler reads
		// whichever set belongs to the dialog being shown.
		advancedOptions = (CheckBox) scrollLayout
				.findViewById(R.id.advanced_options_label);
		// The listener refers to advancedOptionsLayout, which is assigned a few lines below; that
		// works because a click can only happen after this method returns.
		advancedOptions.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleContents(advancedOptionsLayout, v);
			}
		});

		advancedOptionsLayout = (LinearLayout) scrollLayout
				.findViewById(R.id.advanced_options);
		minMonthlyPayment = (EditText) scrollLayout
				.findViewById(R.id.min_monthly_payment);
		maxMonthlyPayment = (EditText) scrollLayout
				.findViewById(R.id.max_monthly_payment);

		withForniture = (RadioGroup) scrollLayout
				.findViewById(R.id.with_forniture);
		gender = (RadioGroup) scrollLayout.findViewById(R.id.gender);
		drink = (RadioGroup) scrollLayout.findViewById(R.id.drink);
		smoke = (RadioGroup) scrollLayout.findViewById(R.id.smoke);
		party = (RadioGroup) scrollLayout.findViewById(R.id.party);
		pets = (RadioGroup) scrollLayout.findViewById(R.id.pets);

		{
			// Each block sets the text of the shared text_view_label inside one included label
			// view and makes a click on that label toggle its matching group.
			TextView label = (TextView) scrollLayout
					.findViewById(df.misroomies.R.id.with_forniture_label)
					.findViewById(df.misroomies.R.id.text_view_label);
			label.setText(getString(R.string.with_forniture));

			scrollLayout.findViewById(
					df.misroomies.R.id.with_forniture_label)
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							toggleContents(withForniture, v);
						}
					});
		}

		{
			TextView label = (TextView) scrollLayout
					.findViewById(df.misroomies.R.id.gender_label)
					.findViewById(df.misroomies.R.id.text_view_label);
			label.setText(getString(R.string.gender));

			scrollLayout.findViewById(df.misroomies.R.id.gender_label)
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							toggleContents(gender, v);
						}
					});
		}

		{
			TextView label = (TextView) scrollLayout
					.findViewById(df.misroomies.R.id.drink_label)
					.findViewById(df.misroomies.R.id.text_view_label);
			label.setText(getString(R.string.drink));

			scrollLayout.findViewById(df.misroomies.R.id.drink_label)
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							toggleContents(drink, v);
						}
					});
		}

		{
			TextView label = (TextView) scrollLayout
					.findViewById(df.misroomies.R.id.smoke_label)
					.findViewById(df.misroomies.R.id.text_view_label);
			label.setText(getString(R.string.smoke));
			scrollLayout.findViewById(df.misroomies.R.id.smoke_label)
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							toggleContents(smoke, v);
						}
					});
		}

		{
			TextView label = (TextView) scrollLayout
					.findViewById(df.misroomies.R.id.party_label)
					.findViewById(df.misroomies.R.id.text_view_label);
			label.setText(getString(R.string.party));
			scrollLayout.findViewById(df.misroomies.R.id.party_label)
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							toggleContents(party, v);
						}
					});
		}

		{
			TextView label = (TextView) scrollLayout
					.findViewById(df.misroomies.R.id.pets_label)
					.findViewById(df.misroomies.R.id.text_view_label);
			label.setText(getString(R.string.pets));

			scrollLayout.findViewById(df.misroomies.R.id.pets_label)
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							toggleContents(pets, v);
						}
					});
		}

		// Everything starts collapsed so the dialog opens short.
		advancedOptionsLayout.setVisibility(View.GONE);
		withForniture.setVisibility(View.GONE);
		gender.setVisibility(View.GONE);
		drink.setVisibility(View.GONE);
		smoke.setVisibility(View.GONE);
		party.setVisibility(View.GONE);
		pets.setVisibility(View.GONE);

		// A female user loses the male option; any other gender value, including null, hides the
		// female option.
		if (Preferences.getUserLogged(this).getGender() == Gender.FEMALE) {
			gender.findViewById(R.id.gender_male).setVisibility(View.GONE);
		} else {
			gender.findViewById(R.id.gender_female).setVisibility(View.GONE);
		}

		alert.setView(scrollLayout);

		// Cancel only closes the dialog; the map and the current selection stay.
		alert.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		alert.setPositiveButton(getString(R.string.search),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Basic Search
						int withFornitureValue = -1;
						{
							int rgButtonChecked = withForniture
									.getCheckedRadioButtonId();
							switch (rgButtonChecked) {
							case R.id.with_forniture_yes:
								withFornitureValue = WebService.getIntFromBoolean(true);
								break;
							case R.id.with_forniture_no:
								withFornitureValue = WebService.getIntFromBoolean(false);
								break;
							default:
								break;
							}
						}

						// Stays INDISTINCT when nothing, or an option not listed below, is
						// checked.
						PreferredGender preferredGender = PreferredGender.INDISTINCT;
						{
							int rgButtonChecked = gender
									.getCheckedRadioButtonId();
							switch (rgButtonChecked) {
							case R.id.gender_male:
								preferredGender = PreferredGender.MALE;
								break;
							case R.id.gender_female:
								preferredGender = PreferredGender.FEMALE;
								break;
							case R.id.lgbt:
								preferredGender = PreferredGender.LGBT;
								break;
							default:
								break;
							}
						}

						ArrayList<Flag> otherFlags = new ArrayList<Flag>();

						// When no button in a group is checked the id is -1, which is not the
						// indistinct id, so a flag with allowed false is added for that group.
						if (drink.getCheckedRadioButtonId() != R.id.drink_indistinct) {
							Flag drinkFlag = new Flag(
									FlagType.DRINK.getValue(),
									drink.getCheckedRadioButtonId() == R.id.drink_true);
							otherFlags.add(drinkFlag);
						}
						if (smoke.getCheckedRadioButtonId() != R.id.smoke_indistinct) {
							Flag smokeFlag = new Flag(
									FlagType.SMOKE.getValue(),
									smoke.getCheckedRadioButtonId() == R.id.smoke_true);
							otherFlags.add(smokeFlag);
						}
						if (party.getCheckedRadioButtonId() != R.id.party_indistinct) {
							Flag partyFlag = new Flag(
									FlagType.PARTY.getValue(),
									party.getCheckedRadioButtonId() == R.id.party_true);
							otherFlags.add(partyFlag);
						}
						if (pets.getCheckedRadioButtonId() != R.id.pets_indistinct) {
							Flag petsFlag = new Flag(
									FlagType.PETS.getValue(),
									pets.getCheckedRadioButtonId() == R.id.pets_true);
							otherFlags.add(petsFlag);
						}

						// Advanced Search
						String minString = minMonthlyPayment.getText()
								.toString();
						String maxString = maxMonthlyPayment.getText()
								.toString();

						// Saved as the configuration the map search reads; an empty price and an
						// indistinct choice mean no filter
						Context context = MapSelectionActivity.this;
						// Empty text becomes 0 and "4500" becomes 4500; text Integer.parseInt
						// cannot read, such as "4,500", throws NumberFormatException from this
						// click handler.
						Preferences.setConfigurationMinPrice(minString.isEmpty() ? 0 : Integer.parseInt(minString), context);
						Preferences.setConfigurationMaxPrice(maxString.isEmpty() ? 0 : Integer.parseInt(maxString), context);
						Preferences.setConfigurationWithForniture(withFornitureValue, context);
						Preferences.setConfigurationPreferredGender(preferredGender, context);
						Preferences.setConfigurationAlcoholDrinks(getFlagValue(otherFlags, FlagType.DRINK), context);
						Preferences.setConfigurationSmoke(getFlagValue(otherFlags, FlagType.SMOKE), context);
						Preferences.setConfigurationParties(getFlagValue(otherFlags, FlagType.PARTY), context);
						Preferences.setConfigurationPets(getFlagValue(otherFlags, FlagType.PETS), context);
						// The point is saved beside the filters and the activity finishes without
						// setting a result.
						Preferences.setLastCoordinate(selectedPoint, context);
						finish();
					}
				});

		alert.show();
	}

	/**
	 * 1 for an allowed flag of that type, 0 for a forbidden one, -1 when there is none.
	 */
	private int getFlagValue(List<Flag> flags, FlagType type) {
		// Each flag type is added at most once by the search handler, so the first match is the
		// only one: a checked "true" smoke option makes SMOKE return 1.
		for (Flag flag : flags) {
			if (flag.getType() == type.getValue()) {
				return WebService.getIntFromBoolean(flag.isAllowed());
			}
		}
		return -1;
	}

	/**
	 * Runs the license and offer-count check in the background and shows the limit dialog on the
	 * main thread afterwards.
	 */
	private class ValidateOffersFromUser extends
			df.misroomies.classes.Thread {

		private final int INTERNET_ERROR = 0;
		private final int CORRECT = 1;
		private boolean canOffer;

		public ValidateOffersFromUser(Context context) {
			super(context);

			// Starts false so every path that does not grant permission, no network included, ends
			// in the limit dialog.
			canOffer = false;
		}

		@Override
		protected Integer doInBackground(Void... params) {

			int status;

			if (Service.hasNetworkConnection(MapSelectionActivity.this)) {
				User user = Preferences
						.getUserLogged(MapSelectionActivity.this);

				// The license is read again from Preferences here, so a licence that turned
				// invalid since onCreate also leaves canOffer false.
				if (user.hasValidLicence()) {
					OfferService rs = new OfferService(context);
					Offer[] offers = rs.getOffersFromUser(user);

					// A null payment type leaves canOffer false whatever the offer count.
					if (user.getPaymentType() != null) {
						// Payment types whose id is at most LICENSE_TYPE_3's may create an offer
						// only with none existing; higher types may with up to 4, so 4 offers pass
						// and 5 do not, and a null offers array counts as zero.
						if (user.getPaymentType().getId() <= PaymentType.LICENSE_TYPE_3
								.getId()) {
							if (offers == null || offers.length < 1) {
								canOffer = true;
							}
						} else {
							if (offers == null || offers.length < 5) {
								canOffer = true;
							}
						}
					}
				}

				status = CORRECT;

			} else {
				status = INTERNET_ERROR;
			}

			return status;
		}

		@Override
		protected void onPostExecute(Integer result) {

			// Unlike the license dialog in onCreate, here paying keeps the activity open and the
			// later button closes it.
			if (!canOffer) {

				AlertDialog alert = new AlertDialog.Builder(
						MapSelectionActivity.this)
						.setTitle(R.string.offers_not_available)
						.setMessage(R.string.limit_offers_reached)
						.setPositiveButton(R.string.i_want_to_pay,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {

										payLicenseClick(null);

									}
								})
						.setNegativeButton(R.string.ill_pay_later,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {

										finish();
									}
								}).create();

				alert.show();
			}

		}

	}
}
