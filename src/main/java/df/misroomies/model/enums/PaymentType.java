/*
 * Payment kinds with fixed numeric ids from 1 to 5, which are the codes sent in payment JSON.
 */
package df.misroomies.model.enums;

public enum PaymentType {
    WITHOUT_ADVERTISING(1), LICENSE_TYPE_1(2), LICENSE_TYPE_2(3), LICENSE_TYPE_3(4), LICENSE_TYPE_4(5);
    private int id;
    PaymentType(int id) {
        this.id = id;
    }
    public int getId() {
        return this.id;
    }
    public static PaymentType getPaymentType(int id) {
        switch (id) {
            case 1:
                return WITHOUT_ADVERTISING;
            case 2:
                return LICENSE_TYPE_1;
            case 3:
                return LICENSE_TYPE_2;
            case 4:
                return LICENSE_TYPE_3;
            case 5:
                return LICENSE_TYPE_4;
            // Unlike the other enum lookups, an unknown id has no fallback. Callers get null and
            // must check for it.
            default:
                return null;
        }
    }
}
