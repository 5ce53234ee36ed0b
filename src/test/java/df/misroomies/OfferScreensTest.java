/*
 * Checks the offer detail screen, the location screen and the report form. Static helpers save an
 * offer at a fixed point through OfferService, open the offer screen and wait until its address
 * has loaded, fetch the map fragment's GoogleMap, read a TextView and read the latest alert's
 * message. The tests save an offer as one user and then view it as another user or logged out, so
 * login gating, the owner's contact, visit counting, reporting and map taps can be checked. The
 * report test also checks the form's width and that it refuses an empty reason.
 */
package df.misroomies;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import df.misroomies.activities.impl.LogInActivity;
import df.misroomies.activities.impl.OfferActivity;
import df.misroomies.activities.impl.ReportOfferActivity;
import df.misroomies.activities.impl.ShowLocationActivity;
import df.misroomies.model.Flag;
import df.misroomies.model.Offer;
import df.misroomies.model.Photo;
import df.misroomies.model.User;
import df.misroomies.model.enums.FlagType;
import df.misroomies.model.enums.PreferredGender;
import df.misroomies.services.Preferences;
import df.misroomies.services.impl.OfferService;

import java.util.Arrays;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OfferScreensTest extends AppTestCase {

    /** Saves an offer of the owner at (19.4, -99.1) through the app's service; returns its id. */
    static int saveOffer(Context context, User owner, PreferredGender gender, Photo photo, Flag... flags) {
        // Id 0 marks a new offer, and the id the service hands back is returned.
        Offer offer = new Offer(0);
        offer.setAddress("Roma 12");
        offer.setCp("06700");
        offer.setLatitude(19.4);
        offer.setLongitude(-99.1);
        offer.setMonthlyPayment(3500);
        offer.setPreferredGender(gender);
        offer.setFlags(Arrays.asList(flags));
        // A null photo gives an empty list, and a given photo gives a one-element list.
        offer.setPhotos(photo == null ? new ArrayList<Photo>() : Arrays.asList(photo));
        return new OfferService(context).saveOffer(owner, offer).getId();
    }

    static OfferActivity openOffer(int id) {
        Intent intent = new Intent().putExtra(OfferActivity.OFFER_ID, id);
        OfferActivity activity = Robolectric.buildActivity(OfferActivity.class, intent).setup().get();
        TextView address = activity.findViewById(R.id.address);
        // A non-empty address is the sign that the offer has loaded.
        waitFor(() -> address.getText().length() > 0);
        return activity;
    }

    static GoogleMap mapOf(FragmentActivity activity) {
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String latestDialogMessage() {
        // This reads the message of the most recent alert, whether or not it is still showing.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void offerShowsItsDataAndRegistersTheClick() {
        User owner = logInNewUser("secret");
        // The offer has one 3-byte photo, DRINK allowed and SMOKE not allowed.
        int id = saveOffer(context, owner, PreferredGender.FEMALE, new Photo(0, new byte[]{1, 2, 3}),
                new Flag(FlagType.DRINK.getValue(), true), new Flag(FlagType.SMOKE.getValue(), false));
        // A second user logs in, so the opening below counts as a visit by someone else.
        User visitor = logInNewUser("secret");

        OfferActivity activity = openOffer(id);
        assertEquals("Roma 12", text(activity, R.id.address));
        assertEquals("ANA LOPEZ", text(activity, R.id.contact_info));
        assertEquals("1 photo", text(activity, R.id.number_photos));
        LinearLayout flags = activity.findViewById(R.id.flags_icons);
        // The expected order is gender first, then the flags in their saved order. FEMALE shows as
        // only_women, DRINK true as drink and SMOKE false as no_smoke.
        int[] icons = {R.string.only_women, R.string.drink, R.string.no_smoke};
        assertEquals(icons.length, flags.getChildCount());
        for (int i = 0; i < icons.length; i++)
            assertEquals(context.getString(icons[i]), flags.getChildAt(i).getContentDescription());

        OfferService service = new OfferService(context);
        // The visit is recorded asynchronously, so the test waits until the service reports
        // exactly one.
        waitFor(() -> service.getOffer(visitor, id).getVisitsFormatted(context).equals("1 visits"));
    }

    @Test
    public void contactReportAndMapOfAnOffer() {
        User owner = logInNewUser("secret");
        int id = saveOffer(context, owner, PreferredGender.INDISTINCT, null);
        // Storing a null user logs out, so contacting and reporting must ask for a login.
        Preferences.setUserLogged(null, context);

        OfferActivity activity = openOffer(id);
        // With no flags and INDISTINCT gender the icon row is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.flags_icons).getVisibility());
        activity.findViewById(R.id.contact_info).performClick();
        assertEquals(context.getString(R.string.must_login), latestDialogMessage());
        activity.findViewById(R.id.report_offer).performClick();
        AlertDialog mustLogIn = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.must_login), latestDialogMessage());
        // Accepting the login prompt goes to LogInActivity once the main looper has run the click.
        mustLogIn.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LogInActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        logInNewUser("secret");
        // The same screen, once a user is logged in, shows the owner's email instead of the
        // prompt.
        activity.findViewById(R.id.contact_info).performClick();
        assertTrue(latestDialogMessage().contains(owner.getEmail()));
        activity.findViewById(R.id.report_offer).performClick();
        Intent report = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReportOfferActivity.class.getName(), report.getComponent().getClassName());
        // The report screen gets the offer's id under its own OFFER_ID key.
        assertEquals(id, report.getIntExtra(ReportOfferActivity.OFFER_ID, 0));

        // The offer's marker opens ShowLocationActivity, passing [latitude, longitude] as one
        // double array under the LATITUDE key.
        activity.onMarkerClick(mapOf(activity).getMarkers().get(0));
        Intent location = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowLocationActivity.class.getName(), location.getComponent().getClassName());
        assertArrayEquals(new double[]{19.4, -99.1}, location.getDoubleArrayExtra(ShowLocationActivity.LATITUDE), 1e-9);
    }

    @Test
    public void showLocationOpensAtThePointAndClosesOnMarkerTap() {
        // The LATITUDE extra carries both coordinates, matching what the offer screen sends.
        Intent intent = new Intent().putExtra(ShowLocationActivity.LATITUDE, new double[]{19.4, -99.1});
        ShowLocationActivity activity = Robolectric.buildActivity(ShowLocationActivity.class, intent).setup().get();
        GoogleMap map = mapOf(activity);
        assertEquals(new LatLng(19.4, -99.1), map.getCameraPosition().target);
        Marker marker = map.getMarkers().get(0);
        assertEquals(new LatLng(19.4, -99.1), marker.getPosition());
        assertNotNull(marker.getIcon());
        // Tapping the marker closes the screen.
        activity.onMarkerClick(marker);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reportNeedsAReason() {
        User owner = logInNewUser("secret");
        int id = saveOffer(context, owner, PreferredGender.INDISTINCT, null);
        Intent intent = new Intent().putExtra(ReportOfferActivity.OFFER_ID, id);
        ReportOfferActivity activity = Robolectric.buildActivity(ReportOfferActivity.class, intent).setup().get();
        // Portrait: the form takes 80% of the screen's width and fits on it.
        int screen = activity.getResources().getDisplayMetrics().widthPixels;
        // The cast truncates. A 481-pixel screen gives 384.8, so the expected width is 384.
        assertEquals((int) (screen * 0.8), activity.findViewById(R.id.main_layout).getLayoutParams().width);

        // With an empty reason the form shows must_give_reason and stays open.
        activity.findViewById(R.id.report_offer).performClick();
        assertEquals(context.getString(R.string.must_give_reason), latestDialogMessage());
        assertFalse(activity.isFinishing());

        ((EditText) activity.findViewById(R.id.reason)).setText("Fake photos");
        activity.findViewById(R.id.report_offer).performClick();
        // Once a reason is given, the report is sent in the background and the screen closes,
        // showing the thank-you message.
        waitFor(activity::isFinishing);
        assertEquals(context.getString(R.string.you_have_helped), latestDialogMessage());
    }
}
