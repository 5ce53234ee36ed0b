/*
 * Lists the logged-in user's offers and decides whether the user may create a new one from their
 * license state and offer count. onCreate wires the list click handler and, without a valid
 * license, hides the new-offer button and prompts the user to pay. onResume reloads the offers
 * through a background task that fills the shared offers array, which updateListView, canOffer and
 * onItemClick all read. Tapping an offer opens EditOfferActivity with that offer's id.
 */
package df.misroomies.activities.impl.old;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import df.misroomies.R;
import df.misroomies.activities.LoggedActivity;
import df.misroomies.activities.adapters.OfferArrayAdapter;
import df.misroomies.activities.impl.EditOfferActivity;
import df.misroomies.model.Offer;
import df.misroomies.model.User;
import df.misroomies.model.enums.PaymentType;
import df.misroomies.services.AlertDialogService;
import df.misroomies.services.Preferences;
import df.misroomies.services.Service;
import df.misroomies.services.impl.OfferService;

public class MyOffersActivity extends LoggedActivity implements AdapterView.OnItemClickListener {
    /**
     * Written by the background load and null until it finishes; updateListView and canOffer both
     * treat null like an empty list.
     */
    private Offer[] offers;
    private ListView offersListView;

    public MyOffersActivity() {
        super(R.layout.activity_my_offers);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        offersListView = (ListView) findViewById(R.id.offers_list);
        offersListView.setOnItemClickListener(this);

        // Checked once at creation: with no valid license the new-offer button is hidden and a
        // dialog offers to pay now, while its negative button only closes the dialog.
        if (!Preferences.getUserLogged(this).hasValidLicence()) {
            ((Button) findViewById(R.id.new_offer)).setVisibility(View.GONE);
            AlertDialog alert = new AlertDialog.Builder(this).setTitle(R.string.not_valid_license)
                    .setMessage(R.string.message_not_valid_license)
                    .setPositiveButton(R.string.i_want_to_pay, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            payLicenseClick(null);
                        }
                    }).setNegativeButton(R.string.ill_pay_later, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).create();
            alert.show();
        } else {
            ((Button) findViewById(R.id.pay_license)).setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, EditOfferActivity.class);
        Bundle extras = new Bundle();
        // The list position indexes straight into offers because updateListView built the adapter
        // from this same array.
        extras.putInt(EditOfferActivity.OFFER_ID, offers[position].getId());
        intent.putExtras(extras);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-checked on each resume so a license that became valid hides the pay button; the
        // new-offer button hidden in onCreate is not shown again here.
        if (Preferences.getUserLogged(this).hasValidLicence()) {
            ((Button) findViewById(R.id.pay_license)).setVisibility(View.GONE);
        }
        // Runs on every return to the front, including just after onCreate, so the list reflects
        // changes made in the edit screen.
        new GetOffersFromUser(this).execute();
    }

    private void updateListView() {
        // With nothing to show, the empty-state view replaces the list instead of an empty
        // adapter.
        if (offers == null || offers.length == 0) {
            findViewById(R.id.no_offers).setVisibility(View.VISIBLE);
            findViewById(R.id.offers_list).setVisibility(View.GONE);
        } else {
            findViewById(R.id.no_offers).setVisibility(View.GONE);
            findViewById(R.id.offers_list).setVisibility(View.VISIBLE);
            offersListView.setAdapter(new OfferArrayAdapter(this, offers));
        }
    }

    /**
     * Allows a new offer only with a valid license and a known payment type. Payment types whose
     * id is up to LICENSE_TYPE_3's id allow one offer, and higher ids allow five. For example, a
     * higher-tier user with 4 offers gets true and one with 5 gets false. While offers is still
     * null, any licensed user gets true.
     */
    private boolean canOffer() {
        boolean canOffer = false;

        final User user = Preferences.getUserLogged(this);
        if (user.hasValidLicence() && user.getPaymentType() != null) {
            if (user.getPaymentType().getId() <= PaymentType.LICENSE_TYPE_3.getId()) {
                if (offers == null || offers.length < 1) {
                    canOffer = true;
                }
            } else {
                if (offers == null || offers.length < 5) {
                    canOffer = true;
                }
            }
        }

        return canOffer;
    }

    /**
     * Takes a View so it can be bound as a click handler. When the limit is reached, it shows the
     * same pay-now prompt as onCreate.
     */
    public void newOfferClick(View v) {
        if (canOffer()) {
            rentClick(null);
        } else {
            AlertDialog alert = new AlertDialog.Builder(this).setTitle(R.string.offers_not_available)
                    .setMessage(R.string.limit_offers_reached)
                    .setPositiveButton(R.string.i_want_to_pay, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            payLicenseClick(null);
                        }
                    }).setNegativeButton(R.string.ill_pay_later, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).create();
            alert.show();
        }
    }

    /**
     * Loads the offers off the UI thread behind a progress dialog that cannot be cancelled. The
     * result code tells onPostExecute whether to refresh the list or report missing connectivity.
     */
    private class GetOffersFromUser extends df.misroomies.classes.Thread {
        private final int INTERNET_ERROR = 0;
        private final int CORRECT = 1;

        public GetOffersFromUser(Context context) {
            super(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = ProgressDialog.show(context, context.getResources().getString(R.string.loading_title)
                            + "...",
                    context.getResources().getString(R.string.wait_a_moment), false, false);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int resultCode = 0;

            if (Service.hasNetworkConnection(MyOffersActivity.this)) {
                final OfferService offerService = new OfferService(context);
                // Assigns the activity's offers field from the background thread; the UI thread
                // reads it in onPostExecute, which runs after this method returns.
                offers = offerService.getOffersFromUser(Preferences.getUserLogged(MyOffersActivity.this));
                resultCode = CORRECT;
            } else {
                resultCode = INTERNET_ERROR;
            }
            return resultCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (result == CORRECT) {
                updateListView();
            } else if (result == INTERNET_ERROR) {
                AlertDialogService.showMessageAlertDialog(context,
                        context.getResources().getString(R.string.error),
                        context.getResources().getString(R.string.internet_required));
            }

            // Called last so the base class dismisses the progress dialog after the list or the
            // alert has been handled.
            super.onPostExecute(result);
        }
    }
}
