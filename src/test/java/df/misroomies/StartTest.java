/*
 * Tests the first map view of RootActivity. With no saved coordinate it shows the whole country at
 * zoom 4 and a new-user toast. With a saved point it centres there at zoom 15 with no toast. mapOf
 * reaches the map through the fragment with id map.
 */
package df.misroomies;

import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import df.misroomies.activities.impl.RootActivity;
import df.misroomies.services.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class StartTest extends AppTestCase {

    static GoogleMap mapOf(FragmentActivity activity) {
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    @Test
    public void newUserSeesMexico() {
        RootActivity activity = Robolectric.buildActivity(RootActivity.class).setup().get();
        // The condition is already true; the wait only gives queued work, such as the camera
        // change the map posts, a chance to run.
        waitFor(() -> true);
        CameraPosition camera = mapOf(activity).getCameraPosition();
        assertEquals(new LatLng(23, -102), camera.target);
        assertEquals(4, camera.zoom, 0);
        assertEquals(context.getString(R.string.new_user), ShadowToast.getTextOfLatestToast());
        // Zoom 4 is below the search threshold: no point is saved
        assertEquals(new LatLng(0, 0), Preferences.getLastCoordinate(context));
    }

    @Test
    public void savedPointIsRestored() {
        LatLng saved = new LatLng(20.6736, -103.344);
        Preferences.setLastCoordinate(saved, context);
        RootActivity activity = Robolectric.buildActivity(RootActivity.class).setup().get();
        waitFor(() -> true);
        CameraPosition camera = mapOf(activity).getCameraPosition();
        assertEquals(saved, camera.target);
        assertEquals(15, camera.zoom, 0);
        // A returning user gets no toast at all.
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
