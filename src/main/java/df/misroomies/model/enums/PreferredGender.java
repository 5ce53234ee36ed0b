/*
 * Roommate gender preference with numeric codes 1 to 4, stored as an int in preferences. Any code
 * other than 2, 3 or 4 maps to INDISTINCT, including 0 and negative values.
 */
package df.misroomies.model.enums;

public enum PreferredGender {
    INDISTINCT(1), MALE(2), FEMALE(3), LGBT(4);
    private int value;
    PreferredGender(int value) {
        this.value = value;
    }
    public int getValue() {
        return this.value;
    }
    public static PreferredGender getPreferredGender(int value) {
        switch (value) {
            case 2:
                return MALE;
            case 3:
                return FEMALE;
            case 4:
                return LGBT;
            default:
                return INDISTINCT;
        }
    }
}
