/*
 * Exercises log-in, registration, Facebook sign-in and the log-in gates, against the loopback
 * server. openLogIn builds LogInActivity with or without RETURN_RESULT. With it a successful
 * log-in finishes with RESULT_OK; without it the screen finishes with RESULT_CANCELED though the
 * user is stored. showsMessage checks that the latest dialog is open and shows a given string, and
 * network steps are polled with waitFor. The Facebook test swaps the profile Session hands back
 * and clears it in a finally block. The last test checks the title font, the sliding animation of
 * toggleContents, and that the search map screen sends a logged-out user to log in.
 */
package df.misroomies;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.TextPaint;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.model.GraphUser;

import df.misroomies.activities.impl.AboutActivity;
import df.misroomies.activities.impl.EditOfferActivity;
import df.misroomies.activities.impl.LogInActivity;
import df.misroomies.activities.impl.ProfileActivity;
import df.misroomies.activities.impl.RootActivity;
import df.misroomies.activities.impl.old.MapSelectionActivity;
import df.misroomies.classes.CustomTypefaceSpan;
import df.misroomies.model.User;
import df.misroomies.model.enums.Gender;
import df.misroomies.services.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LogInTest extends AppTestCase {

    private LogInActivity openLogIn(boolean returnResult) {
        // RETURN_RESULT decides whether a successful log-in reports RESULT_OK or leaves the
        // default RESULT_CANCELED.
        Intent intent = new Intent(context, LogInActivity.class).putExtra(LogInActivity.RETURN_RESULT, returnResult);
        return Robolectric.buildActivity(LogInActivity.class, intent).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private boolean showsMessage(int messageId) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The null check covers the case where no dialog was ever created; isShowing rules out a
        // dismissed one.
        return dialog != null && dialog.isShowing()
                && context.getString(messageId).equals(shadowOf(dialog).getMessage().toString());
    }

    private static String className(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void drawerMenuAsksForLogInThenOpensChoice() {
        User user = logInNewUser("secret1");
        // The account exists on the server, but the app now has no logged user.
        Preferences.logOutUser(context);
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        ListView menu = (ListView) root.findViewById(R.id.left_drawer);

        // Logged out, menu position 2 opens About directly, while positions 1 and 0 start
        // LogInActivity for a result.
        menu.performItemClick(null, 2, 2);
        Intent about = shadowOf(root).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), className(about));
        AboutActivity aboutActivity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        Typeface font = ((TextView) aboutActivity.findViewById(R.id.about)).getTypeface();
        assertNotNull(font);
        // The about text must use a loaded font, not the default one.
        assertNotEquals(Typeface.DEFAULT, font);

        menu.performItemClick(null, 1, 1);
        // Reading position 1's request takes it off the queue, so the next read returns position
        // 0's request.
        assertEquals(LogInActivity.class.getName(), className(shadowOf(root).getNextStartedActivityForResult().intent));
        menu.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult logInRequest = shadowOf(root).getNextStartedActivityForResult();
        assertEquals(RootActivity.LOG_IN, logInRequest.requestCode);
        // Only position 0's request is checked for the LOG_IN code and RETURN_RESULT set to true.
        assertTrue(logInRequest.intent.getBooleanExtra(LogInActivity.RETURN_RESULT, false));

        // A cancelled log in opens nothing
        shadowOf(root).clearNextStartedActivities();
        shadowOf(root).receiveResult(logInRequest.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(root).getNextStartedActivity());

        LogInActivity logIn = Robolectric.buildActivity(LogInActivity.class, logInRequest.intent).setup().get();
        type(logIn, R.id.email, user.getEmail());
        type(logIn, R.id.password, "secret1");
        logIn.findViewById(R.id.log_in).performClick();
        // Log-in runs in the background, so the test waits for the screen to finish.
        waitFor(logIn::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(logIn).getResultCode());
        assertEquals(user.getId(), Preferences.getUserLogged(context).getId());

        // Handing RESULT_OK back makes the root open the choice that asked for log-in, here
        // ProfileActivity for position 0.
        shadowOf(root).receiveResult(logInRequest.intent, Activity.RESULT_OK, null);
        assertEquals(ProfileActivity.class.getName(), className(shadowOf(root).getNextStartedActivity()));
        View row = menu.getAdapter().getView(0, null, menu);
        // The first row now shows the first word of the given names and of the last names,
        // upper-cased.
        assertEquals("ANA LOPEZ", ((TextView) row.findViewById(R.id.title)).getText().toString());
        // Once logged in, position 1 opens EditOfferActivity directly instead of asking for
        // log-in.
        menu.performItemClick(null, 1, 1);
        assertEquals(EditOfferActivity.class.getName(), className(shadowOf(root).getNextStartedActivity()));
    }

    @Test
    public void logInReportsIncompleteAndWrongCredentials() {
        User user = logInNewUser("secret2");
        Preferences.logOutUser(context);
        LogInActivity logIn = openLogIn(false);
        logIn.findViewById(R.id.log_in).performClick();
        // Empty fields are reported at once, without a server call, so no waiting is needed.
        assertTrue(showsMessage(R.string.incomplete_fields));

        type(logIn, R.id.email, user.getEmail());
        type(logIn, R.id.password, "wrong");
        logIn.findViewById(R.id.log_in).performClick();
        waitFor(() -> showsMessage(R.string.invalid_credentials));
        assertNull(Preferences.getUserLogged(context));
        // After a wrong password nothing is stored and the screen stays open for another try.
        assertFalse(logIn.isFinishing());

        // Without RETURN_RESULT the screen just closes
        type(logIn, R.id.password, "secret2");
        logIn.findViewById(R.id.log_in).performClick();
        waitFor(logIn::isFinishing);
        // With returnResult false, the code stays RESULT_CANCELED even though log-in succeeded.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(logIn).getResultCode());
        assertEquals(user.getId(), Preferences.getUserLogged(context).getId());
    }

    @Test
    public void registerFromLogInScreen() {
        String email = newEmail();
        LogInActivity logIn = openLogIn(true);
        type(logIn, R.id.names, "Luis Alberto");
        type(logIn, R.id.last_name, "Perez Soto");
        type(logIn, R.id.birthday, "04/05/1990");
        type(logIn, R.id.email, email);
        type(logIn, R.id.password, "secret3");
        logIn.findViewById(R.id.register).performClick();
        // Every field except phone is filled, and that is enough to be reported as incomplete.
        assertTrue(showsMessage(R.string.incomplete_fields));

        type(logIn, R.id.phone, "5550001");
        logIn.findViewById(R.id.register).performClick();
        waitFor(logIn::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(logIn).getResultCode());
        User user = Preferences.getUserLogged(context);
        assertEquals(email, user.getEmail());
        // No gender field is set in this test, yet the stored user must be MALE.
        assertEquals(Gender.MALE, user.getGender());
        // The cool name joins the first word of the given names with the first word of the last
        // names.
        assertEquals("Luis Perez", user.getCoolName());

        // The same email can't register twice
        Preferences.logOutUser(context);
        LogInActivity again = openLogIn(true);
        for (int id : new int[]{R.id.names, R.id.last_name, R.id.email, R.id.password, R.id.phone}) {
            // Copies the first form's fields. The birthday is typed separately below.
            type(again, id, ((EditText) logIn.findViewById(id)).getText().toString());
        }
        type(again, R.id.birthday, "04/05/1990");
        again.findViewById(R.id.register).performClick();
        // Registering a used email is reported with the invalid_credentials message, and nothing
        // is stored.
        waitFor(() -> showsMessage(R.string.invalid_credentials));
        assertNull(Preferences.getUserLogged(context));
    }

    @Test
    public void facebookLogInThroughSignIn() {
        final String email = newEmail();
        Session.setSignInProfile(new GraphUser() {
            public String getId() { return "fb" + email; }
            public String getFirstName() { return "Carla"; }
            public String getLastName() { return "Diaz"; }
            public String getBirthday() { return "12/31/1991"; }
            // Answers the email property with the test's address and every other property name
            // with "female".
            public Object getProperty(String name) { return name.equals("email") ? email : "female"; }
        });
        try {
            LogInActivity logIn = openLogIn(true);
            logIn.findViewById(R.id.log_in_facebook).performClick();
            // The flag is already set right after the click, before the background sign-in ends.
            assertTrue(LogInActivity.loggingFB);
            waitFor(logIn::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(logIn).getResultCode());
            assertEquals(email, Preferences.getUserLogged(context).getEmail());
            assertTrue(Preferences.isUserLoggedWithFB(context));
            // The flag is cleared again once the sign-in finishes.
            assertFalse(LogInActivity.loggingFB);

            Preferences.logOutUser(context);
            // With no profile, the same sign-in must end in facebook_error and leave no user
            // stored.
            Session.setSignInProfile(null);
            LogInActivity noProfile = openLogIn(true);
            noProfile.findViewById(R.id.log_in_facebook).performClick();
            waitFor(() -> showsMessage(R.string.facebook_error));
            assertNull(Preferences.getUserLogged(context));
            assertFalse(Preferences.isUserLoggedWithFB(context));
            // The flag is cleared on the error path as well.
            assertFalse(LogInActivity.loggingFB);
        } finally {
            // Resets the static profile even when an assertion fails, so no other test inherits
            // it.
            Session.setSignInProfile(null);
        }
    }

    /**
     * Sizes the animation for a 100x100 view and parent and starts it at time 0. It then samples
     * the transformation at fraction times the duration and returns the Y scale from its matrix;
     * for example, fraction 1 of a hiding slide gives 0.
     */
    private static float scaleY(Animation animation, float fraction) {
        animation.initialize(100, 100, 100, 100);
        animation.setStartTime(0);
        Transformation transformation = new Transformation();
        animation.getTransformation((long) (fraction * animation.getDuration()), transformation);
        float[] values = new float[9];
        transformation.getMatrix().getValues(values);
        return values[Matrix.MSCALE_Y];
    }

    @Test
    public void titleFontSlidingAndLogInGate() {
        LogInActivity logIn = openLogIn(false);
        CharSequence title = logIn.getActionBar().getTitle();
        assertEquals(context.getString(R.string.log_in), title.toString());
        // The title must carry exactly one CustomTypefaceSpan covering it.
        CustomTypefaceSpan[] spans = ((Spanned) title).getSpans(0, title.length(), CustomTypefaceSpan.class);
        assertEquals(1, spans.length);
        TextPaint paint = new TextPaint();
        // Applying the span to a fresh paint must set a loaded typeface other than the default.
        spans[0].updateDrawState(paint);
        assertNotNull(paint.getTypeface());
        assertNotEquals(Typeface.DEFAULT, paint.getTypeface());

        // Hiding slides up to nothing, showing slides down from nothing
        View email = logIn.findViewById(R.id.email);
        // The first call hides a visible view: it becomes GONE and its animation ends at a Y scale
        // of 0.
        logIn.toggleContents(email, null);
        assertEquals(View.GONE, email.getVisibility());
        assertEquals(0, scaleY(email.getAnimation(), 1), 0.01);
        // The second call shows it again, scaling from 0 up to 1.
        logIn.toggleContents(email, null);
        assertEquals(View.VISIBLE, email.getVisibility());
        assertEquals(0, scaleY(email.getAnimation(), 0), 0.01);
        assertEquals(1, scaleY(email.getAnimation(), 1), 0.01);

        Intent search = new Intent(context, MapSelectionActivity.class)
                .putExtra(MapSelectionActivity.TYPE, MapSelectionActivity.TYPE_SEARCH);
        // No user is logged in this test, so the search-type map screen finishes at once and
        // starts LogInActivity.
        MapSelectionActivity gated = Robolectric.buildActivity(MapSelectionActivity.class, search).setup().get();
        assertTrue(gated.isFinishing());
        assertEquals(LogInActivity.class.getName(), className(shadowOf(gated).getNextStartedActivity()));
    }
}
