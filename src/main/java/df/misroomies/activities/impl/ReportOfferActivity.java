/*
 * Lets a user report an offer, with a typed reason required before anything is sent. onCreate
 * finds the views, narrows the main layout to 80% of the screen width and reads the offer id from
 * the launching intent. reportOfferClick shows an error dialog when the reason is empty; otherwise
 * it starts ReportOffer. ReportOffer shows a progress dialog, checks the network and sends the
 * logged-in user, the offer id and the reason through OfferService. It then shows a thanks dialog
 * and finishes the screen, or shows an internet error.
 */
package df.misroomies.activities.impl;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import df.misroomies.R;
import df.misroomies.activities.GeneralActivity;
import df.misroomies.classes.Configurations;
import df.misroomies.services.Preferences;
import df.misroomies.services.Service;
import df.misroomies.services.impl.OfferService;

public class ReportOfferActivity extends GeneralActivity {

    /**
     * Intent extra key under which callers must put the offer id as an int; onCreate reads it once
     * with getInt.
     */
    public static final String OFFER_ID = "offer_id";

    /********************GUI ATTRIBUTES*************************/
    LinearLayout mainLayout;
    TextView questionTextView;
    EditText reasonEditText;
    Button reportButton;
    /********************GUI ATTRIBUTES*************************/

    /********************OTHER ATTRIBUTES***********************/
    int offerId;
    /********************OTHER ATTRIBUTES***********************/

    public ReportOfferActivity() {
        super(R.layout.activity_report_offer, R.string.report_offer);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mainLayout = (LinearLayout)findViewById(R.id.main_layout);
        questionTextView = (TextView)findViewById(R.id.question);
        reasonEditText = (EditText)findViewById(R.id.reason);
        reportButton = (Button)findViewById(R.id.report_offer);

        // Apply the enhanced font to the question and the button
        questionTextView.setTypeface(Configurations.getTypeFace(this));
        reportButton.setTypeface(Configurations.getTypeFace(this));

        // Calculate 80% of the screen width in pixels
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        // Worked example: a 1080 px wide screen gives (int)(1080 * 0.8) = 864 px.
        int width = (int)(displaymetrics.widthPixels * 0.8);

        // Change the main layout width according to the screen size (80%)
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mainLayout.getLayoutParams();
        // The cast above needs main_layout's parent to be a RelativeLayout; the width only takes
        // effect once the changed params are passed back through setLayoutParams.
        params.width = width;
        mainLayout.setLayoutParams(params);

        // offerId is kept in a field because the background task reads it later, not this method.
        offerId = getIntent().getExtras().getInt(OFFER_ID);
    }

    /**
     * Called when the report button is clicked. A reason is required to send the report.
     * @param view the clicked view
     */
    public void reportOfferClick(View view) {
        // Only a truly empty string is refused; a reason made of spaces passes this check.
        if(reasonEditText.getText().toString().isEmpty()) {
            AlertDialog.Builder errorDialog = new AlertDialog.Builder(this);
            errorDialog.setTitle(getString(R.string.error));
            errorDialog.setMessage(getString(R.string.must_give_reason));
            errorDialog.show();

            // Returning here keeps the report task from starting without a reason.
            return;
        }

        // The reason text is not captured here; the task reads the EditText again when it runs.
        new ReportOffer(this).execute();
    }

    /**
     * Class that deals with the report process of an offer
     */
    private class ReportOffer extends df.misroomies.classes.Thread {

        /************************ RESPONSES HANDLING ************************/
        protected final int CORRECT = 0;
        protected final int INTERNET_ERROR = 1;
        /**
         * Result codes: 0 for success, 1 for no network, and 3 when the service returns false.
         */
        private final int INVALID_CREDENTIALS = 3;
        /************************ RESPONSES HANDLING ************************/

        public ReportOffer(Context context) {
            super(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            String sending = context.getResources().getString(R.string.sending);
            String moment = context.getResources().getString(R.string.wait_a_moment);

            // Both boolean arguments are false, so the dialog is not indeterminate and the user
            // cannot cancel it with back; the title gets three dots appended.
            progressDialog = ProgressDialog.show(context, sending + "...", moment, false, false);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // If there's internet connection
            if(Service.hasNetworkConnection(ReportOfferActivity.this)) {
                OfferService offerService = new OfferService(context);
                // The user comes from Preferences at send time, so the report goes out under
                // whoever is logged in then.
                boolean reported = offerService.reportOffer(Preferences.getUserLogged(context), offerId,
                        reasonEditText.getText().toString());

                // A false answer becomes INVALID_CREDENTIALS, which onPostExecute handles with no
                // dialog of its own.
                return reported ? CORRECT : INVALID_CREDENTIALS;
            } else
                return INTERNET_ERROR;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if(result == CORRECT) {
                AlertDialog.Builder thanksDialog = new AlertDialog.Builder(ReportOfferActivity.this);
                thanksDialog.setTitle(getString(R.string.thank_you));
                thanksDialog.setMessage(getString(R.string.you_have_helped));
                thanksDialog.show();

                // The thanks dialog is shown first, then the report screen is closed.
                finish();
            }
            // If we could not connect to the internet successfully
            else if(result == INTERNET_ERROR) {
                AlertDialog.Builder errorDialog = new AlertDialog.Builder(ReportOfferActivity.this);
                errorDialog.setTitle(getString(R.string.error));
                errorDialog.setMessage(getString(R.string.internet_required));
                errorDialog.show();
            }

            // The super call runs last for every result code, after any dialog has been shown.
            super.onPostExecute(result);
        }
    }
}
