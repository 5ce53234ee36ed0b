/*
 * Drives EditOfferActivity against the loopback server. The first test covers a new offer:
 * validation messages in order, location picked in ChangeLocationActivity, photos added and
 * removed, a save that fails while the server is unreachable, then a successful save whose stored
 * data is read back. The second test covers unreadable picks and downscaling of a large photo. The
 * third loads an existing offer for its owner and refuses it to another user. image writes a
 * temporary PNG and serves it through the Images provider. pickPhoto clicks a slot and answers the
 * chooser request with that URI.
 */
package df.misroomies;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.google.android.gms.maps.model.LatLng;

import df.misroomies.activities.impl.ChangeLocationActivity;
import df.misroomies.activities.impl.EditOfferActivity;
import df.misroomies.model.Flag;
import df.misroomies.model.Offer;
import df.misroomies.model.User;
import df.misroomies.model.enums.FlagType;
import df.misroomies.model.enums.PreferredGender;
import df.misroomies.services.impl.OfferService;
import df.misroomies.services.web.WebService;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static df.misroomies.OfferScreensTest.latestDialogMessage;
import static df.misroomies.OfferScreensTest.mapOf;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EditOfferTest extends AppTestCase {

    /** The picked image's MediaStore row: its DATA column is the URI's path. */
    public static class Images extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{uri.getPath()});
            return cursor;
        }
        public String getType(Uri uri) { return "image/png"; }
        /**
         * Writes change nothing.
         */
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Sets the text directly, without key events.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static Object placeholder(Activity activity) {
        // Drawables loaded from the same resource share one constant state, so identity with it
        // shows a slot still holds the placeholder.
        return activity.getResources().getDrawable(R.drawable.select_photo).getConstantState();
    }

    /**
     * The slot click starts a request for a result. The test takes that request and delivers
     * RESULT_OK with the image as data, so a null image sends an intent without data.
     */
    private void pickPhoto(EditOfferActivity activity, int slot, Uri image) {
        activity.findViewById(slot).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
    }

    /** A PNG file of the given size, as the picker hands it. */
    private static Uri image(int width, int height) throws Exception {
        File file = File.createTempFile("room", ".png");
        // Removes the file when the JVM exits.
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Registered on every call, so the URI resolves in whichever test asks for an image.
        Robolectric.setupContentProvider(Images.class, "t2.images");
        // The authority is followed by the file's absolute path, which the provider's query hands
        // back as DATA.
        return Uri.parse("content://t2.images" + file.getAbsolutePath());
    }

    @Test
    public void newOfferIsCheckedThenSavedWithLocationFlagsAndPhoto() throws Exception {
        User user = logInNewUser("secret");
        Uri image = image(8, 8);

        EditOfferActivity activity = Robolectric.buildActivity(EditOfferActivity.class).setup().get();
        // On an empty form, the missing location is reported before any typed field.
        activity.findViewById(R.id.save_changes).performClick();
        assertEquals(context.getString(R.string.location_required), latestDialogMessage());

        activity.findViewById(R.id.see_location).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        ChangeLocationActivity change = Robolectric.buildActivity(ChangeLocationActivity.class, pick).setup().get();
        change.onMapLongClick(new LatLng(20.5, -100.5));
        // The second long click replaces the first marker, so only one marker remains and the
        // saved offer must carry these coordinates.
        change.onMapLongClick(new LatLng(19.43, -99.13));
        assertEquals(1, mapOf(change).getMarkers().size());
        // The home item closes the location screen with a result. The test hands that result to
        // the editor by hand, because Robolectric does not link the two activities.
        shadowOf(change).clickMenuItem(android.R.id.home);
        shadowOf(activity).receiveResult(pick, shadowOf(change).getResultCode(), shadowOf(change).getResultIntent());

        // Each pair is a field and the message expected while that field is empty. Each round
        // saves, checks the message, then fills the field: the first round expects
        // monthly_cost_required and types 4200, and so on through address and zip code.
        int[][] steps = {{R.id.monthly_cost, R.string.monthly_cost_required}, {R.id.address, R.string.address_required},
                {R.id.cp, R.string.zc_required}};
        String[] texts = {"4200", "Roma 12", "06700"};
        for (int i = 0; i < steps.length; i++) {
            activity.findViewById(R.id.save_changes).performClick();
            assertEquals(context.getString(steps[i][1]), latestDialogMessage());
            type(activity, steps[i][0], texts[i]);
        }
        // Party and pets are left untouched, so only the drink and smoke flags get saved.
        for (int id : new int[]{R.id.gender_female, R.id.drink_true, R.id.smoke_false})
            ((RadioButton) activity.findViewById(id)).setChecked(true);

        pickPhoto(activity, R.id.photo1, image);
        pickPhoto(activity, R.id.photo2, image);
        ImageView second = activity.findViewById(R.id.photo2);
        // Clicking a filled slot opens a dialog whose negative button removes the photo, putting
        // the placeholder back; that is why one photo is saved.
        second.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(placeholder(activity), second.getDrawable().getConstantState());

        // A failed save keeps the form's offer, so saving again works.
        String server = WebService.serviceURL;
        // Binds a free port and closes it at once, leaving an address where no one listens, so the
        // save fails to connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            WebService.serviceURL = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        }
        activity.findViewById(R.id.save_changes).performClick();
        // The save runs in the background, so the dialog is polled for.
        waitFor(() -> context.getString(R.string.internet_required).equals(latestDialogMessage()));
        WebService.serviceURL = server;
        activity.findViewById(R.id.save_changes).performClick();
        waitFor(() -> context.getString(R.string.offer_saved).equals(latestDialogMessage()));

        OfferService service = new OfferService(context);
        Offer[] mine = service.getOffersFromUser(user);
        // Exactly one offer shows the failed attempt left no extra offer behind.
        assertEquals(1, mine.length);
        Offer saved = service.getOffer(user, mine[0].getId());
        assertArrayEquals(new double[]{19.43, -99.13}, new double[]{saved.getLatitude(), saved.getLongitude()}, 1e-9);
        assertEquals(4200, saved.getMonthlyPayment());
        assertEquals(PreferredGender.FEMALE, saved.getPreferredGender());
        assertEquals(2, saved.getFlags().size());
        // The flags come back ordered drink first, then smoke.
        Flag drink = saved.getFlags().get(0), smoke = saved.getFlags().get(1);
        assertEquals(FlagType.DRINK.getValue() + " true " + FlagType.SMOKE.getValue() + " false",
                drink.getType() + " " + drink.isAllowed() + " " + smoke.getType() + " " + smoke.isAllowed());
        assertEquals(1, saved.getPhotos().size());
    }

    @Test
    public void unreadablePicksShowAnErrorAndLargePhotosAreScaledDown() throws Exception {
        logInNewUser("secret");
        EditOfferActivity activity = Robolectric.buildActivity(EditOfferActivity.class).setup().get();
        ImageView slot = activity.findViewById(R.id.photo1);
        // The camera hands back no URI; no provider answers.
        Uri[] unreadable = {null, Uri.parse("content://t2.nobody/room.png")};
        for (Uri pick : unreadable) {
            // Cleared so each round's check sees only its own dialog, not the identical one left
            // from the previous round.
            ShadowAlertDialog.reset();
            pickPhoto(activity, R.id.photo1, pick);
            assertEquals(context.getString(R.string.error_getting_image), latestDialogMessage());
            assertSame(placeholder(activity), slot.getDrawable().getConstantState());
        }

        pickPhoto(activity, R.id.photo1, image(2100, 400));
        Bitmap shown = ((BitmapDrawable) slot.getDrawable()).getBitmap();
        // A 2100x400 pick is shown at 1050x200, both sides halved, so the aspect ratio is kept.
        assertEquals(1050 + "x" + 200, shown.getWidth() + "x" + shown.getHeight());
    }

    @Test
    public void onlyTheOwnerEditsAnOffer() {
        User owner = logInNewUser("secret");
        // The helper is expected to store a monthly cost of 3500 and zip code 06700, with only
        // party and pets flags.
        int id = OfferScreensTest.saveOffer(context, owner, PreferredGender.MALE, null,
                new Flag(FlagType.PARTY.getValue(), false), new Flag(FlagType.PETS.getValue(), true));
        Intent intent = new Intent().putExtra(EditOfferActivity.OFFER_ID, id);

        EditOfferActivity activity = Robolectric.buildActivity(EditOfferActivity.class, intent).setup().get();
        EditText cost = activity.findViewById(R.id.monthly_cost);
        // The form is filled only after the offer is fetched in the background.
        waitFor(() -> cost.getText().length() > 0);
        assertEquals("3500", cost.getText().toString());
        assertEquals("06700", OfferScreensTest.text(activity, R.id.cp));
        // Drink stays indistinct because the offer has no drink flag.
        for (int checked : new int[]{R.id.gender_male, R.id.party_false, R.id.pets_true, R.id.drink_indistinct})
            assertTrue(((RadioButton) activity.findViewById(checked)).isChecked());

        // A second fresh user becomes the logged user, so the same offer id now belongs to someone
        // else.
        logInNewUser("secret");
        EditOfferActivity other = Robolectric.buildActivity(EditOfferActivity.class, intent).setup().get();
        // The server refuses the other user, and the app shows invalid_credentials.
        waitFor(() -> context.getString(R.string.invalid_credentials).equals(latestDialogMessage()));
        // Accepting the dialog closes the editor.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(other.isFinishing());
    }
}
