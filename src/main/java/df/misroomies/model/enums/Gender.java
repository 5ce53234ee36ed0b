/*
 * Two genders, each carrying a numeric code and a lowercase text. Both lookups fall back to
 * FEMALE: getGender(int) for any code other than 1, and getGender(String) for any text other than
 * "male" in any letter case.
 */
package df.misroomies.model.enums;

public enum  Gender {
    MALE(1, "male"), FEMALE(2, "female");
    private int value;
    private String text;
    Gender(int value, String text) {
        this.value = value;
        this.text = text;
    }
    public int getValue(){
        return this.value;
    }
    public String getText() { return this.text; }
    public static Gender getGender(int value) {
        switch (value) {
            case 1:
                return MALE;
            default:
                return FEMALE;
        }
    }
    /**
     * A null text throws a NullPointerException, because equalsIgnoreCase is called on the
     * argument itself.
     */
    public static Gender getGender(String text) {
        return text.equalsIgnoreCase("male") ? MALE : FEMALE;
    }
}
