/*
 * Stand-in for the PayPal SDK here (no drawing, no network): the proof of an approved payment,
 * its payment id.
 */
package com.paypal.android.sdk.payments;

public class ProofOfPayment {
    private final String paymentId;

    ProofOfPayment(String paymentId) {
        this.paymentId = paymentId;
    }

    public String getPaymentId() {
        return paymentId;
    }
}
