/*
 * Records one approved payment: the user id, the payment kind, the price and currency as text, and
 * the payment id. The record converts to and from a JSONObject so it can be kept as JSON text,
 * which lets payments that are still pending survive until they are sent. The two conversions use
 * the same five keys, and the payment kind travels as its numeric id.
 */
package df.misroomies.model.licenses;

import android.util.Log;

import df.misroomies.model.enums.PaymentType;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentApproved {
    private int user;
    private PaymentType paymentType;
    private String price;
    private String currency;
    private String idPayment;

    public PaymentApproved(int user, PaymentType paymentType, String price, String currency, String idPayment) {
        this.user = user;
        this.paymentType = paymentType;
        this.price = price;
        this.currency = currency;
        this.idPayment = idPayment;
    }

    public int getUser() {
        return user;
    }

    public void setUser(int user) {
        this.user = user;
    }

    public PaymentType getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(PaymentType paymentType) {
        this.paymentType = paymentType;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getIdPayment() {
        return idPayment;
    }

    public void setIdPayment(String idPayment) {
        this.idPayment = idPayment;
    }

    /**
     * paymentType must be non-null, since its getId() is called directly. Only a JSONException is
     * caught, in which case the result is null rather than a partly filled object.
     */
    public JSONObject toJSONObject() {
        JSONObject jsonPaymentApproved = new JSONObject();
        try {
            jsonPaymentApproved.put("user", this.user);
            // The enum is written as its id (for example LICENSE_TYPE_2 becomes 3), and the reader
            // maps it back through PaymentType.getPaymentType.
            jsonPaymentApproved.put("paymentType", this.paymentType.getId());
            jsonPaymentApproved.put("price", this.price);
            jsonPaymentApproved.put("currency", this.currency);
            jsonPaymentApproved.put("idPayment", this.idPayment);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return jsonPaymentApproved;
    }

    /**
     * Returns null if any of the five keys is missing or has the wrong type, because every
     * exception is caught. An unknown paymentType id does not fail here. It yields a record whose
     * paymentType is null, since getPaymentType returns null for ids outside 1 to 5.
     */
    public static PaymentApproved getPaymentFromJSONObject(JSONObject json) {
        PaymentApproved paymentApproved;
        try {
            paymentApproved = new PaymentApproved(
                    json.getInt("user"), PaymentType.getPaymentType(json.getInt("paymentType")),
                    json.getString("price"), json.getString("currency"),
                    json.getString("idPayment"));
        } catch (Exception e) {
            Log.d("READ JSON USER", e.getLocalizedMessage());
            paymentApproved = null;
        }
        return paymentApproved;
    }
}
