/*
 * When a broadcast arrives and the device has a network connection, this receiver loads the
 * locally stored pending payments and hands them to a background task. The task sends each payment
 * to LicenseService and drops those the server accepted. It then writes the remaining list back to
 * preferences, so payments that failed wait for the next connectivity broadcast.
 */
package df.misroomies.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import df.misroomies.model.User;
import df.misroomies.model.enums.PaymentType;
import df.misroomies.model.licenses.PaymentApproved;
import df.misroomies.services.Preferences;
import df.misroomies.services.Service;
import df.misroomies.services.impl.LicenseService;

import java.util.Iterator;
import java.util.List;

public class InternetConnectionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Without a connection the broadcast is ignored and the stored list is left untouched.
        if (Service.hasNetworkConnection(context)) {
            // getPaymentsUnsaved returns null when nothing is stored, and the task handles that
            // case itself.
            RegisterPaymentAndActivate registerPaymentAndActivate = new RegisterPaymentAndActivate(context, Preferences.getPaymentsUnsaved(context));
            registerPaymentAndActivate.execute();
        }
    }
    private class RegisterPaymentAndActivate extends df.misroomies.classes.Thread {
        private final List<PaymentApproved> paymentsApproved;
        public RegisterPaymentAndActivate(Context context, List<PaymentApproved> paymentsApproved) {
            super(context);
            this.paymentsApproved = paymentsApproved;
        }
        @Override
        protected Integer doInBackground(Void... params) {
            boolean registeredOk;
            // A null or empty list skips both the service calls and the write-back.
            if (paymentsApproved != null && paymentsApproved.size()>0) {
                LicenseService licenseService = new LicenseService(this.context);
                Iterator<PaymentApproved> iterator = paymentsApproved.iterator();
                // An explicit iterator is used so that accepted payments can be removed while
                // looping without a ConcurrentModificationException.
                while (iterator.hasNext()) {
                    PaymentApproved payment = iterator.next();
                    // The connection is checked again for every payment. If it drops mid-loop, the
                    // remaining payments are skipped but kept in the list.
                    if (Service.hasNetworkConnection(this.context)) {
                        // The logged user is reread for each payment, so every payment is
                        // registered under whoever is logged in at that moment, not under the user
                        // id stored in the payment.
                        User user = Preferences.getUserLogged(this.context);
                        // Ad-free payments go to their own endpoint, which takes no currency or
                        // type id. Every other type sends its numeric id along with the currency.
                        if (payment.getPaymentType() == PaymentType.WITHOUT_ADVERTISING) {
                            registeredOk = licenseService.registerWithoutAdvertisingPayment(user,
                                    payment.getPrice(), payment.getIdPayment());
                        } else {
                            registeredOk = licenseService.registerLicensePayment(user,
                                    payment.getPaymentType().getId(), payment.getPrice(),
                                    payment.getCurrency(), payment.getIdPayment());
                        }
                        // Only accepted payments leave the list, so a rejected or failed payment
                        // stays pending and is retried.
                        if (registeredOk) {
                            iterator.remove();
                        }
                    }
                }
                // The stored list is replaced by what is left. If every payment succeeded, this
                // writes an empty array, which later reads back as an empty list rather than null.
                Preferences.savePaymentsUnsaved(this.context, paymentsApproved);
            }
            return 0;
        }
    }

}
