/*
 * Shows simple message dialogs with a single OK button; the plain variant delegates to the
 * listener variant with a null listener. The context must be one that can show a dialog, such as a
 * running activity.
 */
package df.misroomies.services;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import df.misroomies.R;

public class AlertDialogService {

    public static void showMessageAlertDialog(Context context, String title, String message) {
        showMessageAlertDialogWithListener(context, title, message, null);
    }

    /**
     * The OK button runs the listener, if any, and closes the dialog.
     */
    public static void showMessageAlertDialogWithListener(Context context, String title, String message,
                                                          DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, listener)
                .show();
    }
}
