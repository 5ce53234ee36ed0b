/*
 * Runs a license payment on top of the PayPal base activity. On creation it loads the license cost
 * in the background and passes it to the base class through the inherited licensesCost field and
 * updateLicensesCost(). If no cost is obtained, it shows an error and closes the screen. When the
 * base class reports a successful payment through paymentSucceded(), it updates the logged-in
 * user's license info on the server and shows a success dialog that also closes the screen.
 */
package df.misroomies.activities.impl;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import df.misroomies.R;
import df.misroomies.activities.PayPalActivity;
import df.misroomies.classes.impl.UpdateLicenseInfo;
import df.misroomies.model.User;
import df.misroomies.services.Preferences;
import df.misroomies.services.Service;
import df.misroomies.services.impl.LicenseService;

public class PayPalLicensePaymentActivity extends PayPalActivity {

	public PayPalLicensePaymentActivity() {
		super(R.string.app_name, R.string.license_per_month);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Started after the base setup. Its result comes back through the inherited licensesCost
		// field, not through the task's return value.
		new GetLicenseCost(this).execute();
	}

	// After the license is paid, we have to update de license date of the user
	@Override
	public void paymentSucceded() {
		// The user is read again from Preferences at the moment of success, so the update applies
		// to whoever is stored as logged in then.
		new UpdateLicenseInfoAfterPay(this, Preferences.getUserLogged(this)).execute();
	}

	/**
	 * Thread to retrieve the license cost
	 */
	private class GetLicenseCost extends df.misroomies.classes.Thread {

        public GetLicenseCost(Context context) {
            super(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Fills the inherited progressDialog field. The last argument makes the dialog
            // non-cancelable, so the user cannot back out while the cost loads.
            progressDialog = ProgressDialog.show(context, context.getResources()
                            .getString(R.string.retrieving_cost) + "...",
                    context.getResources().getString(R.string.wait_a_moment), false, false);
        }

        @Override
        protected Integer doInBackground(Void... arg0) {
            // Offline and a failed lookup both end with licensesCost null, which onPostExecute
            // treats as the same error. The returned 0 is only passed on to the base class.
            if (Service.hasNetworkConnection(context)) {
                LicenseService licenseService = new LicenseService(context);
                 licensesCost = licenseService.getLicenseCosts(Preferences.
                         getUserLogged(context));
            } else {
                licensesCost = null;
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer networkState) {
            super.onPostExecute(networkState);
            // A null cost leaves a single choice that finishes the activity, so no payment can
            // start without a price.
            if (licensesCost == null) {
                AlertDialog alert = new AlertDialog.Builder(PayPalLicensePaymentActivity.this)
                        .setTitle(R.string.error)
                        .setMessage(R.string.error_retrieving_cost)
                        .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        })
                        .create();
                alert.show();
            } else {
                updateLicensesCost();
            }
        }
    }

	/**
	 * UpdateLicenseInfo after the user has paid
	 */
	private class UpdateLicenseInfoAfterPay extends UpdateLicenseInfo {

		/**
		 * The server update comes from UpdateLicenseInfo. This subclass only adds the loading
		 * dialog and the final confirmation.
		 */
		public UpdateLicenseInfoAfterPay(Context context, User user) {
			super(context, user);
		}
		
		@Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(context, context.getResources()
                            .getString(R.string.loading_title) + "...",
                    context.getResources().getString(R.string.wait_a_moment), false, false);
        }
		
		@Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // After the base handling, the user is told the license was paid. The OK button
            // finishes the payment screen and returns to the caller.
            AlertDialog alert = new AlertDialog.Builder(PayPalLicensePaymentActivity.this)
            .setTitle(R.string.success)
            .setMessage(R.string.license_payed)
            .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                })
            .create();
            alert.show();
        }
	}
}
