/*
 * Login and registration screen: logInClick, registerClick and logInFacebookClick check their
 * input and start a LogIn task in the matching mode. The task reads the form fields in the
 * background, calls UserService, and back on the main thread turns the returned User into an error
 * dialog or into a stored login that closes the screen. Facebook login first opens a session and
 * requests the profile, then hands the GraphUser to the same task. The static loggingFB flag is
 * raised when a Facebook attempt starts and lowered on failure or when its task finishes.
 */
package df.misroomies.activities.impl;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import df.misroomies.R;
import df.misroomies.activities.GeneralActivity;
import df.misroomies.model.User;
import df.misroomies.model.enums.Gender;
import df.misroomies.services.AlertDialogService;
import df.misroomies.services.Preferences;
import df.misroomies.services.impl.UserService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logs a user in with email and password or with Facebook, or registers a new one. With the
 * RETURN_RESULT extra the caller gets RESULT_OK once the user is logged.
 */
public class LogInActivity extends GeneralActivity {
    /**
     * Read only from the starting intent's extras; when absent or false, no result is set.
     */
    public static final String RETURN_RESULT = "return_result";

    // True while the Facebook log in is under way
    public static boolean loggingFB = false;

    /**
     * Form fields bound in onCreate; the LogIn task reads them from its background thread.
     */
    private EditText email;
    private EditText password;
    private EditText names;
    private EditText lastName;
    /**
     * Only the male button is kept: unchecked means FEMALE at registration.
     */
    private RadioButton male;
    /**
     * Text is expected as dd/MM/yyyy, e.g. 25/12/1990; registration is refused when it does not
     * parse.
     */
    private EditText birthday;
    private EditText phone;

    public LogInActivity() {
        super(R.layout.activity_log_in, R.string.log_in);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        email = (EditText) findViewById(R.id.email);
        password = (EditText) findViewById(R.id.password);
        names = (EditText) findViewById(R.id.names);
        lastName = (EditText) findViewById(R.id.last_name);
        male = (RadioButton) findViewById(R.id.male);
        birthday = (EditText) findViewById(R.id.birthday);
        phone = (EditText) findViewById(R.id.phone);
    }

    public void logInClick(View view) {
        // Login needs only email and password, and whitespace-only text counts as empty.
        if (isEmpty(email) || isEmpty(password)) {
            showIncompleteFields();
        } else {
            new LogIn(this, LogIn.EMAIL).execute();
        }
    }

    public void registerClick(View view) {
        // Registration needs every text field plus a birthday that parses; the gender radio is not
        // checked.
        if (isEmpty(email) || isEmpty(password) || isEmpty(names) || isEmpty(lastName) || isEmpty(phone)
                || getDate(birthday.getText().toString(), "dd/MM/yyyy") == null) {
            showIncompleteFields();
        } else {
            new LogIn(this, LogIn.REGISTER).execute();
        }
    }

