package df.misroomies.activities.impl;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import df.misroomies.R;
import df.misroomies.activities.MapFinderActivity;
import df.misroomies.activities.impl.old.MapSelectionActivity;
import df.misroomies.classes.Configurations;
import df.misroomies.menu.adapters.MenuListAdapter;
import df.misroomies.menu.model.MenuSingleLineItem;
import df.misroomies.model.Flag;
import df.misroomies.model.Offer;
import df.misroomies.model.User;
import df.misroomies.model.enums.FlagType;
import df.misroomies.model.enums.PreferredGender;
import df.misroomies.receivers.AdvertisingReceiver;
import df.misroomies.services.Preferences;
import df.misroomies.services.Service;
import df.misroomies.services.impl.OfferService;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity that manages everything while using the app.
 */
public class RootActivity extends MapFinderActivity implements AdapterView.OnItemClickListener,
        GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener {

    /********************* REQUEST CODES ********************/
    public static final int LOG_IN = 0;
    /********************* REQUEST CODES ********************/

    /********************* GUI ATTRIBUTES ********************/
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    /********************* GUI ATTRIBUTES ********************/

    /********************* OTHER ATTRIBUTES ********************/
    private ArrayList<MenuSingleLineItem> menuItems;
    private MenuListAdapter menuListAdapter;

    /**
     * Index of the drawer item last tapped: 0 log in or profile, 1 publish, 2 about. It is kept as
     * a field so onActivityResult can replay the same action after a successful log in.
     */
    private int lastMenuPositionClicked;

    // The current visible region the map is displaying
    private LatLngBounds visibleRegion;

    // The offers obtained from the server
    private Offer[] offers;

    // The offers currently being displayed in the map
    private List<Offer> currentOffers;

    // The markers the map is currently displaying
    private List<Marker> markers;

    /********************* OTHER ATTRIBUTES ********************/

    public RootActivity() {
        super(R.layout.activity_root);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the main layout and assign it to an attribute
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Create a list with the menu items
        menuItems = new ArrayList<MenuSingleLineItem>();
        // Order matters. menuClick matches positions 1 and 2, and onActivityResult overwrites
        // position 0 with the user's name.
        menuItems.add(new MenuSingleLineItem(getString(R.string.log_in)));
        menuItems.add(new MenuSingleLineItem(getString(R.string.publish)));
        menuItems.add(new MenuSingleLineItem(getString(R.string.about)));

        // Create a new ListViewAdapter for our custom list model
        menuListAdapter = new MenuListAdapter(getApplicationContext(), menuItems);

        // Set the options of the menu itself
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer,
                R.string.app_name, R.string.app_name) {

            /**
             * Called when drawer is closed.
             */
            @Override
            public void onDrawerClosed(View view) {
                // Triggers onPrepareOptionsMenu so action_settings becomes visible again once the
                // drawer is closed.
                invalidateOptionsMenu();
            }

            /**
             * Called when drawer is open
             */
            @Override
            public void onDrawerOpened(View drawerView) {

                // Clear focus in the search view
                addressSearchView.clearFocus();
                // Triggers onPrepareOptionsMenu so action_settings is hidden while the drawer is
                // open.
                invalidateOptionsMenu();
            }
        };

        // Apply the options to our drawer instance (the layout we're working with)
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // Get the menu list view from our main layout and assign it to an attribute
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        // Apply our custom list adapter to the list
        mDrawerList.setAdapter(menuListAdapter);

        // Set the click listener on the list items, which is in the current class (it has one inside)
        mDrawerList.setOnItemClickListener(this);

        // Create the list of markers and the list of offers
        markers = new ArrayList<Marker>();
        // markers and currentOffers are parallel lists: index i in one matches index i in the
        // other. onMarkerClick relies on this, so both must always be added to together.
        currentOffers = new ArrayList<Offer>();

        // If we don't have a connection, show an alert
        if(!Service.hasNetworkConnection(this))
            showAlertInternetRequired();

        // The listeners are set after the lists exist because both callbacks use them.
        map.setOnCameraChangeListener(this);
        map.setOnMarkerClickListener(this);

        // Get the last saved coordinate
        LatLng latLng = Preferences.getLastCoordinate(this);

        // Set the default zoom
        int zoom = Configurations.ZOOM_SPECIFIC_POINT;

        // If it's a new user, center the camera in Mexico
        if(latLng.latitude == 0 || latLng.longitude == 0) {
            // Either coordinate being exactly 0 counts as no saved point. A saved position on the
            // equator or the prime meridian is also reset here.
            latLng = new LatLng(Configurations.MEXICO_LAT, Configurations.MEXICO_LNG);
            zoom = Configurations.COUNTRY_ZOOM;

            Toast.makeText(this, R.string.new_user, Toast.LENGTH_LONG).show();
        }

        // Advertising opens every half hour while the logged user has not removed it
        User user = Preferences.getUserLogged(this);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        PendingIntent advertising = PendingIntent.getBroadcast(this, 0,
                new Intent(this, AdvertisingReceiver.class), PendingIntent.FLAG_IMMUTABLE);
        if(user == null || !user.isWithoutAdvertising())
            alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_HOUR,
                    AlarmManager.INTERVAL_HALF_HOUR, advertising);
        else
            alarmManager.cancel(advertising);

        // Move the camera
        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng, zoom, 0, 0));
        // For a new user the zoom of 4 is below both search thresholds (10 and 12), so no offers
        // are fetched until the user zooms in.
        map.animateCamera(cameraUpdate);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checks if the device is ready for GoogleMaps
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());

        // ResultCode==0 when everything is OK
        if(resultCode != ConnectionResult.SUCCESS)
            GooglePlayServicesUtil.getErrorDialog(resultCode, this, Configurations.RQS_GooglePlayServices);

        // Refresh the menu items
        menuListAdapter.notifyDataSetChanged();
    }

    /**
     * Called when the options menu (the button in the TOP RIGHT of the app) is created
     * @param menu the menu to fill
     * @return true so the menu is displayed
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        return true;
    }

    /**
     * Called when we click and item from the options menu
     * @param item the clicked item
     * @return whether the click was handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // If the drawer click does something, don't execute anything else
        if (mDrawerToggle.onOptionsItemSelected(item))
            return true;

        switch (item.getItemId()) {
            case R.id.action_settings:
                Intent intent = new Intent(this, MapSelectionActivity.class);
                intent.putExtra(MapSelectionActivity.TYPE, MapSelectionActivity.TYPE_SEARCH);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // If the nav drawer is open, hide action items related to the content view
        boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
        // Uses the drawer state at the moment invalidateOptionsMenu was called from the toggle
        // callbacks.
        menu.findItem(R.id.action_settings).setVisible(!drawerOpen);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle must receive configuration changes too, or its icon state can fall out of
        // sync after rotation.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Called when we click an item from the side menu (which appears when clicking the button in
     * the TOP LEFT corner).
     * @param parent the list
     * @param view the clicked view
     * @param position the position of the clicked item
     * @param id the id of the clicked item
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Stored before menuClick runs so the same choice can be replayed after log in.
        lastMenuPositionClicked = position;

        menuClick();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed log in does nothing, and the requested screen is not opened.
        if(requestCode == LOG_IN && resultCode == Activity.RESULT_OK) {
            // Item 0 changes from "log in" to the user's name in upper case. getUserLogged is
            // expected to be non-null after RESULT_OK.
            menuItems.set(0, new MenuSingleLineItem(Preferences.getUserLogged(this).
                    getCoolName().toUpperCase()));

            menuListAdapter.singleLineItems = menuItems;
            menuListAdapter.notifyDataSetChanged();

            // Replays the stored choice. The user is now logged in, so the target screen opens
            // directly.
            menuClick();
        }
    }

    /**
     * Helper method that is called when we click an item in the side menu (when it appears, the button
     * in the TOP LEFT corner).
     */
    private void menuClick() {
        Intent intent;
        // Only position 2 (about) skips the log in check. Position 1 and any other position
        // require a logged-in user.
        boolean logInRequired = false;

        // If we want to publish a new offer
        if(lastMenuPositionClicked == 1) {
            // Log in is required
            logInRequired = true;

            // Create the intent to start the edit offer form
            intent = new Intent(this, EditOfferActivity.class);
        }
        // If we want to go to the about screen
        else if(lastMenuPositionClicked == 2)
            // Create the intent to open the about activity
            intent = new Intent(this, AboutActivity.class);
        else {
            // Log in is required
            logInRequired = true;

            // If we want to log in or see our profile
            intent = new Intent(this, ProfileActivity.class);
        }

        // Close the drawer just in case it's open
        mDrawerLayout.closeDrawer(mDrawerList);

        // If a user is not logged in and we want to enter something that requires log in
        if(logInRequired && Preferences.getUserLogged(this) == null) {
            // The request code LOG_IN is what onActivityResult checks in order to resume the
            // tapped action.
            Bundle extras = new Bundle();
            extras.putBoolean(LogInActivity.RETURN_RESULT, true);

            // Create the intent to log in a user
            Intent logInIntent = new Intent(this, LogInActivity.class);
            logInIntent.putExtras(extras);

            // Start the activity that will let us log in
            startActivityForResult(logInIntent, LOG_IN);
        }
        // If no log in is required or we're logged in, then just start the desired activity
        else
            startActivity(intent);
    }

    /**
     * Called when the camera has been moved or zoomed. It will search offers only
     * in the desired zoom
     * @param position the new camera position
     */
    @Override
    public void onCameraChange(CameraPosition position) {
        // Calculate the zoom according to the filters
        int zoomNeeded = Preferences.getConfigurationMinPrice(this) <= 0 &&
                Preferences.getConfigurationMaxPrice(this) <= 0 &&
                Preferences.getConfigurationWithForniture(this) < 0 &&
                Preferences.getConfigurationPreferredGender(this).getValue() ==
                        PreferredGender.INDISTINCT.getValue() &&
                Preferences.getConfigurationAlcoholDrinks(this) < 0 &&
                Preferences.getConfigurationSmoke(this) < 0 &&
                Preferences.getConfigurationPets(this) < 0 &&
                Preferences.getConfigurationParties(this) < 0 ? Configurations.ZOOM_LIMIT
                : Configurations.ZOOM_LIMIT_CONFIGURATIONS;

        // With no filters set (prices <= 0, other flags < 0, gender INDISTINCT) the threshold is
        // 12. With any filter set it is 10. For example, at zoom 11 a max price filter triggers a
        // search but no filters does not.
        if(position.zoom >= zoomNeeded) {
            // Set the current region we're seeing
            visibleRegion = map.getProjection().getVisibleRegion().latLngBounds;

            // Save our last coordinate so that when we close/open the app, we'll remember it
            Preferences.setLastCoordinate(position.target, this);

            // Every qualifying camera move starts a new SearchOffers. Each keeps its own answer
            // until it is applied to the offers field.
            searchOffers();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // The offer clicked in the current offers
        int offerClicked = -1;

        // Search the offer pressed
        for(int i = 0; i < markers.size(); i++)
            if(markers.get(i).equals(marker)) {
                offerClicked = i;
                // Setting i to the size ends the loop at the first match.
                i=markers.size();
            }

        // A marker not found in the list gives -1 and is ignored. true is still returned, so the
        // map's default marker behaviour never runs.
        if(offerClicked >= 0) {
            // Get the offer we pressed (since the offers and the markers are in the same order, we just get the index)
            Offer offerPressed = currentOffers.get(offerClicked);

            // If the offer is active, open its screen
            if(offerPressed.isActive()) {
                Bundle extras = new Bundle();
                extras.putInt(OfferActivity.OFFER_ID, offerPressed.getId());

                Intent intent = new Intent(this, OfferActivity.class);
                intent.putExtras(extras);

                startActivity(intent);
            } else
                Toast.makeText(this, getString(R.string.offer_occupied), Toast.LENGTH_SHORT).show();
        }

        // Indicate we've consumed the event and that it should not be used further
        return true;
    }

    /**
     * Helper method that searches offers in the servers
     */
    private void searchOffers() {
        new SearchOffers(this).execute();
    }

    /**
     * Helper method that updates the offers when obtained from the servers
     */
    private void updateOffers() {
        // Go through all the offers
        for(Offer offer : offers) {
            // Only add the ones that are not part of the map
            if(!currentOffers.contains(offer)) {
                // Create a marker with the obtained latitude and longitude
                Marker marker = map.addMarker(new MarkerOptions().
                        position(new LatLng(offer.getLatitude(), offer.getLongitude())));

                // Decide which icon to show
                int drawableId = offer.isActive() ? R.drawable.offer_available : R.drawable.offer_occupied;

                // Calculate 10% of the screen width in pixels
                DisplayMetrics metrics = new DisplayMetrics();
                // The icon size is the same for every offer in this pass, yet it is recomputed
                // inside the loop.
                getWindowManager().getDefaultDisplay().getMetrics(metrics);

                int width = metrics.widthPixels;
                // 10% of the width gives a square icon, e.g. 1080 px wide gives 108x108 px.
                int pixels = (int)(width * 0.1);

                // Create the descriptor
                BitmapDescriptor mBitmapDescriptor = BitmapDescriptorFactory.
                        fromBitmap(Bitmap.createScaledBitmap(
                                BitmapFactory.decodeResource(getResources(), drawableId),
                                pixels, pixels, false));

                // Set the icon
                marker.setIcon(mBitmapDescriptor);

                // Add the offer to the list
                markers.add(marker);
                // Added in the same step as the marker to keep both lists index-aligned.
                currentOffers.add(offer);
            }
        }
    }

    /**
     * Class that deals with the obtaining of the offers
     */
    private class SearchOffers extends df.misroomies.classes.Thread {

        /************************ RESPONSES HANDLING ************************/
        protected final int CORRECT = 0;
        protected final int INTERNET_ERROR = 1;
        private final int INVALID_CREDENTIALS = 3;
        /************************ RESPONSES HANDLING ************************/

        // This search's own answer, so an overlapping search can't replace or clear it
        private Offer[] found;

        public SearchOffers(Context context) {
            super(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Cleared first so a previous search's array is never applied again if this one does
            // not set it.
            offers = null;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // If there's internet connection
            if(Service.hasNetworkConnection(context)) {
                // Preparing the flags
                ArrayList<Flag> flags = new ArrayList<Flag>();
                // For each flag, -1 means no filter. 1 sends true, and any other value sends
                // false.
                if(Preferences.getConfigurationAlcoholDrinks(RootActivity.this) != -1)
                    flags.add(new Flag(FlagType.DRINK.getValue(),
                            Preferences.getConfigurationAlcoholDrinks(RootActivity.this) == 1));

                if(Preferences.getConfigurationSmoke(RootActivity.this) != -1)
                    flags.add(new Flag(FlagType.SMOKE.getValue(),
                            Preferences.getConfigurationSmoke(RootActivity.this) == 1));

                if(Preferences.getConfigurationParties(RootActivity.this) != -1)
                    flags.add(new Flag(FlagType.PARTY.getValue(),
                            Preferences.getConfigurationParties(RootActivity.this) == 1));

                if(Preferences.getConfigurationPets(RootActivity.this) != -1)
                    flags.add(new Flag(FlagType.PETS.getValue(),
                            Preferences.getConfigurationPets(RootActivity.this) == 1));

                OfferService offerService = new OfferService(context);

                // The offers already shown are passed along with the visible region and the
                // filters.
                found = offerService.searchOffers(Preferences.getUserLogged(RootActivity.this),
                        visibleRegion, currentOffers,
                        Preferences.getConfigurationMinPrice(RootActivity.this),
                        Preferences.getConfigurationMaxPrice(RootActivity.this),
                        Preferences.getConfigurationWithForniture(RootActivity.this),
                        Preferences.getConfigurationPreferredGender(RootActivity.this),
                        flags);

                // A null answer becomes INVALID_CREDENTIALS, which onPostExecute ignores without
                // any message.
                return found == null ? INVALID_CREDENTIALS : CORRECT;
            } else
                return INTERNET_ERROR;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if(result == CORRECT) {
                offers = found;
                // An empty array leaves the map unchanged.
                if(offers != null && offers.length != 0)
                   updateOffers();
            }
            // If we could not connect to the internet successfully
            else if(result == INTERNET_ERROR)
                showAlertInternetRequired();

            super.onPostExecute(result);
        }
    }
}
