package df.misroomies;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import df.misroomies.model.User;
import df.misroomies.services.Preferences;
import df.misroomies.services.impl.UserService;
import df.misroomies.services.web.WebService;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.RoomiesServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: one server replacement on the loopback for the whole run, and waits for
 * the app's background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    private static RoomiesServer server;
    private static final AtomicInteger emails = new AtomicInteger();

    protected Context context;

    @Before
    public void pointAtServer() throws Exception {
        if (server == null) {
            server = RoomiesServer.start(0);
        }
        WebService.serviceURL = "http://127.0.0.1:" + server.getPort() + "/";
        context = RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, while background tasks run. */
    protected static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    protected static String newEmail() {
        return "user" + emails.incrementAndGet() + "." + System.nanoTime() + "@mail.test";
    }

    /** Registers a user on the server and keeps it as the logged user. */
    protected User logInNewUser(String password) {
        User user = new UserService(context).registerUser("Ana Maria", "Lopez Ruiz",
                df.misroomies.model.enums.Gender.FEMALE, WebService.getSQLDateFromString("1990-05-04"),
                newEmail(), "5551234", password);
        Preferences.setUserLogged(user, context);
        return user;
    }

    protected static boolean finished(Activity activity) {
        return activity.isFinishing();
    }
}
