/*
 * Background task that asks UserService to update the license date, but only when there is a
 * network connection and the given user's license is not valid. Otherwise it does nothing. It
 * shows no progress dialog and always returns 0.
 */
package df.misroomies.classes.impl;

import android.content.Context;

import df.misroomies.model.User;
import df.misroomies.services.Service;
import df.misroomies.services.impl.UserService;

public class UpdateLicenseInfo extends df.misroomies.classes.Thread {
    private User user;

    public UpdateLicenseInfo(Context context, User user) {
        super(context);
        this.user = user;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        if (Service.hasNetworkConnection(context)) {
            if (!user.hasValidLicence()) {
                final UserService userService = new UserService(context);
                userService.updateLicenseDate(user);
            }
        }
        return 0;
    }
}
