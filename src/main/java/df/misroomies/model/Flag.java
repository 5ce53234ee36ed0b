package df.misroomies.model;

/**
 * Whether one FlagType value (drink, smoke, party, pets) is allowed.
 */
public class Flag {
    private int type;
    private boolean allowed;

    public Flag(int type, boolean allowed) {
        this.type = type;
        this.allowed = allowed;
    }

    public int getType() {
        return type;
    }

    public boolean isAllowed() {
        return allowed;
    }
}
