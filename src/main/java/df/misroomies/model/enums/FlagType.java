package df.misroomies.model.enums;

/**
 * Each flag has a fixed numeric code; getFlagType falls back to PETS for any code other than 1, 2
 * or 3.
 */
public enum FlagType {
    DRINK(1),
    SMOKE(2), PARTY(3), PETS(4);
    private int value;

    FlagType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public static FlagType getFlagType(int value) {
        switch (value) {
            case 1:
                return DRINK;
            case 2:
                return SMOKE;
            case 3:
                return PARTY;
            default:
                return PETS;
        }
    }
}