    public void logInFacebookClick(View view) {
        // Raised before the session opens; facebookFailed or the task's onPostExecute lowers it
        // again.
        loggingFB = true;
        Session.openActiveSession(this, true, new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                // Only an opened session leads to the profile request and a closed one counts as
                // failure; other states, such as opening, are ignored.
                if (session.isOpened()) {
                    Request.newMeRequest(session, new Request.GraphUserCallback() {
                        @Override
                        public void onCompleted(GraphUser facebookUser, Response response) {
                            // A null profile is treated the same way as a closed session.
                            if (facebookUser != null) {
                                new LogIn(LogInActivity.this, facebookUser).execute();
                            } else {
                                facebookFailed();
                            }
                        }
                    }).executeAsync();
                } else if (state.isClosed()) {
                    facebookFailed();
                }
            }
        });
    }

    /**
     * Lowers the flag here as well, since no LogIn task will run to do it.
     */
    private void facebookFailed() {
        loggingFB = false;
        AlertDialogService.showMessageAlertDialog(this, getString(R.string.error), getString(R.string.facebook_error));
    }

    private void showIncompleteFields() {
        AlertDialogService.showMessageAlertDialog(this, getString(R.string.incomplete_fields_title),
                getString(R.string.incomplete_fields));
    }

    /**
     * Trimming first makes text of only spaces count as empty.
     */
    private static boolean isEmpty(EditText editText) {
        return editText.getText().toString().trim().isEmpty();
    }

    /**
     * Returns null for null or unmatched text; Locale.US keeps parsing independent of the device
     * locale. SimpleDateFormat is lenient by default, so 31/02/1990 rolls over and parses as 3
     * March 1990.
     */
    private static Date getDate(String text, String pattern) {
        try {
            return text == null ? null : new SimpleDateFormat(pattern, Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Logs in by email, registers, or logs in with a Facebook profile, and keeps the user.
     */
    private class LogIn extends df.misroomies.classes.Thread {
        /**
         * EMAIL and REGISTER read the form fields, while FACEBOOK reads the GraphUser given to the
         * second constructor.
         */
        static final int EMAIL = 0;
        static final int REGISTER = 1;
        static final int FACEBOOK = 2;

        private final int mode;
        /**
         * Set only in FACEBOOK mode.
         */
        private GraphUser facebookUser;
        /**
         * Written in doInBackground and read in onPostExecute.
         */
        private User user;

        public LogIn(Context context, int mode) {
            super(context);
            this.mode = mode;
        }

        /**
         * Chains to the mode constructor with FACEBOOK, then keeps the profile.
         */
        public LogIn(Context context, GraphUser facebookUser) {
            this(context, FACEBOOK);
            this.facebookUser = facebookUser;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Kept in the inherited progressDialog field; the last argument false makes it not
            // cancelable, so the user waits for the call.
            progressDialog = ProgressDialog.show(context, getString(R.string.loading_title) + "...",
                    getString(R.string.wait_a_moment), false, false);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Every branch assigns user, so onPostExecute always sees the outcome of this call.
            UserService userService = new UserService(context);
            if (mode == EMAIL) {
                user = userService.validateUser(email.getText().toString(), password.getText().toString());
            } else if (mode == REGISTER) {
                // The birthday is parsed again here; registerClick has already checked that it
                // parses.
                user = userService.registerUser(names.getText().toString(), lastName.getText().toString(),
                        male.isChecked() ? Gender.MALE : Gender.FEMALE,
                        getDate(birthday.getText().toString(), "dd/MM/yyyy"), email.getText().toString(),
                        phone.getText().toString(), password.getText().toString());
            } else {
                // gender and email come as untyped Graph properties and may be missing; a missing
                // one is passed on as an empty string.
                Object gender = facebookUser.getProperty("gender");
                Object facebookEmail = facebookUser.getProperty("email");
                // Facebook birthdays are month first, hence MM/dd/yyyy instead of the form's
                // day-first pattern; a missing birthday gives a null date.
                user = userService.validateUserWithExternalAccount("facebook", facebookUser.getId(),
                        facebookUser.getFirstName(), facebookUser.getLastName(),
                        Gender.getGender(gender == null ? "" : gender.toString()),
                        getDate(facebookUser.getBirthday(), "MM/dd/yyyy"),
                        facebookEmail == null ? "" : facebookEmail.toString());
            }
            // onPostExecute ignores this value; the outcome is carried in user.
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The base onPostExecute runs first, before any dialog or finish.
            super.onPostExecute(result);
            // null and non-positive ids are told apart: null shows the internet message, an id of
            // 0 or below the invalid credentials message.
            if (user == null) {
                AlertDialogService.showMessageAlertDialog(context, getString(R.string.error),
                        getString(R.string.internet_required));
            } else if (user.getId() <= 0) {
                AlertDialogService.showMessageAlertDialog(context, getString(R.string.error),
                        getString(R.string.invalid_credentials));
            } else {
                // Stored before finish so the screen that resumes next finds a logged user.
                Preferences.setUserLogged(user, context);
                if (mode == FACEBOOK) {
                    Preferences.setUserLoggedWithFB(true, context);
                }
                // getIntent is the enclosing activity's, reached from the inner class.
                Bundle extras = getIntent().getExtras();
                // Without the extra no result is set, so the caller gets the default
                // RESULT_CANCELED.
                if (extras != null && extras.getBoolean(RETURN_RESULT)) {
                    setResult(RESULT_OK);
                }
                finish();
            }
            // Runs on both success and failure, so the flag is lowered however a Facebook task
            // ends.
            if (mode == FACEBOOK) {
                loggingFB = false;
            }
        }
    }
}
