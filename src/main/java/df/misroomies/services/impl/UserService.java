/*
 * Wraps the account calls to the server: login, registration, external-account login, profile
 * update, password change and license refresh. Each first checks for a network connection and then
 * sends a synchronous request through WebService. A status-200 body is a user JSON read by
 * getUserFromJSONString, and getJSONFromUser writes the same keys, so the two key lists must stay
 * matched. The returned User encodes the outcome. Null means no connection, or for validateUser
 * also no response. Id 0 marks a failed or missing response, and id -1 an unparseable body.
 * changePassword returns one of the int codes instead.
 */
package df.misroomies.services.impl;

import android.content.Context;
import android.util.Log;

import df.misroomies.model.User;
import df.misroomies.model.enums.Gender;
import df.misroomies.model.enums.PaymentType;
import df.misroomies.model.web.APIResponse;
import df.misroomies.services.Preferences;
import df.misroomies.services.Service;
import df.misroomies.services.web.WebService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserService extends Service {
	/**
	 * Result codes for changePassword. These are non-final instance fields, not constants.
	 */
	public int ERROR = 0;
	public int CORRECT = 1;
	public int NO_CHANGES = 2;
	public int OTHER_ERROR = 3;
	
	/**
	 * Keys shared by the request parameters, the JSON parser and the JSON serializer.
	 */
	private final String ID = "id";
	private final String NAMES = "names";
	private final String LAST_NAME = "lastName";
	private final String GENDER = "gender";
	private final String BIRTHDAY = "birthday";
	private final String EMAIL = "email";
	private final String PHONE = "phone";
	private final String LICENSE_TYPE = "licenseType";
	private final String LICENSE_DATE = "licenseDate";
	private final String WITHOUT_ADVERTISING = "withoutAdvertising";
	private final String ACTIVE = "active";
	
	public UserService(Context context) {
		super(context);
	}
	
	public User validateUser(String email, String password) {
		User user = null;
		if (Service.hasNetworkConnection(context)) {
			List<String[]> parameters = new ArrayList<String[]>();   
			parameters.add(new String[]{EMAIL, email});
			parameters.add(new String[]{"password", password});
			// The user argument is null here, unlike the profile calls, which pass the logged-in
			// user.
			APIResponse response = WebService.sendSynchronousRequest(WebService.logInUser, parameters, null, context);
			if (response != null) {
				Log.d("VALIDATE USER", response.getStatus() + ": " + response.getResponseText());
				// Any status other than 200 gives User(0) to mark a rejected login. A null
				// response leaves user null, the same as having no connection.
				if (response != null && response.getStatus() == 200) {
					user = getUserFromJSONString(response.getResponseText());
				} else
					user = new User(0);
			}
		} else {
			Log.d("NETWORK", "No hubo conexion para hacer log in");
		}
		return user;
	}
	
	public User registerUser(String names, String lastNames, Gender gender, Date birthday, String email, String phone, String password) {
		User user = null;
		if (Service.hasNetworkConnection(context)) {
			List<String[]> parameters = new ArrayList<String[]>();   
			parameters.add(new String[]{NAMES, names});
			parameters.add(new String[]{LAST_NAME, lastNames});
			// gender must be non-null because its value is read directly. The same holds in
			// validateUserWithExternalAccount and updateUser.
			parameters.add(new String[]{GENDER, String.valueOf(gender.getValue())});
			parameters.add(new String[]{BIRTHDAY, WebService.getSQLStringFromDate(birthday)});
			parameters.add(new String[]{EMAIL, email});
			parameters.add(new String[]{PHONE, phone});
			parameters.add(new String[]{"password", password});
			APIResponse response = WebService.sendSynchronousRequest(WebService.registerUser, parameters, null, context);
			if (response != null)
				Log.d("REGISTER USER", response.getStatus() + ": " + response.getResponseText());
			if (response != null && response.getStatus() == 200) {
				user = getUserFromJSONString(response.getResponseText());
			} else
				user = new User(0);
		}
		return user;
	}
	
	public User validateUserWithExternalAccount(
			String provider, String userIdProvider, 
			String names, String lastNames, 
			Gender gender, Date birthday, String email) {
		User user = null;
		if (Service.hasNetworkConnection(context)) {
			List<String[]> parameters = new ArrayList<String[]>();
			parameters.add(new String[]{"provider", provider});
			parameters.add(new String[]{"userIdProvider", userIdProvider});
			parameters.add(new String[]{NAMES, names});
			parameters.add(new String[]{LAST_NAME, lastNames});
			parameters.add(new String[]{GENDER, String.valueOf(gender.getValue())});
			parameters.add(new String[]{BIRTHDAY, WebService.getSQLStringFromDate(birthday)});
			parameters.add(new String[]{EMAIL, email});
			// This has the same outcome rules as registerUser: status 200 gives the parsed user,
			// any other or missing response gives User(0), and no connection gives null.
			APIResponse response = WebService.sendSynchronousRequest(WebService.validateUserWithExternalAccount, parameters, null, context);
			if (response != null)
				Log.d("VALIDATE USER WITH EXTERNAL ACCOUNT", response.getStatus() + ": " + response.getResponseText());
			if (response != null && response.getStatus() == 200) {
				user = getUserFromJSONString(response.getResponseText());
			} else
				user = new User(0);
		}
		return user;
	}
	
	/**
	 * The email is not sent. The result is a newly parsed User, and the passed-in user is not
	 * modified.
	 */
	public User updateUser(User user, String names, String lastNames, Gender gender, Date birthday, String phone) {
		User updatedUser = null;
		if (Service.hasNetworkConnection(context)) {
			List<String[]> parameters = new ArrayList<String[]>();   
			parameters.add(new String[]{NAMES, names});
			parameters.add(new String[]{LAST_NAME, lastNames});
			parameters.add(new String[]{GENDER, String.valueOf(gender.getValue())});
			parameters.add(new String[]{BIRTHDAY, WebService.getSQLStringFromDate(birthday)});
			parameters.add(new String[]{PHONE, phone});
			APIResponse response = WebService.sendSynchronousRequest(WebService.updateUser, parameters, user, context);
			if (response != null)
				Log.d("UPDATE USER", response.getStatus() + ": " + response.getResponseText());
			if (response != null && response.getStatus() == 200) {
				updatedUser = getUserFromJSONString(response.getResponseText());
			} else
				updatedUser = new User(0);
		}
		return updatedUser;
	}
	
	public int changePassword(User user, String currentPassword, String newPassword) {
		int result;
		if (Service.hasNetworkConnection(context)) {
			List<String[]> parameters = new ArrayList<String[]>();   
			parameters.add(new String[]{"password", currentPassword});
			parameters.add(new String[]{"newPassword", newPassword});
			APIResponse response = WebService.sendSynchronousRequest(WebService.changePassword, parameters, user, context);
			if (response != null)
				Log.d("CHANGE PASSWORD", response.getStatus() + ": " + response.getResponseText());
			if (response != null && response.getStatus() == 200) {
				// parseBoolean is true only for "true", ignoring case. Any other 200 body, such as
				// "false" or "1", yields NO_CHANGES.
				if (Boolean.parseBoolean(response.getResponseText()))
					result = CORRECT;
				else
					result = NO_CHANGES;
			} else
				result = OTHER_ERROR;
		} else
			result = ERROR;
		return result;
	}
	
	/**
	 * The passed user is changed in place and saved to Preferences only when the date parses to
	 * non-null. Otherwise the payment type is not applied either. Null is returned when there is
	 * no connection or when the response is missing or not 200. On a JSONException the user is
	 * returned unchanged.
	 */
	public User updateLicenseDate(User user) {
		if (Service.hasNetworkConnection(context)) {
			APIResponse response = WebService.sendSynchronousRequest(WebService.getLicenseInfo, null, user, context);
			if (response != null && response.getStatus() == 200) {
				Log.d("GET LICENSE DATE", response.getStatus() + ": " + response.getResponseText());
				try {
					JSONObject jsonInfo = new JSONObject(response.getResponseText());
					Date newLicenseDate = WebService.getSQLDateFromString(jsonInfo.getString("date"));
					PaymentType paymentType = PaymentType.getPaymentType(jsonInfo.getInt("type"));
					if (newLicenseDate != null) {
						user.setLicenceDate(newLicenseDate);
						user.setPaymentType(paymentType);
						Preferences.setUserLogged(user, context);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else
				user = null;
		} else
			user = null;
		return user;
	}
	
	public User getUserFromJSONString(String json) {
		User user = null;
		
		// A null or empty body returns null rather than an error user.
		if(json != null && !json.equalsIgnoreCase("")) {
			try{
				JSONObject jsonUser = new JSONObject(json);
				user = new User(
						jsonUser.getInt(ID), 
						jsonUser.getString(NAMES), 
						jsonUser.getString(LAST_NAME),
						Gender.getGender(jsonUser.getInt(GENDER)), 
						WebService.getSQLDateFromString(jsonUser.getString(BIRTHDAY)), 
						jsonUser.getString(EMAIL), 
						jsonUser.getString(PHONE), 
						PaymentType.getPaymentType(jsonUser.getInt(LICENSE_TYPE)), 
						WebService.getSQLDateFromString(jsonUser.getString(LICENSE_DATE)), 
						WebService.getBooleanFromInt(jsonUser.getInt(WITHOUT_ADVERTISING)), 
						WebService.getBooleanFromInt(jsonUser.getInt(ACTIVE)));
			} catch(Exception e) {
				// Every key is required, so a missing or mistyped field, such as a string gender,
				// lands here and yields User(-1).
				Log.d("READ JSON USER", e.getLocalizedMessage());
				user = new User(-1);
			}
		}
		return user;
	}
	
	/**
	 * Returns null for a null user, or if a put throws. The integer flags and the SQL date strings
	 * mirror what getUserFromJSONString reads.
	 */
	public String getJSONFromUser(User user) {
		String json = null;
		if (user != null) {
			JSONObject jsonUser = new JSONObject();
			try {
				jsonUser.put(ID, user.getId());
				jsonUser.put(NAMES, user.getNames());
				jsonUser.put(LAST_NAME, user.getLastNames());
				jsonUser.put(GENDER, user.getGender().getValue());
				jsonUser.put(BIRTHDAY, WebService.getSQLStringFromDate(user.getBirthday()));
				jsonUser.put(EMAIL, user.getEmail());
				jsonUser.put(PHONE, user.getPhone());
				// A missing payment type is written as 0 so that the parser's getInt on
				// licenseType still finds a number.
				jsonUser.put(LICENSE_TYPE, user.getPaymentType()==null?0:user.getPaymentType().getId());
				jsonUser.put(LICENSE_DATE, WebService.getSQLStringFromDate(user.getLicenceDate()));
				jsonUser.put(WITHOUT_ADVERTISING, WebService.getIntFromBoolean(user.isWithoutAdvertising()));
				jsonUser.put(ACTIVE, WebService.getIntFromBoolean(user.isActive()));
				
				json = jsonUser.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return json;
	}
}
