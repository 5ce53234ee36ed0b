/*
 * Adds a login gate on top of GeneralActivity: after the base onCreate has set the layout and
 * title, a missing stored user sends the user to LogInActivity and closes this screen. It also
 * gives logged screens two shared click handlers, one opening the map selection in rent mode and
 * one opening the licence payment.
 */
package df.misroomies.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import df.misroomies.activities.impl.LogInActivity;
import df.misroomies.activities.impl.PayPalLicensePaymentActivity;
import df.misroomies.activities.impl.old.MapSelectionActivity;
import df.misroomies.services.Preferences;

/**
 * A screen for logged users only: without one, the log in screen opens instead.
 */
public class LoggedActivity extends GeneralActivity {

    public LoggedActivity(int layoutId) {
        super(layoutId);
    }

    public LoggedActivity(int layoutId, int titleId) {
        super(layoutId, titleId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // finish() only schedules closing, so a subclass's own onCreate code after super.onCreate
        // still runs even when no user is logged.
        if (Preferences.getUserLogged(this) == null) {
            startActivity(new Intent(this, LogInActivity.class));
            finish();
        }
    }

    // Opens the map to choose where the new offer is
    public void rentClick(View view) {
        Intent intent = new Intent(this, MapSelectionActivity.class);
        // The TYPE extra tells MapSelectionActivity what kind of selection to make; here it is
        // always TYPE_RENT.
        intent.putExtra(MapSelectionActivity.TYPE, MapSelectionActivity.TYPE_RENT);
        startActivity(intent);
    }

    /**
     * The View parameter gives it the signature Android needs for an onClick handler named in a
     * layout.
     */
    public void payLicenseClick(View view) {
        startActivity(new Intent(this, PayPalLicensePaymentActivity.class));
    }
}
