/*
 * Stand-in for the PayPal SDK here (no drawing, no network): the billing screen. It finishes at
 * once: cancelled (unpaid), unless a test has switched approving on with approvePayments(true);
 * then RESULT_OK with a PaymentConfirmation for the payment it was given.
 */
package com.paypal.android.sdk.payments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

public class PaymentActivity extends Activity {
    public static final String EXTRA_PAYMENT = "com.paypal.android.sdk.payments.PaymentActivity.EXTRA_PAYMENT";
    public static final String EXTRA_RESULT_CONFIRMATION = "com.paypal.android.sdk.paymentConfirmation";

    private static boolean approving;

    /** Stand-in only: whether the following payments are approved (false by default). */
    public static void approvePayments(boolean approve) {
        approving = approve;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PayPalPayment payment = getIntent().getParcelableExtra(EXTRA_PAYMENT, PayPalPayment.class);
        if (approving && payment != null) {
            ProofOfPayment proof = new ProofOfPayment("PAY-" + UUID.randomUUID());
            Intent data = new Intent();
            data.putExtra(EXTRA_RESULT_CONFIRMATION, new PaymentConfirmation(payment, proof));
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
