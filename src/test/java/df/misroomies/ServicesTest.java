/*
 * Tests the user, preference and offer services as the screens use them. They cover registering
 * and validating an account, and how a wrong password, a taken email and an unreachable server
 * differ. They also cover the logged-in user kept in Preferences, the licence date check, an offer
 * saved and read back with its flags and photos, and offer search by map bounds, excluded offers,
 * price and flags. newOffer builds a complete active offer. ids sorts search results by id, so the
 * comparisons do not depend on the order the server returns.
 */
package df.misroomies;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import df.misroomies.model.Flag;
import df.misroomies.model.Offer;
import df.misroomies.model.Photo;
import df.misroomies.model.User;
import df.misroomies.model.enums.FlagType;
import df.misroomies.model.enums.Gender;
import df.misroomies.model.enums.PreferredGender;
import df.misroomies.services.Preferences;
import df.misroomies.services.impl.OfferService;
import df.misroomies.services.impl.UserService;
import df.misroomies.services.web.WebService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The services as the screens call them, against the server replacement.
 */
public class ServicesTest extends AppTestCase {

    @Test
    public void logInRoundTrip() {
        UserService userService = new UserService(context);
        String email = newEmail();
        User registered = userService.registerUser("Juan Carlos", "Perez Lopez", Gender.MALE,
                WebService.getSQLDateFromString("1988-02-03"), email, "5550000", "secret");
        assertTrue(registered.getId() > 0);

        User logged = userService.validateUser(email, "secret");
        assertEquals(registered.getId(), logged.getId());
        // The expected name joins the first given name and the first surname: "Juan Carlos" with
        // "Perez Lopez" gives "Juan Perez".
        assertEquals("Juan Perez", logged.getCoolName());
        assertEquals(Gender.MALE, logged.getGender());
        // The birthday must come back as the same day, compared as SQL date text.
        assertEquals("1988-02-03", WebService.getSQLStringFromDate(logged.getBirthday()));

        // A rejected log-in returns a user with id 0, not null.
        assertEquals(0, userService.validateUser(email, "wrong").getId());
        // Registering an email already in use also returns id 0.
        assertEquals(0, userService.registerUser("Other", "One", Gender.FEMALE, null, email, "1", "x").getId());
        // Port 1 on the local host refuses connections, so the service cannot reach any server for
        // the rest of this test.
        WebService.serviceURL = "http://127.0.0.1:1/";
        // An unreachable server gives null, unlike the id 0 of a rejected log-in.
        assertNull(userService.validateUser(email, "secret"));
    }

    @Test
    public void loggedUserKeepsItsValuesInPreferences() {
        User user = new User(7, "Ana", "Ruiz", Gender.FEMALE, null, "ana@mail.test", "555", null, null, true, true);
        // Preferences stores the user field by field; the checks below include the null values.
        Preferences.setUserLogged(user, context);

        User stored = Preferences.getUserLogged(context);
        assertEquals(7, stored.getId());
        assertEquals("Ana Ruiz", stored.getCoolName());
        assertEquals(Gender.FEMALE, stored.getGender());
        assertNull(stored.getBirthday());
        assertNull(stored.getLicenceDate());
        assertNull(stored.getPaymentType());
        assertTrue(stored.isWithoutAdvertising());

        Preferences.logOutUser(context);
        assertNull(Preferences.getUserLogged(context));
    }

    @Test
    public void licenceIsValidOnlyUntilItsDate() {
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
        long day = 24L * 60 * 60 * 1000;
        assertTrue(userWithLicence(new Date(System.currentTimeMillis() + day)).hasValidLicence());
        assertFalse(userWithLicence(new Date(System.currentTimeMillis() - day)).hasValidLicence());
        // A user with no licence date has no valid licence.
        assertFalse(userWithLicence(null).hasValidLicence());
    }

