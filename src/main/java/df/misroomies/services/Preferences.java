/*
 * Wraps one private SharedPreferences file that holds the app's search settings, the last map
 * position, the logged-in user and the payments still waiting to be sent. Each setter opens an
 * editor and calls commit, so the value is written before the method returns. The getters supply
 * defaults when a key was never written. The pending-payment methods form a read-modify-write
 * cycle over one JSON array string: addPaymentUnsaved reads the list, appends to it and saves the
 * whole list again. logOutUser combines the user and Facebook keys with a Facebook session
 * shutdown.
 */
package df.misroomies.services;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.Session;
import com.google.android.gms.maps.model.LatLng;

import df.misroomies.activities.impl.LogInActivity;
import df.misroomies.model.User;
import df.misroomies.model.enums.PreferredGender;
import df.misroomies.model.licenses.PaymentApproved;
import df.misroomies.services.impl.UserService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Every method is static and takes a Context, and each call opens the same named preferences file.
 */
public class Preferences {
    /** Preferences **/
    private static String preferencesName = "RoomiesDFPreferences";
    /**
     * These strings are the storage keys. Renaming one makes the value saved under the old key
     * unreachable.
     */
    private static String MIN_PRICE = "MinPrice";
    private static String MAX_PRICE = "MaxPrice";
    private static String WITH_FORNITURE = "WithForniture";
    private static String PREFERRED_GENDER = "PreferredGender";
    private static String FLAG_ALCOHOL = "Alcohol";
    private static String FLAG_SMOKE = "Smoke";
    private static String FLAG_PARTIES = "Parties";
    private static String FLAG_PETS = "Pets";
    private static String LAST_LATITUDE = "LastLatitude";
    private static String LAST_LONGITUDE = "LastLongitude";
    private static String JSON_USER_LOGGED_IN = "UserLoggedIn";
    private static String USER_LOGGED_FB = "UserLoggedFB";
    private static String PAYMENTS_UNSAVED = "PaymentsUnsaved";

