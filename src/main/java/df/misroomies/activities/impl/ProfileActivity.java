/*
 * Shows and edits the logged-in user's profile, license status and offers. onCreate fills the form
 * from the user stored in Preferences. onResume reloads that user, shows the license state and
 * starts GetOffersFromUser, which fills the offer list and, when the license is not valid, chains
 * UpdateLicenseInfoProfile to offer payment. saveChanges runs from the home action and from
 * onDestroy. It compares the form with the shared user field and only then starts UpdateProfile,
 * which stores the returned user and finishes the activity. Password changes go through a custom
 * dialog whose positive button validates the input before it starts ChangePassword.
 */
package df.misroomies.activities.impl;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import df.misroomies.R;
import df.misroomies.activities.GeneralActivity;
import df.misroomies.activities.adapters.OfferArrayAdapter;
import df.misroomies.classes.Configurations;
import df.misroomies.classes.impl.UpdateLicenseInfo;
import df.misroomies.model.Offer;
import df.misroomies.model.User;
import df.misroomies.model.enums.Gender;
import df.misroomies.services.AlertDialogService;
import df.misroomies.services.Preferences;
import df.misroomies.services.Service;
import df.misroomies.services.impl.OfferService;
import df.misroomies.services.impl.UserService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ProfileActivity extends GeneralActivity implements AdapterView.OnItemClickListener {

	/**
	 * Shared by the form code and the background tasks. It is replaced in onResume and after a
	 * successful UpdateProfile, and saveChanges compares the form against it to detect edits.
	 */
	private User user;
	private EditText names;
	private EditText lastName;
	private RadioButton male;
	private RadioButton female;
	private EditText birthday;
	private EditText phone;
	private Button expandLicenseButton;
	private ImageView licenseImageView;
	private TextView licenseExpiresTextView;
	/**
	 * The same dd/MM/yyyy pattern formats the birthday field and parses it back in UpdateProfile,
	 * so both uses must keep one format.
	 */
	private SimpleDateFormat dateFormatter;
	private DatePickerDialog.OnDateSetListener datePickerListener;
	/**
	 * Holds the date the birthday picker opens at. Each pick updates it, so reopening the picker
	 * starts from the last choice.
	 */
	private Calendar myCalendar;
	private Button changePasswordButton;
	private Button newOfferButton;
	private TabHost host;
	private EditText currentPasswordEditText;
	private EditText newPasswordEditText;
	private EditText confirmPasswordEditText;
	/**
	 * Kept as a field so the onShow listener can reach the dialog's buttons and dismiss it.
	 */
	private AlertDialog alert;
	/**
	 * Written by GetOffersFromUser on its background thread. It is read by updateListView and, by
	 * list position, by onItemClick.
	 */
	private Offer[] offers;
	private ListView offersListView;
	private TextView noOffersTitleTextView;
	
	public ProfileActivity() {
		super(R.layout.activity_profile);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Tabs control
		dateFormatter = new SimpleDateFormat("dd/MM/yyyy");
		user = Preferences.getUserLogged(this);
		host = (TabHost) findViewById(R.id.tab_host);
		// setup() must run before tabs are added to a TabHost that is not hosted by a TabActivity.
		host.setup();
		// Only one tab is registered. The second tab's layout is hidden just below.
		setupTab(getString(R.string.your_offers), R.id.tab1);

		// Comment this if you want the second tab back
		RelativeLayout tab2 = (RelativeLayout) findViewById(R.id.tab2);
		tab2.setVisibility(View.GONE);
		
		// Finding edit texts
		names = (EditText) findViewById(R.id.names);
		lastName = (EditText) findViewById(R.id.last_name);
		male = (RadioButton) findViewById(R.id.male);
		female = (RadioButton) findViewById(R.id.female);
		birthday = (EditText) findViewById(R.id.birthday);
		phone = (EditText) findViewById(R.id.phone);
		
		noOffersTitleTextView = (TextView) findViewById(R.id.no_offers_title);
		newOfferButton = (Button) findViewById(R.id.new_offer);
		licenseExpiresTextView = (TextView) findViewById(R.id.license_expires);
		licenseImageView = (ImageView) findViewById(R.id.license_image);
		expandLicenseButton = (Button) findViewById(R.id.expand_license);
		
		// List view of offers
		offersListView = (ListView) findViewById(R.id.offers_list);
		offersListView.setOnItemClickListener(this);
		
		// Birthday data picker
		myCalendar = Calendar.getInstance();
		// The picker opens at the stored birthday, or today when there is none. Later picks move
		// myCalendar, so the dialog reopens at the last chosen date.
		if (user.getBirthday() != null)
			myCalendar.setTime(user.getBirthday());
		datePickerListener = 
		    new DatePickerDialog.OnDateSetListener() {
		        @Override
		        public void onDateSet(DatePicker view, int year, int monthOfYear,
		                int dayOfMonth) {
		            myCalendar.set(Calendar.YEAR, year);
		            myCalendar.set(Calendar.MONTH, monthOfYear);
		            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		            birthday.setText(dateFormatter.format(myCalendar.getTime()));
		        }
		    };
		birthday.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new DatePickerDialog(ProfileActivity.this, datePickerListener, myCalendar
				        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
				        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
			}
		});

		// Gathering the user info
		names.setText(user.getNames());
		lastName.setText(user.getLastNames());
		// Only FEMALE checks the female button. Every other gender value checks male.
		if (user.getGender().compareTo(Gender.FEMALE) == 0) {
			female.setChecked(true);
		} else {
			male.setChecked(true);
		}
		if (user.getBirthday() != null) {
			birthday.setText(dateFormatter.format(user.getBirthday()));
		}
		phone.setText(user.getPhone());

		// Changing some buttons texts to upperCase
		changePasswordButton = (Button) findViewById(R.id.change_password);
		changePasswordButton.setText(changePasswordButton.getText().toString().toUpperCase());

		// Changing types face of some elements
		changePasswordButton.setTypeface(Configurations.getTypeFace(this));
		noOffersTitleTextView.setTypeface(Configurations.getTypeFace(this));
		newOfferButton.setTypeface(Configurations.getTypeFace(this));
		licenseExpiresTextView.setTypeface(Configurations.getTypeFace(this));
		expandLicenseButton.setTypeface(Configurations.getTypeFace(this));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloaded on every resume so that anything stored while another screen was in front, such
		// as after the payment screen, shows up here.
		user = Preferences.getUserLogged(this);
		// Changing license button text
		if (user.hasValidLicence()) {
			licenseExpiresTextView.setText(getString(R.string.your_license_expires) + " "
					+ dateFormatter.format(user.getLicenceDate()));
			licenseImageView.setImageDrawable(getResources().getDrawable(R.drawable.logo));
			expandLicenseButton.setText(getString(R.string.expand).toUpperCase());
		} else {
			if (user.getLicenceDate() == null) {
				licenseExpiresTextView.setText(getString(R.string.no_license_yet));
				licenseImageView.setImageDrawable(getResources().getDrawable(
						R.drawable.casita_triste));
				expandLicenseButton.setText(getString(R.string.buy).toUpperCase());
			} else {
				licenseExpiresTextView.setText(getString(R.string.your_license_expired) + " "
						+ dateFormatter.format(user.getLicenceDate()));
				licenseImageView.setImageDrawable(getResources().getDrawable(
						R.drawable.casita_triste));
				expandLicenseButton.setText(getString(R.string.buy).toUpperCase());
			}
		}

		// Offers from user
		new GetOffersFromUser(this).execute();
	}

	// Each time we close the profile then we try to save changes with the server
	@Override
	protected void onDestroy() {
		// Called before super while the views still hold the edited text. If anything changed, an
		// UpdateProfile task is started.
		saveChanges();
		super.onDestroy();
	}

	// Methods to handle tabs (adding titles to each tab)
	private void setupTab(final String tag, int id) {
		// The tag string serves both as the tab's key and as its visible label. id names the
		// content view inside the host.
		View tabview = createTabView(host.getContext(), tag);
		TabHost.TabSpec tabSpec = host.newTabSpec(tag).setIndicator(tabview).setContent(id);
		host.addTab(tabSpec);
	}

	private View createTabView(final Context context, final String text) {
		View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setTypeface(Configurations.getTypeFace(this));
		tv.setText(text);
		return view;
	}

	// Callback to create a new offer
	public void newOfferClick(View view) {
		Intent intent = new Intent(ProfileActivity.this, EditOfferActivity.class);
		startActivity(intent);
	}

	// Callback to buy the license
	public void payLicenseClick(View view) {
		Intent i = new Intent(ProfileActivity.this, PayPalLicensePaymentActivity.class);
		startActivity(i);
	}

	// Menu to see the options
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.profile_menu, menu);
		// Returns the base class result, so the base class decides whether the menu is shown.
		return super.onCreateOptionsMenu(menu);
	}

	// Menu item selected
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean retVal = true;

        // When saveChanges starts an update, the event is consumed and navigation is left to
        // UpdateProfile, which finishes the activity after the server answers. Otherwise the base
        // class handles the home action.
        switch (item.getItemId()) {
        	case android.R.id.home:
        	if(!saveChanges()){
        		retVal = super.onOptionsItemSelected(item);
        	}
            break;
            // When the user choose to logout then we remove the login information and 
        // finish the profile activity
            case R.id.action_logout:
            	// finish() leads to onDestroy, which still runs saveChanges after the login data
            	// is removed.
            	Preferences.logOutUser(this);
                finish();
                break;

            default:
                retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }
	
	// Callback when user wants to change the password
	public void changePasswordClick(View view) {
		// The network is checked before the dialog is built. Offline, only an error dialog is
		// shown.
		if (Service.hasNetworkConnection(this)) {
	        currentPasswordEditText = new EditText(this);
	        newPasswordEditText = new EditText(this);
	        confirmPasswordEditText = new EditText(this);
	         
	        // Each field gets a PasswordTransformationMethod so typed characters are masked.
	        currentPasswordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
	        currentPasswordEditText.setTransformationMethod(new PasswordTransformationMethod());
	        newPasswordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
	        newPasswordEditText.setTransformationMethod(new PasswordTransformationMethod());
	        confirmPasswordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
	        confirmPasswordEditText.setTransformationMethod(new PasswordTransformationMethod());
	        
	        TextView currentPasswordTextView = new TextView(this);
	        currentPasswordTextView.setText(R.string.current_password);
	        TextView newPasswordTextView = new TextView(this);
	        newPasswordTextView.setText(R.string.new_password);
	        TextView confirmPasswordTextView = new TextView(this);
	        confirmPasswordTextView.setText(R.string.confirm_password);
	        
	        LinearLayout layout = new LinearLayout(this);
	        layout.setOrientation(LinearLayout.VERTICAL);
	        layout.addView(currentPasswordTextView);
	        layout.addView(currentPasswordEditText);
	        layout.addView(newPasswordTextView);
	        layout.addView(newPasswordEditText);
	        layout.addView(confirmPasswordTextView);
	        layout.addView(confirmPasswordEditText);
	        
	        // We have to handle each click on buttons to avoid alert dialog dismiss inside the onclick
	        
	        alert = new AlertDialog.Builder(this)
	        .setView(layout)
	        .setTitle(R.string.change_password)
	        .setPositiveButton(R.string.change, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {} })
	        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {} })
	        .create();
	        // The buttons exist only once the dialog is shown, so the positive button's listener
	        // is replaced here. Its own View listener does not auto-dismiss, which keeps the
	        // dialog open after a failed check. Cancel keeps the default dismiss.
	        alert.setOnShowListener(new DialogInterface.OnShowListener() {

	        	@Override
	            public void onShow(DialogInterface dialog) {

	                Button b = alert.getButton(AlertDialog.BUTTON_POSITIVE);
	                b.setOnClickListener(new View.OnClickListener() {

	                    @Override
	                    public void onClick(View view) {
			                String currentPassword = currentPasswordEditText.getText().toString();
			                String newPassword = newPasswordEditText.getText().toString();
			                String confirmPassword = confirmPasswordEditText.getText().toString();
			         
			                // Any empty field shows a toast and keeps the dialog open. Filled
			                // fields whose new and confirmed values differ, such as "Abc" and
			                // "abc" under the case-sensitive equals, show the mismatch toast. Only
			                // matching values start ChangePassword and close the dialog.
			                if (currentPassword.equalsIgnoreCase("") || newPassword.equalsIgnoreCase("") || confirmPassword.equalsIgnoreCase("")) {
			                	Toast.makeText(ProfileActivity.this, R.string.incomplete_fields, Toast.LENGTH_LONG).show();
			                } else {
			                	if (newPassword.equals(confirmPassword)) {
			                		new ChangePassword(ProfileActivity.this, currentPassword, newPassword).execute();
			                		alert.dismiss();
				                } else {
				                    Toast.makeText(ProfileActivity.this, R.string.password_not_match, Toast.LENGTH_LONG).show();
				                }
			                }
	                    }
	                });
	            }
	        });
	
	        alert.show();
		} else {
			AlertDialogService.showMessageAlertDialog(this, getString(R.string.error), getString(R.string.internet_required));
		}
	}
	
	/**
	 * Made to check if the information has changed and then auto-save the information
	 */
	public boolean saveChanges() {
		// Returns true only when an UpdateProfile task was started. Being offline, having an empty
		// required field or having no differences all return false.
		boolean changedInformation = false;
		if (Service.hasNetworkConnection(this)) {
			// Names, last name and phone are required. An empty birthday is allowed.
			if (names.getText().toString().equalsIgnoreCase("")
					|| lastName.getText().toString().equalsIgnoreCase("")
					|| phone.getText().toString().equalsIgnoreCase("")) {
				Toast.makeText(getApplicationContext(), R.string.incomplete_fields, Toast.LENGTH_SHORT).show();
			} else {
				// Checking that we try to update only if there is something new
				// to update (no stored birthday shows as an empty field)
				if (!names.getText().toString().equals(user.getNames())
						|| !lastName.getText().toString().equals(user.getLastNames())
						|| !birthday.getText().toString().equals(user.getBirthday() == null ? ""
								: dateFormatter.format(user.getBirthday()))
						|| (user.getGender().compareTo(Gender.FEMALE) == 0 ? !female.isChecked()
								: !male.isChecked()) || !phone.getText().toString().equals(user.getPhone())) {
					changedInformation = true;
					new UpdateProfile(this).execute();
				}
			}
		} else {
			Toast.makeText(getApplicationContext(), R.string.internet_required, Toast.LENGTH_SHORT).show();
		}
		return changedInformation;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Starting the activity to edit the offer
		Intent intent = new Intent(ProfileActivity.this, EditOfferActivity.class);
		Bundle b = new Bundle();
		// position indexes the same offers array that was given to the adapter in updateListView.
		b.putInt(EditOfferActivity.OFFER_ID, offers[position].getId());
		intent.putExtras(b);
		startActivity(intent);
	}
	
	/**
	 * Updating the list view of offers according to info retrieved from the server
	 */
	private void updateListView() {
		// A null array and an empty array both show the no-offers panel instead of the list.
		if (offers == null || offers.length == 0) {
			findViewById(R.id.no_offers_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.offers_list_layout).setVisibility(View.GONE);
		} else {
			findViewById(R.id.no_offers_layout).setVisibility(View.GONE);
			findViewById(R.id.offers_list_layout).setVisibility(View.VISIBLE);
			// Creating the adapter to show the items in a list view
			offersListView.setAdapter(new OfferArrayAdapter(this, offers));
		}
	}

	// Used to end this activity
	private void endActivity() {
		finish();
	}

	/**
	 * Thread to retrieve the user's offers from the server
	 */
	private class GetOffersFromUser extends df.misroomies.classes.Thread {

		/**
		 * These codes are local to this task and differ from the numbering in UpdateProfile.
		 */
		private final int INTERNET_ERROR = 0;
		private final int CORRECT = 1;

		public GetOffersFromUser(Context context) {
			super(context);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(context,
					context.getResources().getString(R.string.loading_title) + "...", context
							.getResources().getString(R.string.wait_a_moment), false, false);
		}

		@Override
		protected Integer doInBackground(Void... arg0) {
			int networkState;
			
			if (Service.hasNetworkConnection(ProfileActivity.this)) {
				OfferService offerService = new OfferService(context);
				// Runs off the main thread. The list is only updated later, in onPostExecute.
				offers = offerService.getOffersFromUser(user);
				networkState = CORRECT;
			} else {
				networkState = INTERNET_ERROR;
			}
			
			return networkState;
		}

		@Override
		protected void onPostExecute(Integer networkState) {
			// Depending on the result either we update the list of offers
			// or we show an error message with an Alert Dialog
			if (networkState == CORRECT) {
				updateListView();
			} else if (networkState == INTERNET_ERROR) {
				AlertDialogService.showMessageAlertDialog(context,
								context.getResources().getString(R.string.error),
								context.getResources().getString(R.string.internet_required));
			}
			// The base post-execute runs after the list or the error is shown. The license check
			// follows.
			super.onPostExecute(networkState);
			// With an invalid license, every completed offer load starts a license refresh, and
			// its completion brings up the payment prompt.
			if (!user.hasValidLicence()) {
				new UpdateLicenseInfoProfile(context, user).execute();
			}
		}
	}
	
	/**
	 * Updates the license information and offers the user to pay the license
	 */
	private class UpdateLicenseInfoProfile extends UpdateLicenseInfo {

        public UpdateLicenseInfoProfile(Context context, User user) {
            super(context, user);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The prompt appears after the refresh whatever the result. Paying opens the payment
            // screen through payLicenseClick, whose View argument is not used, so null is passed.
            super.onPostExecute(result);

            AlertDialog alert = new AlertDialog.Builder(ProfileActivity.this)
                    .setTitle(R.string.not_valid_license)
                    .setMessage(R.string.message_not_valid_license)
                    .setPositiveButton(R.string.i_want_to_pay, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            payLicenseClick(null);
                        }
                    })
                    .setNegativeButton(R.string.ill_pay_later, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {}
                    })
                    .create();
            alert.show();
        }
    }

	/**
	 * Thread to update the profile using the server
	 */
	private class UpdateProfile extends df.misroomies.classes.Thread {

		/**
		 * CORRECT is 0 and INTERNET_ERROR is 1, the reverse of GetOffersFromUser. A null user or
		 * one with a non-positive id reports INVALID_CREDENTIALS (3).
		 */
		protected final int CORRECT = 0;
		protected final int INTERNET_ERROR = 1;
		private final int INVALID_CREDENTIALS = 3;

		public UpdateProfile(Context context) {
			super(context);
		}

		/**
		 * No progress dialog is shown, because this task may start from onDestroy while the screen
		 * is closing.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... arg0) {
			Date birthdayDate = null;
			try {
				// An unparsable field leaves birthdayDate null. For example, an empty field throws
				// ParseException, so no birthday is sent.
				birthdayDate = dateFormatter.parse(birthday.getText().toString());
			} catch (ParseException e) {
				e.printStackTrace();
			}

			int statusCorrect;
			if (Service.hasNetworkConnection(ProfileActivity.this)) {
				UserService userService = new UserService(getApplicationContext());

				// Starts from the user stored in Preferences and sends the current form values.
				// The gender is MALE only when the male button is checked, otherwise FEMALE.
				User userRetrieved = userService.updateUser(Preferences
						.getUserLogged(context), names.getText().toString(), lastName.getText()
						.toString(), male.isChecked() ? Gender.MALE : Gender.FEMALE, birthdayDate,
						phone.getText().toString());
				// A returned user with a positive id counts as a successful update.
				if (userRetrieved != null && userRetrieved.getId() > 0) {
					Preferences.setUserLogged(userRetrieved, context);
					// The form now matches user, so closing the screen sends no second update.
					user = userRetrieved;
					statusCorrect = CORRECT;
				} else {
					statusCorrect = INVALID_CREDENTIALS;
				}
			} else {
				statusCorrect = INTERNET_ERROR;
			}

			return statusCorrect;
		}

		@Override
		protected void onPostExecute(Integer statusCorrect) {
			super.onPostExecute(statusCorrect);
			// Depending on the result we show a message with a toast
			// and then end the activity
			int message = statusCorrect == CORRECT ? R.string.profile_updated
					: statusCorrect == INVALID_CREDENTIALS ? R.string.didnt_update_profile
							: R.string.internet_required;
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			// The activity finishes after every outcome, including failures.
			endActivity();
		}
	}
	
	/**
	 * Thread to change the password using the server
	 */
	private class ChangePassword extends df.misroomies.classes.Thread {

		/**
		 * These codes decouple the dialog logic from UserService's own constants, which are
		 * translated in doInBackground.
		 */
		protected final int CORRECT = 0;
		protected final int INTERNET_ERROR = 1;
		private final int NO_CHANGES = 3;
		private String currentPassword;
		private String newPassword;

		public ChangePassword(Context context, String currentPassword, String newPassword) {
			super(context);
			this.currentPassword = currentPassword;
			this.newPassword = newPassword;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			progressDialog = ProgressDialog.show(context, context.getResources()
					.getString(R.string.loading_title) + "...", context.getResources()
					.getString(R.string.changing_password), false, false);
		}

		@Override
		protected Integer doInBackground(Void... arg0) {
			int statusCorrect;
			if (Service.hasNetworkConnection(ProfileActivity.this)) {
				UserService userService = new UserService(getApplicationContext());

				statusCorrect = userService.changePassword(Preferences.getUserLogged(context), currentPassword, newPassword);
				// UserService's CORRECT and NO_CHANGES map to the local codes. Any other returned
				// code is reported as INTERNET_ERROR.
				statusCorrect = statusCorrect == userService.CORRECT ? CORRECT
						: statusCorrect == userService.NO_CHANGES ? NO_CHANGES
								: INTERNET_ERROR;
			} else {
				statusCorrect = INTERNET_ERROR;
			}

			return statusCorrect;
		}

		@Override
		protected void onPostExecute(Integer statusCorrect) {
			super.onPostExecute(statusCorrect);
			// Depending on the result we show a success or an error message
			// with an Alert Dialog
			int title;
			int message;
			
			// The final branch covers CORRECT. It is the only outcome reported as success.
			if (statusCorrect == NO_CHANGES) {
				title = R.string.error;
				message = R.string.password_not_changed;
			} else if (statusCorrect == INTERNET_ERROR) {
				title = R.string.error;
				message = R.string.internet_required;
			} else {
				title = R.string.success;
				message = R.string.password_changed;
			}
			
			AlertDialogService.showMessageAlertDialog(context,
					context.getResources().getString(title),
					context.getResources().getString(message));
		}
	}
}
