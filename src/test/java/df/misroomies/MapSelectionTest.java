/*
 * Checks my offers and the map selection screen in its return, rent and search modes, including
 * the licence gate on creating offers. It also checks that search filters are saved and used, that
 * a point is picked by address or by my location, and that FlagType codes resolve. Helpers open
 * the screens, grant a licence by rewriting the logged user in Preferences, and save offers
 * through OfferService. The class-level shadow makes every geocoder lookup return two fixed places
 * and record the query. Some tests swap the AsyncTask executor for a PausedExecutorService so that
 * background checks run only when the test calls runAll, followed by idling the main looper so
 * their results reach the screen.
 */
package df.misroomies;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import df.misroomies.activities.impl.EditOfferActivity;
import df.misroomies.activities.impl.PayPalLicensePaymentActivity;
import df.misroomies.activities.impl.RootActivity;
import df.misroomies.activities.impl.old.MapSelectionActivity;
import df.misroomies.activities.impl.old.MyOffersActivity;
import df.misroomies.model.Flag;
import df.misroomies.model.Offer;
import df.misroomies.model.User;
import df.misroomies.model.enums.FlagType;
import df.misroomies.model.enums.PaymentType;
import df.misroomies.model.enums.PreferredGender;
import df.misroomies.services.Preferences;
import df.misroomies.services.impl.OfferService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My offers (old/MyOffersActivity), the map selection screen in its three modes, and FlagType. */
@Config(shadows = MapSelectionTest.TwoResultsGeocoder.class)
public class MapSelectionTest extends AppTestCase {

    /** The device's geocoder: two places in Mexico City for any query. */
    @Implements(Geocoder.class)
    public static class TwoResultsGeocoder {
        /**
         * This is static so the test can read the last query the screen sent. It is never reset,
         * so it holds the last lookup made in any test.
         */
        static String query;

