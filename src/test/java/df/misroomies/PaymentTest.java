/*
 * Checks the licence and remove-advertising payment screens and the retry of payments the server
 * has not saved. The pay helper taps a cost button, builds the PaymentActivity the screen started
 * for a result, and feeds its result back; PaymentActivity.approvePayments decides whether that
 * approves. recordRequests starts a loopback HttpServer that logs each request's path and body and
 * refuses it with 402, and points WebService.serviceURL at it. Approved payments are kept in the
 * unsaved-payments list in Preferences until the server accepts them, and a connectivity broadcast
 * retries them. tearDown resets approval and stops the server after each test.
 */
package df.misroomies;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;

import com.paypal.android.sdk.payments.PaymentActivity;
import com.sun.net.httpserver.HttpServer;

import df.misroomies.activities.PayPalActivity;
import df.misroomies.activities.impl.PayPalLicensePaymentActivity;
import df.misroomies.activities.impl.old.PayPalRemoveAdvertisingActivity;
import df.misroomies.model.User;
import df.misroomies.model.enums.PaymentType;
import df.misroomies.model.licenses.PaymentApproved;
import df.misroomies.services.Preferences;
import df.misroomies.services.web.WebService;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PaymentTest extends AppTestCase {
    /**
     * This is set only by recordRequests, so it stays null in tests that record nothing.
     */
    private HttpServer recorder;

    @After
    public void tearDown() {
        // Approval is static, so it is reset here to keep it from leaking into the next test.
        PaymentActivity.approvePayments(false);
        if (recorder != null) {
            recorder.stop(0);
        }
    }

    @Test
    public void licencePaymentIsQueuedAndStaysRefused() throws Exception {
        User user = logInNewUser("secret15");
        PayPalLicensePaymentActivity activity = Robolectric.buildActivity(PayPalLicensePaymentActivity.class).setup().get();
        // The licence screen builds four cost buttons, and the first is licence option 1 at 99.00
        // MXN.
        assertEquals(activity.getString(R.string.license_option, 1, "99.00", "MXN"), firstCost(activity, 4));

        // The billing stand-in at its default: nothing is charged or queued
        pay(activity, 0);
        assertNull(Preferences.getPaymentsUnsaved(context));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The recorder must be running before the approved payment so its request is caught.
        List<String> requests = recordRequests();
        PaymentActivity.approvePayments(true);
        pay(activity, 1);
        waitFor(() -> showing(R.string.license_payed));
        // Registered after it was queued, and refused: it stays queued
        List<PaymentApproved> queued = Preferences.getPaymentsUnsaved(context);
        assertEquals(1, queued.size());
        // The recorded text is the path plus "?" plus the request body, so these are POST form
        // fields. Option index 1 is sent at 249.00 MXN with the generated payment id and the
        // user's id.
        assertTrue(requests.toString(), requests.contains("/payPalPaymentLicense.php?price=249.00&currency=MXN&licenseType=3&idPayment="
                + queued.get(0).getIdPayment() + "&paymentMethod=2&idUser=" + user.getId()));
        // The server refused the payment, so the logged user still has no valid licence.
        assertFalse(Preferences.getUserLogged(context).hasValidLicence());
        // The negative button on the paid dialog closes the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(activity::isFinishing);
    }

    @Test
    public void connectivityChangeRetriesQueuedPayments() throws Exception {
        User user = logInNewUser("secret16");
        Preferences.addPaymentUnsaved(context, new PaymentApproved(user.getId(), PaymentType.LICENSE_TYPE_3, "449.00", "MXN", "PAY-A"));
        Preferences.addPaymentUnsaved(context, new PaymentApproved(user.getId(), PaymentType.WITHOUT_ADVERTISING, "29.00", "MXN", "PAY-B"));
        List<String> requests = recordRequests();
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        // The network info is kept so it can be restored after going offline.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Offline, the broadcast starts no background task.
        assertEquals(0, background.runAll());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Back online, one background task sends both queued payments, each to its own endpoint.
        assertEquals(1, background.runAll());
        assertTrue(requests.toString(), requests.contains("/payPalPaymentLicense.php?price=449.00&currency=MXN&licenseType=4"
                + "&idPayment=PAY-A&paymentMethod=2&idUser=" + user.getId()));
        assertTrue(requests.toString(), requests.contains("/payPalPaymentWithoutAdvertising.php?price=29.00"
                + "&idPayment=PAY-B&paymentMethod=2&idUser=" + user.getId()));
        // Both stay queued because the recorder refuses every request with 402.
        assertEquals(2, Preferences.getPaymentsUnsaved(context).size());
    }

    @Test
    public void removeAdvertisingPaymentMarksTheUser() {
        logInNewUser("secret18");
        PayPalRemoveAdvertisingActivity activity = Robolectric.buildActivity(PayPalRemoveAdvertisingActivity.class).setup().get();
        // The remove-advertising screen builds one button, priced at 29.00 MXN.
        assertEquals(activity.getString(R.string.pay_cost, "29.00", "MXN"), firstCost(activity, 1));

        PaymentActivity.approvePayments(true);
        pay(activity, 0);
        // Here the message is checked right after pay, without waiting.
        assertTrue(showing(R.string.advertising_removed));
        assertTrue(Preferences.getUserLogged(context).isWithoutAdvertising());
        assertEquals(PaymentType.WITHOUT_ADVERTISING, Preferences.getPaymentsUnsaved(context).get(0).getPaymentType());

        // The server can't be reached: the cost falls back to 1.00 USD
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals(activity.getString(R.string.pay_cost, "1.00", "USD"),
                firstCost(Robolectric.buildActivity(PayPalRemoveAdvertisingActivity.class).setup().get(), 1));
    }

    /** Waits for the screen's pay buttons and gives the first one's text. */
    private static String firstCost(PayPalActivity activity, int buttons) {
        LinearLayout costs = activity.findViewById(R.id.costs_layout);
        // The buttons appear only after the costs load, so the test waits for the exact count.
        waitFor(() -> costs.getChildCount() == buttons);
        return ((Button) costs.getChildAt(0)).getText().toString();
    }

    /** Taps a pay button and hands the billing stand-in's answer back to the screen. */
    private static void pay(PayPalActivity activity, int option) {
        ((LinearLayout) activity.findViewById(R.id.costs_layout)).getChildAt(option).performClick();
        // The intent the screen started for a result becomes the billing activity's launch intent.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity billing = Robolectric.buildActivity(PaymentActivity.class, request).setup().get();
        // Handing the billing activity's result code and data back runs the screen's
        // onActivityResult.
        shadowOf(activity).receiveResult(request, shadowOf(billing).getResultCode(), shadowOf(billing).getResultIntent());
    }

    /** Points the app at a server that records each request and refuses it, as the licence server does. */
    private List<String> recordRequests() throws Exception {
        // The list is synchronized because the server's handler threads add to it while the test
        // thread reads it.
        List<String> requests = Collections.synchronizedList(new ArrayList<String>());
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        recorder = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        recorder.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath() + "?" + new String(exchange.getRequestBody().readAllBytes()));
            // The 402 status is sent with length -1, meaning no response body, before the exchange
            // is closed.
            exchange.sendResponseHeaders(402, -1);
            exchange.close();
        });
        recorder.start();
        // The trailing slash lets the app add endpoint names such as payPalPaymentLicense.php
        // straight after the base URL.
        WebService.serviceURL = "http://127.0.0.1:" + recorder.getAddress().getPort() + "/";
        return requests;
    }

    private boolean showing(int messageId) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A missing or dismissed dialog counts as not showing rather than failing with an
        // exception.
        return dialog != null && dialog.isShowing()
                && context.getString(messageId).equals(shadowOf(dialog).getMessage().toString());
    }
}
