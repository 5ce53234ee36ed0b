/*
 * Stand-in for the PayPal SDK here (no drawing, no network): what PaymentActivity hands back for
 * an approved payment.
 */
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

public class PaymentConfirmation implements Parcelable {
    private final PayPalPayment payment;
    private final ProofOfPayment proofOfPayment;

    PaymentConfirmation(PayPalPayment payment, ProofOfPayment proofOfPayment) {
        this.payment = payment;
        this.proofOfPayment = proofOfPayment;
    }

    public PayPalPayment getPayment() {
        return payment;
    }

    public ProofOfPayment getProofOfPayment() {
        return proofOfPayment;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        payment.writeToParcel(dest, flags);
        dest.writeString(proofOfPayment.getPaymentId());
    }

    public static final Creator<PaymentConfirmation> CREATOR = new Creator<PaymentConfirmation>() {
        @Override
        public PaymentConfirmation createFromParcel(Parcel in) {
            PayPalPayment payment = PayPalPayment.CREATOR.createFromParcel(in);
            return new PaymentConfirmation(payment, new ProofOfPayment(in.readString()));
        }

        @Override
        public PaymentConfirmation[] newArray(int size) {
            return new PaymentConfirmation[size];
        }
    };
}
