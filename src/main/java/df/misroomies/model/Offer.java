/*
 * Model of a room offer, built in different shapes: by id only, with the fields a map marker
 * needs, with the fields a list row needs, or in full. Fields a constructor does not take keep
 * their defaults (null, 0, false, INDISTINCT gender, empty flag and photo lists), so code must
 * read only what its shape filled. Flags and photos are mutable lists changed through add and set
 * methods, while id stays fixed after construction.
 */
package df.misroomies.model;

import android.content.Context;

import df.misroomies.R;
import df.misroomies.model.enums.PreferredGender;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Offer {
    /**
     * Never changes after construction; equals and hashCode rest on it, so an offer keeps its
     * place in a hash set.
     */
    private int id;
    private User owner;
    private String address;
    private String cp;
    private double latitude;
    private double longitude;
    private boolean withForniture;
    /**
     * INDISTINCT for the partial constructors; the full constructor overwrites it, even with null.
     */
    private PreferredGender preferredGender = PreferredGender.INDISTINCT;
    private String details;
    /**
     * Whole units, read by getMonthlyPaymentFormatted.
     */
    private int monthlyPayment;
    private boolean active;
    private Date createdDate;
    private Date lastModifiedDate;
    private int visits;
    /**
     * Starts empty; setFlags stores the given list itself, so later changes through either
     * reference are shared, and a null list makes addFlag throw.
     */
    private List<Flag> flags = new ArrayList<Flag>();
    /**
     * setPhotos copies into a new list, unlike setFlags, but getPhotos returns this list itself,
     * so callers can change it.
     */
    private ArrayList<Photo> photos = new ArrayList<Photo>();

    public Offer(int id) {
        this.id = id;
    }

    /**
     * An offer as the map shows it.
     */
    public Offer(int id, double latitude, double longitude, boolean active) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.active = active;
    }

    /**
     * An offer as the lists of offers show it.
     */
    public Offer(int id, String address, int monthlyPayment, int visits) {
        this.id = id;
        this.address = address;
        this.monthlyPayment = monthlyPayment;
        this.visits = visits;
    }

    /**
     * Flags and photos are not taken here and are added afterwards.
     */
    public Offer(int id, User owner, String address, String cp, double latitude, double longitude,
                 boolean withForniture, PreferredGender preferredGender, String details, int monthlyPayment,
                 boolean active, Date createdDate, Date lastModifiedDate, int visits) {
        this.id = id;
        this.owner = owner;
        this.address = address;
        this.cp = cp;
        this.latitude = latitude;
        this.longitude = longitude;
        this.withForniture = withForniture;
        this.preferredGender = preferredGender;
        this.details = details;
        this.monthlyPayment = monthlyPayment;
        this.active = active;
        this.createdDate = createdDate;
        this.lastModifiedDate = lastModifiedDate;
        this.visits = visits;
    }

    public int getId() {
        return id;
    }

    public User getOwner() {
        return owner;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCp() {
        return cp;
    }

    public void setCp(String cp) {
        this.cp = cp;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public boolean isWithForniture() {
        return withForniture;
    }

    public void setWithForniture(boolean withForniture) {
        this.withForniture = withForniture;
    }

    public PreferredGender getPreferredGender() {
        return preferredGender;
    }

    public void setPreferredGender(PreferredGender preferredGender) {
        this.preferredGender = preferredGender;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public int getMonthlyPayment() {
        return monthlyPayment;
    }

    public void setMonthlyPayment(int monthlyPayment) {
        this.monthlyPayment = monthlyPayment;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public List<Flag> getFlags() {
        return flags;
    }

    public void setFlags(List<Flag> flags) {
        this.flags = flags;
    }

    public void addFlag(Flag flag) {
        flags.add(flag);
    }

    public ArrayList<Photo> getPhotos() {
        return photos;
    }

    public void setPhotos(List<Photo> photos) {
        // The copy constructor throws NullPointerException on a null list.
        this.photos = new ArrayList<Photo>(photos);
    }

    public void addPhoto(Photo photo) {
        photos.add(photo);
    }

    /**
     * E.g. 3500 gives "$3,500".
     */
    public String getMonthlyPaymentFormatted() {
        // Locale.US fixes the comma as grouping separator whatever the device locale; a negative
        // value gives e.g. "$-50".
        return String.format(Locale.US, "$%,d", monthlyPayment);
    }

    public String getVisitsFormatted(Context context) {
        // Fills the visit count into the visits string resource, which must take one integer
        // argument.
        return context.getString(R.string.visits, visits);
    }

    /**
     * Offers are the same offer when their ids match, whichever search they came from.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Offer && ((Offer) o).id == id;
    }

    @Override
    public int hashCode() {
        // Consistent with equals: equal ids give equal hashes.
        return id;
    }
}
