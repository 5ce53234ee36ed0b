/*
 * Model of an app user: profile fields are fixed at construction, while licence, payment type and
 * advertising fields can be changed afterwards. hasValidLicence compares the licence date with the
 * current time on each call, and getCoolName builds a short display name from the first word of
 * the names and of the last names.
 */
package df.misroomies.model;

import df.misroomies.model.enums.Gender;
import df.misroomies.model.enums.PaymentType;

import java.util.Date;

public class User {
    private int id;
    private String names;
    private String lastNames;
    private Gender gender;
    private Date birthday;
    private String email;
    private String phone;
    private PaymentType paymentType;
    private Date licenceDate;
    private boolean withoutAdvertising;
    private boolean active;

    /**
     * Only the id is set. Ids 0 and -1 mark failed server answers.
     */
    public User(int id) {
        this.id = id;
    }

    public User(int id, String names, String lastNames, Gender gender, Date birthday, String email, String phone,
                PaymentType paymentType, Date licenceDate, boolean withoutAdvertising, boolean active) {
        this.id = id;
        this.names = names;
        this.lastNames = lastNames;
        this.gender = gender;
        this.birthday = birthday;
        this.email = email;
        this.phone = phone;
        this.paymentType = paymentType;
        this.licenceDate = licenceDate;
        this.withoutAdvertising = withoutAdvertising;
        this.active = active;
    }

    public int getId() {
        return id;
    }

    public String getNames() {
        return names;
    }

    public String getLastNames() {
        return lastNames;
    }

    public Gender getGender() {
        return gender;
    }

    public Date getBirthday() {
        return birthday;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public PaymentType getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(PaymentType paymentType) {
        this.paymentType = paymentType;
    }

    public Date getLicenceDate() {
        return licenceDate;
    }

    public void setLicenceDate(Date licenceDate) {
        this.licenceDate = licenceDate;
    }

    public boolean isWithoutAdvertising() {
        return withoutAdvertising;
    }

    public void setWithoutAdvertising(boolean withoutAdvertising) {
        this.withoutAdvertising = withoutAdvertising;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * A licence is valid while its date is set and has not passed yet.
     */
    public boolean hasValidLicence() {
        // Uses the device clock at call time, so the answer can change between calls; a date equal
        // to now already counts as invalid, since after is strict.
        return licenceDate != null && licenceDate.after(new Date());
    }

    /**
     * The first of the names and the first last name, e.g. "Juan Carlos" and "Perez Lopez" give
     * "Juan Perez".
     */
    public String getCoolName() {
        // trim drops the joining space when one part is empty, e.g. names "Ana" with null last
        // names give "Ana".
        return (firstWord(names) + " " + firstWord(lastNames)).trim();
    }

    private static String firstWord(String text) {
        // Leading spaces are trimmed before splitting so element 0 is a word; null, empty or blank
        // text gives "".
        return text == null ? "" : text.trim().split("\\s+")[0];
    }
}
