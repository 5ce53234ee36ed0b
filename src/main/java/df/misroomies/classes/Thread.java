/*
 * Base for the app's background tasks: an AsyncTask with no input or progress values and an
 * Integer result. It holds the context and a progress dialog that subclasses may show in
 * onPreExecute, and it dismisses that dialog when the task finishes.
 */
package df.misroomies.classes;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

public abstract class Thread extends AsyncTask<Void, Void, Integer> {
    protected Context context;
    protected ProgressDialog progressDialog;

    public Thread(Context context) {
        this.context = context;
    }

    @Override
    protected void onPostExecute(Integer result) {
        // Null when a subclass never shows a dialog, as UpdateLicenseInfo does not.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
