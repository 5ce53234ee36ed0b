/*
 * Checks the advertising flow against the loopback server that AppTestCase points the app at. Each
 * test first registers a fresh user and keeps it as the logged user. The first test starts
 * RootActivity and expects a repeating half-hour alarm, fires it to get AdvertisingActivity, then
 * restarts RootActivity for an ad-free user and expects no alarm left. The second test opens the
 * advertisement three times through showAdvertisement, pressing one button each time: the image,
 * close, and avoid.
 */
package df.misroomies;

import android.app.AlarmManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import df.misroomies.activities.impl.RootActivity;
import df.misroomies.activities.impl.old.AdvertisingActivity;
import df.misroomies.activities.impl.old.PayPalRemoveAdvertisingActivity;
import df.misroomies.model.User;
import df.misroomies.services.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AdvertisingTest extends AppTestCase {

    @Test
    public void startSetsTheAlarmWhileAdvertisingIsNotRemoved() {
        User user = logInNewUser("secret17");
        Robolectric.buildActivity(RootActivity.class).setup();
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        // Robolectric returns null here when nothing was scheduled, so a missing alarm fails at
        // the next line.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The interval proves the alarm repeats every thirty minutes rather than firing once.
        assertEquals(AlarmManager.INTERVAL_HALF_HOUR, alarm.getIntervalMs());

        // The alarm goes off: its receiver opens the advertisement
        alarms.fireAlarm(alarm);
        // The condition holds at once, so the loop never runs, but waitFor still idles the main
        // looper once, letting the receiver's work run before the started intent is read.
        waitFor(() -> true);
        // The advertisement is started outside any activity, so its intent is recorded by the
        // application's shadow.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AdvertisingActivity.class.getName(), started.getComponent().getClassName());

        user.setWithoutAdvertising(true);
        // The changed flag is stored back as the logged user so the next RootActivity reads it.
        Preferences.setUserLogged(user, context);
        Robolectric.buildActivity(RootActivity.class).setup();
        // After this second start the alarm list must be empty, so the earlier half-hour alarm
        // must not remain.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void advertisementIsShownAndItsButtonsWork() {
        logInNewUser("secret17b");
        AdvertisingActivity tapped = showAdvertisement();
        assertNotNull(((ImageView) tapped.findViewById(R.id.advertisement_image)).getDrawable());
        // Tapping the image is expected to open a view intent on the advertised address and to
        // finish the advertisement.
        tapped.findViewById(R.id.advertisement_image).performClick();
        Intent browser = shadowOf(tapped).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://www.example.com/"), browser.getData());
        assertTrue(tapped.isFinishing());

        // Each button gets its own activity, because the previous one is already finishing.
        AdvertisingActivity closed = showAdvertisement();
        closed.findViewById(R.id.close_button).performClick();
        assertTrue(closed.isFinishing());

        AdvertisingActivity avoided = showAdvertisement();
        avoided.findViewById(R.id.avoid_advertising_button).performClick();
        assertEquals(PayPalRemoveAdvertisingActivity.class.getName(),
                shadowOf(avoided).getNextStartedActivity().getComponent().getClassName());
        assertTrue(avoided.isFinishing());
    }

    /** Opens the advertisement and waits until it is downloaded and shown with its buttons. */
    private static AdvertisingActivity showAdvertisement() {
        AdvertisingActivity activity = Robolectric.buildActivity(AdvertisingActivity.class).setup().get();
        // The close button is visible only once the image is downloaded; after 500 rounds of 10 ms
        // waitFor fails with "timed out".
        waitFor(() -> activity.findViewById(R.id.close_button).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.avoid_advertising_button).getVisibility());
        return activity;
    }
}
