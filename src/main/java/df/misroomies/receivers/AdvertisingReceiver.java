/*
 * On each broadcast it receives, this receiver opens AdvertisingActivity and logs the event under
 * its class tag.
 */
package df.misroomies.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import df.misroomies.activities.impl.old.AdvertisingActivity;

public class AdvertisingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "AlarmReceiver: onRecieve");
        Intent i = new Intent(context, AdvertisingActivity.class);
        // A receiver's context is not an Activity, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK to launch in a task.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }
    static String TAG = "AdvertisingReceiver";
}
