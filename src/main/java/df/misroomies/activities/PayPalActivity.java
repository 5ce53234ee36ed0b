/*
 * Abstract payment screen on the shared activity_paypal layout: a subclass fills license or
 * licensesCost and calls updateCost or updateLicensesCost, which add one button per option to the
 * costs_layout container. Tapping a button remembers that option and launches the PayPal SDK's
 * PaymentActivity for a sale of its formatted cost and currency. The remembered option and the
 * payment id from the SDK's confirmation are what gets stored when the result arrives.
 */
package df.misroomies.activities;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import df.misroomies.R;
import df.misroomies.classes.Configurations;
import df.misroomies.model.licenses.License;
import df.misroomies.model.licenses.PaymentApproved;
import df.misroomies.receivers.InternetConnectionReceiver;
import df.misroomies.services.Preferences;

import java.math.BigDecimal;
import java.util.List;

/**
 * Pays a cost through PayPal. An approved payment is queued and registered as queued payments are,
 * then paymentSucceded runs.
 */
public abstract class PayPalActivity extends LoggedActivity {
    /**
     * Request code that lets onActivityResult pick out the SDK's answer from other activity
     * results.
     */
    private static final int PAYMENT_REQUEST = 1;

    // The one cost to pay, or the licence options to choose from; subclasses fill them
    protected License license;
    protected List<License> licensesCost;

    /**
     * String resource used as the item name shown in the payment.
     */
    private final int itemNameId;
    /**
     * Set on every tap before the SDK opens and read when its result comes back; only the last
     * tapped option is kept.
     */
    private License licenseToPay;

    public PayPalActivity(int titleId, int itemNameId) {
        super(R.layout.activity_paypal, titleId);
        this.itemNameId = itemNameId;
    }

    public abstract void paymentSucceded();

    public void updateCost() {
        // license must be set before this is called, since its cost and currency are read right
        // away.
        addPayButton(license, getString(R.string.pay_cost, license.getFormattedCost(), license.getCurrency()));
    }

    public void updateLicensesCost() {
        // One button per option, in list order; calling again appends more buttons instead of
        // replacing the existing ones.
        for (License option : licensesCost) {
            addPayButton(option, getString(R.string.license_option, option.getMonths(),
                    option.getFormattedCost(), option.getCurrency()));
        }
    }

    /**
     * option is final so the anonymous click listener can capture it.
     */
    private void addPayButton(final License option, String text) {
        Button payButton = new Button(this);
        payButton.setText(text);
        payButton.setTypeface(Configurations.getTypeFace(this));
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pay(option);
            }
        });
        ((LinearLayout) findViewById(R.id.costs_layout)).addView(payButton);
    }

    private void pay(License option) {
        licenseToPay = option;
        // The formatted cost must be plain decimal text that BigDecimal can parse, e.g. "150.00";
        // a grouping comma such as "1,500.00" makes the constructor throw NumberFormatException.
        PayPalPayment payment = new PayPalPayment(new BigDecimal(option.getFormattedCost()), option.getCurrency(),
                getString(itemNameId), PayPalPayment.PAYMENT_INTENT_SALE);
        Intent intent = new Intent(this, PaymentActivity.class);
        intent.putExtra(PaymentActivity.EXTRA_PAYMENT, payment);
        // The SDK's answer returns through onActivityResult tagged with PAYMENT_REQUEST.
        startActivityForResult(intent, PAYMENT_REQUEST);
    }

    /**
     * A cancelled payment leaves the screen as it was.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PAYMENT_REQUEST && resultCode == RESULT_OK) {
            // With RESULT_OK the SDK's result intent carries the confirmation holding the payment
            // id.
            PaymentConfirmation confirmation = data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
            // The payment is stored locally under the logged user's id before anything is sent, so
            // the record exists whatever the send step does.
            Preferences.addPaymentUnsaved(this, new PaymentApproved(Preferences.getUserLogged(this).getId(),
                    licenseToPay.getPaymentType(), licenseToPay.getFormattedCost(), licenseToPay.getCurrency(),
                    confirmation.getProofOfPayment().getPaymentId()));
            // Invokes the receiver directly, with this activity as context and the SDK's result
            // intent, so the stored payment is handled now instead of waiting for a broadcast.
            new InternetConnectionReceiver().onReceive(this, data);
            paymentSucceded();
        }
    }
}
