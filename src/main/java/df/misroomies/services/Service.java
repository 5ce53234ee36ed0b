/*
 * Base for services that holds the Android context they work with, plus a static check for an
 * active network connection that any code can call with a context.
 */
package df.misroomies.services;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Base of the services: keeps the context they work with.
 */
public class Service {
    protected Context context;

    public Service(Context context) {
        this.context = context;
    }

    public static boolean hasNetworkConnection(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null; that, and a network that exists but is not connected, both
        // count as offline.
        return networkInfo != null && networkInfo.isConnected();
    }
}