        /**
         * The query and maxResults do not change the answer. It always returns two addresses at
         * latitudes 19.43 and 19.41 with longitude -99.13, in that order.
         */
        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) {
            query = locationName;
            List<Address> addresses = new ArrayList<Address>();
            for (double latitude : new double[]{19.43, 19.41}) {
                Address address = new Address(Locale.US);
                address.setLocality("Mexico City");
                address.setCountryName("Mexico");
                address.setLatitude(latitude);
                address.setLongitude(-99.13);
                addresses.add(address);
            }
            return addresses;
        }
    }

    @Test
    public void myOffersWithoutLicenceAsksToPay() {
        User user = logInNewUser("secret19");
        // The offer is active and priced at 4200 at (25.1, -100.1).
        saveOffer(user, 25.1, -100.1, 4200);
        MyOffersActivity activity = openMyOffers();
        ListView list = activity.findViewById(R.id.offers_list);
        assertEquals(1, list.getAdapter().getCount());
        // The new-offer button is hidden without a licence. assertRefused still clicks it, because
        // performClick runs the listener even on a view that is GONE.
        assertEquals(View.GONE, activity.findViewById(R.id.new_offer).getVisibility());

        // The licence prompt is the first dialog the screen showed.
        AlertDialog gate = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals(context.getString(R.string.not_valid_license), title(gate));
        // The positive button sends the user to the licence payment screen.
        gate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertEquals(PayPalLicensePaymentActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Coming back without paying still blocks new offers.
        assertRefused(activity);
    }

    @Test
    public void myOffersLimitDependsOnTheLicenceType() {
        User user = logInNewUser("secret19b");
        // A type 3 licence with no offers lets the first offer start map selection in rent mode.
        giveLicence(PaymentType.LICENSE_TYPE_3);
        MyOffersActivity first = openMyOffers();
        first.findViewById(R.id.new_offer).performClick();
        Intent rent = shadowOf(first).getNextStartedActivity();
        assertEquals(MapSelectionActivity.TYPE_RENT, rent.getIntExtra(MapSelectionActivity.TYPE, -1));

        // Licence types up to 3 allow one offer, higher ones five
        saveOffer(user, 25.2, -100.2, 3000);
        assertRefused(openMyOffers());
        // A type 4 licence on the same user allows the next offer.
        giveLicence(PaymentType.LICENSE_TYPE_4);
        MyOffersActivity fourth = openMyOffers();
        fourth.findViewById(R.id.new_offer).performClick();
        assertEquals(MapSelectionActivity.class.getName(),
                shadowOf(fourth).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void returnModeHandsBackThePreselectedPoint() {
        logInNewUser("secret20");
        // Without a TYPE extra the screen returns the point it was given instead of starting an
        // offer.
        Intent intent = new Intent(context, MapSelectionActivity.class)
                .putExtra(MapSelectionActivity.LATITUDE, 19.42).putExtra(MapSelectionActivity.LONGITUDE, -99.16);
        MapSelectionActivity activity = Robolectric.buildActivity(MapSelectionActivity.class, intent).setup().get();
        activity.findViewById(R.id.continue_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result is a two-element array [latitude, longitude], compared with zero tolerance.
        assertArrayEquals(new double[]{19.42, -99.16}, shadowOf(activity).getResultIntent().getDoubleArrayExtra("location"), 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rentModeChecksTheLicenceAndHandsThePointToTheNewOffer() {
        User user = logInNewUser("secret20b");
        // With no licence, rent mode first shows the licence prompt.
        open(MapSelectionActivity.TYPE_RENT);
        AlertDialog gate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.not_valid_license), title(gate));

        // With a licence the offer count is checked in the background
        PausedExecutorService background = new PausedExecutorService();
        // From here on AsyncTasks are queued in this executor and wait until runAll.
        ShadowPausedAsyncTask.overrideExecutor(background);
        giveLicence(PaymentType.LICENSE_TYPE_1);
        MapSelectionActivity licensed = open(MapSelectionActivity.TYPE_RENT);
        // Opening rent mode with a licence starts exactly one background task, the offer count
        // check.
        assertEquals(1, background.runAll());
        // Idling the main looper delivers the task's result to the screen.
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is still the earlier prompt, so the check allowed the user and opened
        // no dialog.
        assertSame(gate, ShadowAlertDialog.getLatestAlertDialog());
        // A long press picks the point that continue then passes on.
        licensed.onMapLongClick(new LatLng(19.35, -99.15));
        licensed.findViewById(R.id.continue_button).performClick();
        Intent edit = shadowOf(licensed).getNextStartedActivity();
        assertEquals(EditOfferActivity.class.getName(), edit.getComponent().getClassName());
        // EditOfferActivity gets the chosen point as [latitude, longitude].
        assertArrayEquals(new double[]{19.35, -99.15}, edit.getDoubleArrayExtra(EditOfferActivity.OFFER_LOCATION), 0);

        // A type 1 licence with one offer saved is full, so the next check ends in the
        // offers-not-available dialog.
        saveOffer(user, 25.3, -100.3, 3000);
        open(MapSelectionActivity.TYPE_RENT);
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.offers_not_available), title(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void searchFiltersAreSavedAndSentByTheNextMapSearch() {
        User user = logInNewUser("secret20c");
        // The three offers sit within a few ten-thousandths of a degree of the search point. They
        // differ only in price (3000 or 9000) and in whether one allows drinks.
        Offer cheap = saveOffer(user, 26.3013, -98.2035, 3000);
        saveOffer(user, 26.3014, -98.2033, 9000);
        saveOffer(user, 26.3011, -98.2036, 3000, new Flag(FlagType.DRINK.getValue(), true));

        MapSelectionActivity activity = open(MapSelectionActivity.TYPE_SEARCH);
        LatLng point = new LatLng(26.3012, -98.2034);
        activity.onMapLongClick(point);
        // In search mode continue opens the filters dialog instead of finishing.
        activity.findViewById(R.id.continue_button).performClick();
        AlertDialog filters = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) filters.findViewById(R.id.max_monthly_payment)).setText("5000");
        ((RadioGroup) filters.findViewById(R.id.drink)).check(R.id.drink_false);
        ((RadioGroup) filters.findViewById(R.id.gender)).check(R.id.gender_female);
        // Accepting the dialog saves the filters and the point, then closes the screen.
        filters.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(activity::isFinishing);
        assertEquals(5000, Preferences.getConfigurationMaxPrice(context));
        // "Drink: false" is stored as 0, and the pets filter, left untouched, stays at -1.
        assertEquals(0, Preferences.getConfigurationAlcoholDrinks(context));
        assertEquals(PreferredGender.FEMALE, Preferences.getConfigurationPreferredGender(context));
        assertEquals(-1, Preferences.getConfigurationPets(context));
        assertEquals(point, Preferences.getLastCoordinate(context));

        // The dearer offer and the one allowing drinks are not found
        GoogleMap map = map(Robolectric.buildActivity(RootActivity.class).setup().get());
        waitFor(() -> !map.getMarkers().isEmpty());
        assertEquals(1, map.getMarkers().size());
        assertEquals(new LatLng(cheap.getLatitude(), cheap.getLongitude()), map.getMarkers().get(0).getPosition());
    }

    @Test
    public void pointIsChosenByAddressOrByMyLocation() {
        logInNewUser("secret20d");
        MapSelectionActivity activity = open(MapSelectionActivity.TYPE_SEARCH);
        GoogleMap map = map(activity);
        View next = activity.findViewById(R.id.next_option);
        View use = activity.findViewById(R.id.continue_button);
        ((EditText) activity.findViewById(R.id.address_to_find)).setText("Reforma 222");
        // The address lookup puts one marker on the map for each of the geocoder's two results.
        activity.findViewById(R.id.find_address).performClick();
        waitFor(() -> map.getMarkers().size() == 2);
        // The screen appends ",México" to the typed address before geocoding.
        assertEquals("Reforma 222,México", TwoResultsGeocoder.query);
        assertEquals(View.VISIBLE, next.getVisibility());
        // Continue stays hidden until a result marker is picked, and the next button steps through
        // the results.
        assertEquals(View.GONE, use.getVisibility());
        List<Marker> results = map.getMarkers();
        // The first press shows the second result's info window and the next press wraps round to
        // the first.
        next.performClick();
        assertTrue(results.get(1).isInfoWindowShown());
        next.performClick();
        assertTrue(results.get(0).isInfoWindowShown());
        // Tapping a result marker picks it and reveals continue.
        activity.onMarkerClick(results.get(1));
        assertEquals(View.VISIBLE, use.getVisibility());

        activity.onMyLocationButtonClick();
        Location fix = new Location("gps");
        fix.setLatitude(19.39);
        fix.setLongitude(-99.17);
        // After the my-location button, the next location fix is placed as the first marker on the
        // map.
        activity.onMyLocationChange(fix);
        assertEquals(new LatLng(19.39, -99.17), map.getMarkers().get(0).getPosition());
    }

    @Test
    public void flagTypeFromItsCode() {
        // Codes 1 to 4 map to DRINK, SMOKE, PARTY and PETS.
        assertEquals(FlagType.DRINK, FlagType.getFlagType(1));
        assertEquals(FlagType.SMOKE, FlagType.getFlagType(2));
        assertEquals(FlagType.PARTY, FlagType.getFlagType(3));
        assertEquals(FlagType.PETS, FlagType.getFlagType(4));
    }

    private MapSelectionActivity open(int type) {
        // The TYPE extra selects the mode, such as TYPE_RENT or TYPE_SEARCH.
        Intent intent = new Intent(context, MapSelectionActivity.class).putExtra(MapSelectionActivity.TYPE, type);
        return Robolectric.buildActivity(MapSelectionActivity.class, intent).setup().get();
    }

    private MyOffersActivity openMyOffers() {
        MyOffersActivity activity = Robolectric.buildActivity(MyOffersActivity.class).setup().get();
        // The offers have loaded once either the empty label shows or the list has an adapter.
        waitFor(() -> activity.findViewById(R.id.no_offers).getVisibility() == View.VISIBLE
                || ((ListView) activity.findViewById(R.id.offers_list)).getAdapter() != null);
        return activity;
    }

    private void assertRefused(MyOffersActivity activity) {
        // Clicking new offer must start no activity and must show the offers-not-available dialog.
        activity.findViewById(R.id.new_offer).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(context.getString(R.string.offers_not_available), title(ShadowAlertDialog.getLatestAlertDialog()));
    }

    private static String title(AlertDialog dialog) {
        // A dismissed dialog gives null, so comparing it with an expected title fails.
        return dialog.isShowing() ? String.valueOf(shadowOf(dialog).getTitle()) : null;
    }

    private static GoogleMap map(FragmentActivity activity) {
        // The map comes from the fragment with id R.id.map.
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    /** The test's own licence for the logged user: valid for a month, of the given type. */
    private void giveLicence(PaymentType type) {
        User user = Preferences.getUserLogged(context);
        // Thirty days in milliseconds is 2,592,000,000, which is more than Integer.MAX_VALUE
        // (2,147,483,647). The 30L keeps the product in long arithmetic so it does not overflow.
        user.setLicenceDate(new Date(System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000));
        user.setPaymentType(type);
        // The user is written back so the app reads the licence from Preferences.
        Preferences.setUserLogged(user, context);
    }

    private Offer saveOffer(User user, double latitude, double longitude, int monthlyPayment, Flag... flags) {
        // The offer is active and its address carries the price, such as "Calle 3000", so offers
        // are easy to tell apart.
        Offer offer = new Offer(0, user, "Calle " + monthlyPayment, "06600", latitude, longitude, false,
                PreferredGender.INDISTINCT, "A room", monthlyPayment, true, null, null, 0);
        // With no flags passed, the offer gets an empty flag list.
        offer.setFlags(Arrays.asList(flags));
        return new OfferService(context).saveOffer(user, offer);
    }
}