    @Test
    public void savedOfferComesBackWithFlagsAndPhotos() {
        User owner = logInNewUser("pw");
        OfferService offerService = new OfferService(context);
        byte[] image = {1, 2, 3, 4};
        Offer offer = newOffer(19.43, -99.13, 3500, new Flag(FlagType.SMOKE.getValue(), false));
        // The second photo has no image.
        offer.setPhotos(Arrays.asList(new Photo(0, image), new Photo()));

        Offer saved = offerService.saveOffer(owner, offer);
        // Read back by the id the save assigned, since the offer was built with id 0.
        Offer loaded = offerService.getOffer(owner, saved.getId());

        assertEquals("Reforma 222", loaded.getAddress());
        assertEquals(owner.getId(), loaded.getOwner().getId());
        assertEquals(PreferredGender.FEMALE, loaded.getPreferredGender());
        assertEquals(19.43, loaded.getLatitude(), 1e-9);
        assertEquals(FlagType.SMOKE, FlagType.getFlagType(loaded.getFlags().get(0).getType()));
        assertFalse(loaded.getFlags().get(0).isAllowed());
        // Only the photo with bytes is kept.
        assertEquals(1, loaded.getPhotos().size());
        // The stored image, fetched by its URL, must match the uploaded bytes exactly.
        assertArrayEquals(image, WebService.getImageFromURL(loaded.getPhotos().get(0).getUrl()));
        assertEquals(1, offerService.getOffersFromUser(owner).length);
    }

    @Test
    public void searchKeepsToTheBoundsAndFilters() {
        User owner = logInNewUser("pw");
        OfferService offerService = new OfferService(context);
        // The first two offers fall inside the area of 40 to 40.01 by 10 to 10.01. The third, at
        // latitude 41.5, lies outside it.
        Offer cheap = offerService.saveOffer(owner, newOffer(40.001, 10.001, 2000, new Flag(FlagType.PETS.getValue(), true)));
        Offer dear = offerService.saveOffer(owner, newOffer(40.002, 10.002, 9000));
        offerService.saveOffer(owner, newOffer(41.5, 10.002, 2000));
        LatLngBounds area = new LatLngBounds(new LatLng(40, 10), new LatLng(40.01, 10.01));
        ArrayList<Flag> none = new ArrayList<Flag>();

        assertEquals(Arrays.asList(cheap, dear), ids(offerService.searchOffers(owner, area,
                Collections.<Offer>emptyList(), 0, 0, -1, PreferredGender.INDISTINCT, none)));
        assertEquals(Arrays.asList(dear), ids(offerService.searchOffers(owner, area,
                Arrays.asList(cheap), 0, 0, -1, PreferredGender.INDISTINCT, none)));
        assertEquals(Arrays.asList(cheap), ids(offerService.searchOffers(owner, area,
                Collections.<Offer>emptyList(), 0, 5000, -1, PreferredGender.INDISTINCT, none)));
        ArrayList<Flag> noPets = new ArrayList<Flag>(Arrays.asList(new Flag(FlagType.PETS.getValue(), false)));
        // Asking for no pets drops the offer that allows pets. It keeps the offer that has no pets
        // flag at all.
        assertEquals(Arrays.asList(dear), ids(offerService.searchOffers(owner, area,
                Collections.<Offer>emptyList(), 0, 0, -1, PreferredGender.INDISTINCT, noPets)));
    }

    private static User userWithLicence(Date licenceDate) {
        // Only the licence date varies between the users this builds.
        return new User(1, "A", "B", Gender.MALE, null, "a@b", "1", null, licenceDate, false, true);
    }

    private static Offer newOffer(double latitude, double longitude, int monthlyPayment, Flag... flags) {
        // Id 0 marks an offer not yet saved.
        Offer offer = new Offer(0);
        offer.setAddress("Reforma 222");
        offer.setCp("06600");
        offer.setLatitude(latitude);
        offer.setLongitude(longitude);
        offer.setMonthlyPayment(monthlyPayment);
        offer.setPreferredGender(PreferredGender.FEMALE);
        offer.setDetails("Bright room");
        offer.setActive(true);
        // With no flags passed, the offer gets an empty list it can still change.
        offer.setFlags(new ArrayList<Flag>(Arrays.asList(flags)));
        return offer;
    }

    private static List<Offer> ids(Offer[] offers) {
        List<Offer> list = new ArrayList<Offer>(Arrays.asList(offers));
        // Subtracting ids gives ascending order; ids here are positive, so it cannot overflow.
        list.sort((a, b) -> a.getId() - b.getId());
        return list;
    }
}
