/*
 * Describes a purchasable license: its payment kind, its duration in months, and a price in a
 * currency. The price is kept as a double and rendered as text with exactly two decimals.
 */
package df.misroomies.model.licenses;

import df.misroomies.model.enums.PaymentType;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class License {
    private PaymentType paymentType;
    private int months;
    private double cost;
    private String currency;

    public License(PaymentType paymentType, int months, double cost, String currency) {
        this.paymentType = paymentType;
        this.months = months;
        this.cost = cost;
        this.currency = currency;
    }

    public PaymentType getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(PaymentType paymentType) {
        this.paymentType = paymentType;
    }

    public int getMonths() {
        return months;
    }

    public void setMonths(int months) {
        this.months = months;
    }

    public double getCost() {
        return cost;
    }

    public String getCurrency() {
        return currency;
    }

    /**
     * US symbols and an explicit '.' separator keep the output independent of the device locale.
     * The "#.00" pattern always prints two decimals but no leading zero, so 5.5 gives "5.50" and
     * 0.5 gives ".50".
     */
    public String getFormattedCost() {
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        otherSymbols.setDecimalSeparator('.');
        DecimalFormat df = new DecimalFormat("#.00", otherSymbols);
        return df.format(cost);
    }

    public void setCost(double cost) {
        this.cost = cost;
    }
}
