/*
 * Runs the root map screen under Robolectric to check that offers near the last saved coordinate
 * show up as markers with an icon for each state. It also checks that tapping a marker opens the
 * offer or shows a toast, and that camera moves start new searches and save the new target only at
 * zoom 12 or above, or when a filter is set. Helpers save offers through the app's service at
 * random points, find markers by exact position, compare icon bitmaps with drawables and animate
 * the camera. A shadowed geocoder that knows one address drives the address search test.
 */
package df.misroomies;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.widget.SearchView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import df.misroomies.activities.impl.OfferActivity;
import df.misroomies.activities.impl.RootActivity;
import df.misroomies.classes.Configurations;
import df.misroomies.model.Offer;
import df.misroomies.model.User;
import df.misroomies.model.enums.PreferredGender;
import df.misroomies.services.Preferences;
import df.misroomies.services.impl.OfferService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import static df.misroomies.StartTest.mapOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MapSearchTest extends AppTestCase {

    /** The device's geocoder: knows one address. */
    @Implements(Geocoder.class)
    public static class OneAddressGeocoder {
        /**
         * While this shadow is active it replaces Geocoder.getFromLocationName. It ignores
         * maxResults and gives one address at (19.427, -99.1677) only for an exact, case-sensitive
         * match, and an empty list for any other name. A null name throws NullPointerException
         * from equals.
         */
        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            List<Address> found = new ArrayList<Address>();
            if (name.equals("Paseo de la Reforma 222")) {
                Address address = new Address(Locale.US);
                address.setLatitude(19.427);
                address.setLongitude(-99.1677);
                found.add(address);
            }
            return found;
        }
    }

    // A fresh spot in Mexico, so offers saved by other tests stay out of sight
    private static LatLng freshPoint() {
        // Latitude falls in [15, 25) and longitude in [-108, -96). For example, Math.random()
        // returning 0.5 both times gives (20, -102).
        return new LatLng(15 + Math.random() * 10, -108 + Math.random() * 12);
    }

    /**
     * The offer gets id 0 and fixed address, postal code, gender and description, so only
     * position, price and the active flag vary between offers. The assertion fails the test at
     * once if the service saved nothing.
     */
    private Offer save(User owner, LatLng at, int price, boolean active) {
        Offer offer = new OfferService(context).saveOffer(owner, new Offer(0, owner, "Calle 5", "06600",
                at.latitude, at.longitude, false, PreferredGender.INDISTINCT, "Cuarto", price, active, null, null, 0));
        assertNotNull(offer);
        return offer;
    }

    /**
     * Compares LatLng values exactly, which works because markers are placed at the offer's stored
     * coordinates. It returns every match rather than a boolean so callers can also catch a
     * duplicated marker.
     */
    private static List<Marker> markersAt(GoogleMap map, Offer offer) {
        List<Marker> found = new ArrayList<Marker>();
        for (Marker marker : map.getMarkers()) {
            if (marker.getPosition().equals(new LatLng(offer.getLatitude(), offer.getLongitude()))) found.add(marker);
        }
        return found;
    }

    /**
     * Scales the drawable to the icon's own width and height without filtering before the
     * pixel-by-pixel sameAs, so an icon drawn at another size still matches its resource.
     */
    private boolean hasIcon(Marker marker, int drawableId) {
        Bitmap icon = marker.getIcon().getBitmap();
        return icon.sameAs(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), drawableId),
                icon.getWidth(), icon.getHeight(), false));
    }

    private static void moveCamera(GoogleMap map, LatLng target, int zoom) {
        // Bearing and tilt are 0, so only the target and zoom change, and the zoom is a whole
        // level.
        map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(target, zoom, 0, 0)));
    }

    @Test
    public void searchShowsVisibleOffersAndOpensThem() {
        User owner = logInNewUser("secret1");
        LatLng point = freshPoint();
        // The first offer is 0.001° north and active. The second is 0.001° east and inactive. The
        // third is 0.3° north, about 33 km, far enough to fall outside the searched area.
        Offer free = save(owner, new LatLng(point.latitude + 0.001, point.longitude), 3000, true);
        Offer taken = save(owner, new LatLng(point.latitude, point.longitude + 0.001), 3000, false);
        Offer outside = save(owner, new LatLng(point.latitude + 0.3, point.longitude), 3000, true);
        // The screen starts its first search from this saved coordinate.
        Preferences.setLastCoordinate(point, context);

        RootActivity activity = Robolectric.buildActivity(RootActivity.class).setup().get();
        GoogleMap map = mapOf(activity);
        // Both the active and the inactive offer must appear, each exactly once.
        waitFor(() -> markersAt(map, free).size() == 1 && markersAt(map, taken).size() == 1);
        assertTrue(markersAt(map, outside).isEmpty());
        Marker freeMarker = markersAt(map, free).get(0), takenMarker = markersAt(map, taken).get(0);
        assertTrue(hasIcon(freeMarker, R.drawable.offer_available));
        // This check shows that hasIcon tells the two drawables apart, so the positive checks mean
        // something.
        assertFalse(hasIcon(freeMarker, R.drawable.offer_occupied));
        assertTrue(hasIcon(takenMarker, R.drawable.offer_occupied));

        // Tapping an available offer opens OfferActivity and passes the offer's id in the "id"
        // extra.
        activity.onMarkerClick(freeMarker);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(OfferActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(free.getId(), opened.getIntExtra("id", 0));
        activity.onMarkerClick(takenMarker);
        // An occupied offer opens nothing and only shows the occupied toast.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(context.getString(R.string.offer_occupied), ShadowToast.getTextOfLatestToast());

        // A new search over the same place adds the new offer only
        Offer later = save(owner, new LatLng(point.latitude - 0.001, point.longitude), 3000, true);
        // The camera moves 0.0005° south of the first point, and that target becomes the new saved
        // coordinate.
        LatLng moved = new LatLng(point.latitude - 0.0005, point.longitude);
        moveCamera(map, moved, 12);
        waitFor(() -> markersAt(map, later).size() == 1);
        assertEquals(moved, Preferences.getLastCoordinate(context));
        // The earlier offers are still there exactly once, so the repeated search did not
        // duplicate their markers.
        assertEquals(1, markersAt(map, free).size());
        assertEquals(1, markersAt(map, taken).size());

        // Below zoom 12 without filters nothing is saved or searched
        moveCamera(map, new LatLng(outside.getLatitude(), outside.getLongitude()), 11);
        waitFor(() -> true);
        // The coordinate is still the one from the zoom-12 move, so the zoom-11 move was ignored.
        assertEquals(moved, Preferences.getLastCoordinate(context));
    }

    @Test
    public void filterLowersThresholdAndReachesSearch() {
        // Setting a maximum price before the screen opens counts as an active filter.
        Preferences.setConfigurationMaxPrice(4000, context);
        User owner = logInNewUser("secret2");
        LatLng point = freshPoint();
        Offer cheap = save(owner, new LatLng(point.latitude + 0.001, point.longitude), 3500, true);
        Offer dear = save(owner, new LatLng(point.latitude, point.longitude + 0.001), 4500, true);

        RootActivity activity = Robolectric.buildActivity(RootActivity.class).setup().get();
        GoogleMap map = mapOf(activity);
        // Zoom 10 is below the threshold of 12, but the filter still lets the search run and the
        // target be saved.
        moveCamera(map, point, 10);
        waitFor(() -> markersAt(map, cheap).size() == 1);
        // At 4500 this offer is above the 4000 limit and gets no marker.
        assertTrue(markersAt(map, dear).isEmpty());
        assertEquals(point, Preferences.getLastCoordinate(context));
    }

    @Test
    @Config(shadows = OneAddressGeocoder.class)
    public void addressSearchMovesCamera() {
        RootActivity activity = Robolectric.buildActivity(RootActivity.class).setup().get();
        GoogleMap map = mapOf(activity);
        SearchView search = (SearchView) activity.findViewById(R.id.addresSearchView);
        // Passing true submits the query, which triggers the screen's address lookup.
        search.setQuery("Paseo de la Reforma 222", true);
        waitFor(() -> map.getCameraPosition().zoom == Configurations.ZOOM_SPECIFIC_POINT);
        assertEquals(new LatLng(19.427, -99.1677), map.getCameraPosition().target);

        // The geocoder finds no address for this query, so a toast appears and the camera stays on
        // the previous address.
        search.setQuery("Nowhere 0", true);
        waitFor(() -> context.getString(R.string.no_location_found).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(new LatLng(19.427, -99.1677), map.getCameraPosition().target);
    }
}