    /** Configuration Preferences */
    // Minimum price
    public static int getConfigurationMinPrice(Context context) {
        // Mode 0 is Context.MODE_PRIVATE, so the file is readable only by this app.
        SharedPreferences preferences = context.getSharedPreferences(preferencesName, 0);
        // Returns 0 when no minimum price has been saved.
        return preferences.getInt(MIN_PRICE, 0);
    }
    public static void setConfigurationMinPrice(int minPrice, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(preferencesName, 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(MIN_PRICE, minPrice);
        // commit writes synchronously and returns a success flag, which is ignored here.
        editor.commit();
    }
    // Max Price
    public static int getConfigurationMaxPrice(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(preferencesName, 0);
        // Like the minimum, an unset maximum price reads as 0.
        return preferences.getInt(MAX_PRICE, 0);
    }
    public static void setConfigurationMaxPrice(int maxPrice, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(preferencesName, 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(MAX_PRICE, maxPrice);
        editor.commit();
    }
    // Forniture
    public static int getConfigurationWithForniture(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(preferencesName, 0);
        // The furniture setting and the four flag settings below all default to -1, which lets a
        // caller tell "never set" apart from any stored value of 0 or more.
        return preferences.getInt(WITH_FORNITURE, -1);
    }
    public static void setConfigurationWithForniture(int withFoniture, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(preferencesName, 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(WITH_FORNITURE, withFoniture);
        editor.commit();
    }
    // Preferred Gender
    public static PreferredGender getConfigurationPreferredGender(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(preferencesName, 0);
        // When the key is unset, the default code 1 becomes INDISTINCT. Any stored code other than
        // 2, 3 or 4 also becomes INDISTINCT.
        return PreferredGender.getPreferredGender(preferences.getInt(PREFERRED_GENDER, 1));
    }
    public static void setConfigurationPreferredGender(PreferredGender preferredGender, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(preferencesName, 0);
        SharedPreferences.Editor editor = preferences.edit();
        // The enum is stored as its numeric code, for example FEMALE as 3, and read back through
        // getPreferredGender.
        editor.putInt(PREFERRED_GENDER, preferredGender.getValue());
        editor.commit();
    }
    // Alcohol Drinks
    public static int getConfigurationAlcoholDrinks(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(preferencesName, 0);
        // Returns -1 until setConfigurationAlcoholDrinks has stored a value.
        return preferences.getInt(FLAG_ALCOHOL, -1);
    }
    public static void setConfigurationAlcoholDrinks(int alcoholDrinks, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(preferencesName, 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(FLAG_ALCOHOL, alcoholDrinks);
        editor.commit();
    }
    // Smoke
    public static int getConfigurationSmoke(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(preferencesName, 0);
        // Returns -1 until setConfigurationSmoke has stored a value.
        return preferences.getInt(FLAG_SMOKE, -1);
    }
    public static void setConfigurationSmoke(int smoke, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(preferencesName, 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(FLAG_SMOKE, smoke);
        editor.commit();
    }
    // Parties
    public static int getConfigurationParties(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(preferencesName, 0);
        // Returns -1 until setConfigurationParties has stored a value.
        return preferences.getInt(FLAG_PARTIES, -1);
    }
    public static void setConfigurationParties(int parties, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(preferencesName, 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(FLAG_PARTIES, parties);
        editor.commit();
    }
    // Pets
    public static int getConfigurationPets(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(preferencesName, 0);
        // Returns -1 until setConfigurationPets has stored a value.
        return preferences.getInt(FLAG_PETS, -1);
    }
    public static void setConfigurationPets(int pets, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(preferencesName, 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(FLAG_PETS, pets);
        editor.commit();
    }

    /** Current Location Preferences **/
    // Get last Location
    public static LatLng getLastCoordinate(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(preferencesName, 0);
        // Doubles are kept as their raw long bits because SharedPreferences has no double type. A
        // missing key yields 0L, which decodes to 0.0, so an unset location reads as latitude 0,
        // longitude 0.
        double latitude = Double.longBitsToDouble(preferences.getLong(LAST_LATITUDE, 0 ));
        double longitude = Double.longBitsToDouble(preferences.getLong(LAST_LONGITUDE, 0 ));
        return new LatLng(latitude, longitude);
    }
    // Set last Location
    public static void setLastCoordinate(LatLng coordinate, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(preferencesName, 0);
        SharedPreferences.Editor editor = preferences.edit();
        // doubleToLongBits paired with longBitsToDouble round-trips exactly, so no precision is
        // lost between saving and reading.
        editor.putLong(LAST_LATITUDE, Double.doubleToLongBits(coordinate.latitude));
        editor.putLong(LAST_LONGITUDE, Double.doubleToLongBits(coordinate.longitude));
        editor.commit();
    }

    /** User Logged Preferences **/
    // Get logged user
    public static User getUserLogged(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(preferencesName, 0);
        UserService userService = new UserService(context);
        // The user is stored as a JSON string. With no user saved, null is passed on to
        // UserService to decode.
        String json = preferences.getString(JSON_USER_LOGGED_IN, null);
        return userService.getUserFromJSONString(json);
    }
    // Set logged user
    public static void setUserLogged(User user, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(preferencesName, 0);
        UserService userService = new UserService(context);
        SharedPreferences.Editor editor = preferences.edit();
        // The stored string is whatever UserService produces for the given user, including the
        // null user passed during logout.
        editor.putString(JSON_USER_LOGGED_IN, userService.getJSONFromUser(user));
        editor.commit();
    }
    // Log out user
    public static void logOutUser(Context context) {
        // Overwrites the stored user by saving null through setUserLogged.
        setUserLogged(null, context);
        // The Facebook flag must be read here, before it is cleared further down; otherwise the
        // session would never be closed.
        if (isUserLoggedWithFB(context)) {
            Session session = Session.getActiveSession();
            if (session != null) {
                // An already closed active session is left as it is.
                if (!session.isClosed()) {
                    session.closeAndClearTokenInformation();
                }
            } else {
                // With no active session, a new one is built from the context, made active and
                // then closed, which clears any cached Facebook token.
                session = new Session(context);
                Session.setActiveSession(session);
                session.closeAndClearTokenInformation();
            }
        }
        // The flag is cleared for every logout, including users who did not sign in with Facebook.
        setUserLoggedWithFB(false, context);
        // Also resets the static login-screen state, so the next login does not see a Facebook
        // login as still in progress.
        LogInActivity.loggingFB = false;
    }
    // User logged with FB ?
    public static boolean isUserLoggedWithFB(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(preferencesName, 0);
        return preferences.getBoolean(USER_LOGGED_FB, false);
    }
    // Set user logged with FB
    public static void setUserLoggedWithFB(boolean loggedWithFB, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(preferencesName, 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(USER_LOGGED_FB, loggedWithFB);
        editor.commit();
    }

    /** Payment Preferences **/
    // Add payment unsaved
    public static void addPaymentUnsaved(Context context, PaymentApproved payment) {
        // A null result means nothing is stored yet or the stored text failed to parse. In both
        // cases a new list is started, which replaces the stored text when saved.
        List<PaymentApproved> paymentsApproved = getPaymentsUnsaved(context);
        if(paymentsApproved == null) {
            paymentsApproved = new ArrayList<PaymentApproved>();
        }
        paymentsApproved.add(payment);
        // The whole list is rewritten as one string, not appended to.
        savePaymentsUnsaved(context, paymentsApproved);
    }
    // Save payments unsaved
    public static void savePaymentsUnsaved(Context context, List<PaymentApproved> paymentsApproved) {
        JSONArray jsonPayments = new JSONArray();
        // The list must be non-null; iterating over null throws a NullPointerException.
        for(PaymentApproved paymentApproved : paymentsApproved) {
            jsonPayments.put(paymentApproved.toJSONObject());
        }
        SharedPreferences preferences = context.getSharedPreferences(preferencesName, 0);
        SharedPreferences.Editor editor = preferences.edit();
        // The array is saved as a single string under one key, for example "[{...},{...}]".
        editor.putString(PAYMENTS_UNSAVED, jsonPayments.toString());
        editor.commit();
    }
    // Get paymentsUnsaved List
    public static List<PaymentApproved> getPaymentsUnsaved(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(preferencesName, 0);
        // An empty string is the default, so an unset key lands in the empty-text branch below.
        String json = preferences.getString(PAYMENTS_UNSAVED, "");
        try {
            // Empty or whitespace-only text gives null, but a saved empty array "[]" gives an
            // empty list, so callers must handle both.
            if (json.trim().isEmpty()) {
                return null;
            } else {
                JSONArray jsonPayments = new JSONArray(json);
                List<PaymentApproved> paymentsApproved = new ArrayList<PaymentApproved>();
                for (int i = 0; i < jsonPayments.length(); i++) {
                    // An entry that fails to decode becomes a null element instead of being
                    // skipped, so the list can contain nulls.
                    paymentsApproved.add(PaymentApproved.getPaymentFromJSONObject(jsonPayments.getJSONObject(i)));
                }
                return paymentsApproved;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
