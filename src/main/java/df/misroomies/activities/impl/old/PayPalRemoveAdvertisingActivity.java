/*
 * Payment screen for removing advertising, built on PayPalActivity with its own title and label
 * strings. On creation it fetches the price in the background into the inherited license field. It
 * then either shows the price through updateCost or, when nothing came back, shows an error whose
 * button closes the screen. When paymentSucceded runs, the stored logged-in user is marked ad-free
 * and saved before a success dialog closes the screen.
 */
package df.misroomies.activities.impl.old;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import df.misroomies.R;
import df.misroomies.activities.PayPalActivity;
import df.misroomies.model.User;
import df.misroomies.services.Preferences;
import df.misroomies.services.impl.LicenseService;

public class PayPalRemoveAdvertisingActivity extends PayPalActivity {

    public PayPalRemoveAdvertisingActivity() {
        super(R.string.remove_advertising, R.string.without_advertising);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new GetWithoutAdvertisingCost(this).execute();
    }

    @Override
    public void paymentSucceded() {
        // Read, change, write back: the flag persists only because the user is stored again
        // through Preferences.
        final User user = Preferences.getUserLogged(getApplicationContext());
        user.setWithoutAdvertising(true);
        Preferences.setUserLogged(user, getApplicationContext());

        AlertDialog alert = new AlertDialog.Builder(this).setTitle(R.string.success)
                .setMessage(R.string.advertising_removed)
                .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).create();
        alert.show();
    }

    private class GetWithoutAdvertisingCost extends df.misroomies.classes.Thread {
        public GetWithoutAdvertisingCost(Context context) {
            super(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = ProgressDialog.show(context,
                    context.getResources().getString(R.string.retrieving_cost) + "...",
                    context.getResources().getString(R.string.wait_a_moment), false, false);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            final LicenseService licenseService = new LicenseService(context);
            license = licenseService.getWithoutAdvertisingCost();
            // The return value is ignored; onPostExecute judges success by whether license came
            // back null.
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Dismisses the progress dialog first so it does not stay over the error dialog or the
            // cost display.
            super.onPostExecute(result);

            if (license == null) {
                AlertDialog alert = new AlertDialog.Builder(context).setTitle(R.string.error)
                        .setMessage(R.string.error_retrieving_cost)
                        .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).create();
                alert.show();
            } else {
                updateCost();
            }
        }
    }
}
