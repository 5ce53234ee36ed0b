package df.misroomies;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import df.misroomies.activities.impl.RootActivity;
import df.misroomies.services.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

public class StartTest extends AppTestCase {

    @Test
    public void newUserSeesMexico() {
        RootActivity activity = Robolectric.buildActivity(RootActivity.class).setup().get();
        waitFor(() -> true);
        assertEquals(context.getString(R.string.new_user), ShadowToast.getTextOfLatestToast());
    }
}
