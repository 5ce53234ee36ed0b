/*
 * Robolectric tests of ProfileActivity for a user stored as logged in through Preferences. They
 * check the fields the screen fills, the licence dialog, which activity each button or list item
 * starts, saving edits when the screen is destroyed, the password dialog and log-out. Most tests
 * wait for the licence prompt before acting, because the dialog comes up later than setup() and
 * could otherwise replace a dialog the test is reading. The helpers read the next started intent
 * and test whether the latest dialog is that prompt.
 */
package df.misroomies;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.facebook.Session;

import df.misroomies.activities.impl.EditOfferActivity;
import df.misroomies.activities.impl.PayPalLicensePaymentActivity;
import df.misroomies.activities.impl.ProfileActivity;
import df.misroomies.model.User;
import df.misroomies.model.enums.Gender;
import df.misroomies.model.enums.PreferredGender;
import df.misroomies.services.Preferences;
import df.misroomies.services.impl.UserService;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static df.misroomies.OfferScreensTest.latestDialogMessage;
import static df.misroomies.OfferScreensTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTestCase {

    private static String started(ProfileActivity activity) {
        // Robolectric removes each intent it hands back, so two calls check two separate starts,
        // and a call with nothing started fails on the null.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static boolean prompted() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog is null before any dialog has shown. The title is compared as text so
        // that any CharSequence matches the licence string.
        return dialog != null && dialog.getContext().getString(R.string.not_valid_license)
                .equals(String.valueOf(shadowOf(dialog).getTitle()));
    }

    @Test
    public void profileShowsTheUserAndPromptsForALicence() {
        logInNewUser("secret");
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals("Ana Maria", text(activity, R.id.names));
        assertEquals("04/05/1990", text(activity, R.id.birthday));
        assertEquals(context.getString(R.string.no_license_yet), text(activity, R.id.license_expires));
        assertEquals("BUY", text(activity, R.id.expand_license));

        waitFor(ProfileTest::prompted);
        // Accepting the prompt must open the payment screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted to the main looper so that the start caused by the click is
        // recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PayPalLicensePaymentActivity.class.getName(), started(activity));
        // The earlier intent was already taken by started(), so this checks a second, separate
        // start from the BUY button.
        activity.findViewById(R.id.expand_license).performClick();
        assertEquals(PayPalLicensePaymentActivity.class.getName(), started(activity));
        // Creating an offer is offered even without a licence.
        assertTrue(activity.findViewById(R.id.new_offer).isShown());
        activity.findViewById(R.id.new_offer).performClick();
        assertEquals(EditOfferActivity.class.getName(), started(activity));
    }

    @Test
    public void licenceStatesAndOwnOffers() {
        User user = logInNewUser("secret");
        int id = OfferScreensTest.saveOffer(context, user, PreferredGender.INDISTINCT, null);
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        // 86,400,000 ms is one day, so the licence ran out 24 hours ago.
        Date expired = new Date(System.currentTimeMillis() - 86400000L);
        user.setLicenceDate(expired);
        Preferences.setUserLogged(user, context);
        // Built after the preferences change so the screen reads the expired date.
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals(context.getString(R.string.your_license_expired) + " " + format.format(expired),
                text(activity, R.id.license_expires));
        // An expired licence prompts just as a missing one does.
        waitFor(ProfileTest::prompted);
        ListView offers = activity.findViewById(R.id.offers_list);
        assertTrue(offers.isShown());
        // Position 0 is the only offer this user owns. OFFER_ID falls back to 0, which no saved
        // offer is expected to have.
        offers.performItemClick(null, 0, 0);
        assertEquals(id, shadowOf(activity).getNextStartedActivity().getIntExtra(EditOfferActivity.OFFER_ID, 0));

        // The long factor makes the product long: 30 days is 2,592,000,000 ms, past the int
        // maximum of 2,147,483,647.
        Date valid = new Date(System.currentTimeMillis() + 30 * 86400000L);
        user.setLicenceDate(valid);
        Preferences.setUserLogged(user, context);
        // Clears the first screen's prompt so that prompted() sees only dialogs from the new
        // screen.
        ShadowAlertDialog.reset();
        activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals(context.getString(R.string.your_license_expires) + " " + format.format(valid),
                text(activity, R.id.license_expires));
        assertEquals("EXTEND", text(activity, R.id.expand_license));
        ListView list = activity.findViewById(R.id.offers_list);
        // The own offers load in the background; the list is checked only once its adapter is set.
        waitFor(() -> list.getAdapter() != null);
        // Tasks run one after another: once this one is done, a prompt would have shown.
        AsyncTask<Void, Void, Void> last = new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... none) { return null; }
        }.execute();
        waitFor(() -> last.getStatus() == AsyncTask.Status.FINISHED);
        assertFalse(prompted());
    }

    @Test
    public void editsAreSavedOnLeaving() {
        User user = logInNewUser("secret");
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class).setup();
        waitFor(ProfileTest::prompted);
        ((EditText) controller.get().findViewById(R.id.names)).setText("Rosa Elena");
        // Leaving the screen is what saves the edit; the toast confirms the save has finished.
        controller.pause().stop().destroy();
        waitFor(() -> context.getString(R.string.profile_updated).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Rosa Elena", Preferences.getUserLogged(context).getNames());
        // Checks the stored account too, still signed in with the old password.
        assertEquals("Rosa Elena", new UserService(context).validateUser(user.getEmail(), "secret").getNames());
    }

    @Test
    public void aUserWithoutBirthdayOpensAndSavesTheProfile() {
        // As a Facebook account that shares no birthday
        Preferences.setUserLogged(new UserService(context).registerUser("Ana Maria", "Lopez Ruiz",
                Gender.FEMALE, null, newEmail(), "5551234", "secret"), context);
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class).setup();
        waitFor(ProfileTest::prompted);
        // A user with no birthday shows an empty birthday field instead of failing.
        assertEquals("", text(controller.get(), R.id.birthday));
        ((EditText) controller.get().findViewById(R.id.names)).setText("Rosa Elena");
        controller.pause().stop().destroy();
        waitFor(() -> context.getString(R.string.profile_updated).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Rosa Elena", Preferences.getUserLogged(context).getNames());
    }

    @Test
    public void changePassword() {
        User user = logInNewUser("old-pass");
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        waitFor(ProfileTest::prompted);
        activity.findViewById(R.id.change_password).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's fields sit at odd child positions 1, 3 and 5; the even positions are
        // skipped.
        LinearLayout fields = (LinearLayout) shadowOf(dialog).getView();
        Button change = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        change.performClick();
        // With every field empty the dialog refuses and shows a toast.
        assertEquals(context.getString(R.string.incomplete_fields), ShadowToast.getTextOfLatestToast());
        String[] typed = {"old-pass", "new-pass", "other"};
        for (int i = 0; i < 3; i++)
            ((EditText) fields.getChildAt(2 * i + 1)).setText(typed[i]);
        change.performClick();
        // The new password and the confirmation differ.
        assertEquals(context.getString(R.string.password_not_match), ShadowToast.getTextOfLatestToast());
        ((EditText) fields.getChildAt(5)).setText("new-pass");
        change.performClick();
        // Success is reported in a dialog, not in a toast.
        waitFor(() -> context.getString(R.string.password_changed).equals(latestDialogMessage()));
        assertEquals(user.getId(), new UserService(context).validateUser(user.getEmail(), "new-pass").getId());
    }

    @Test
    public void logOutClosesTheFacebookSession() {
        logInNewUser("secret");
        // Marks the log-in as a Facebook one and installs a session, so log-out has a session to
        // close.
        Preferences.setUserLoggedWithFB(true, context);
        Session session = new Session(context);
        Session.setActiveSession(session);
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        waitFor(ProfileTest::prompted);
        shadowOf(activity).clickMenuItem(R.id.action_logout);
        // The active session is a static field, so it is cleared before other tests run.
        Session.setActiveSession(null);
        assertNull(Preferences.getUserLogged(context));
        assertTrue(session.isClosed());
        assertFalse(Preferences.isUserLoggedWithFB(context));
        assertTrue(activity.isFinishing());
    }
}
