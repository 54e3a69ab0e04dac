/*
 * Base for the Robolectric tests. Each test gets a fresh ApiServer on a free loopback port, with
 * ApiClient pointed at it, and the tunnel and server are shut down afterwards. Its helpers log in
 * through the real form and open the main screen, waiting after each click.
 */
package fi.mivabex.helmivpn;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ApiServer;

/** Runs each test against a fresh stand-in API server, as a user of the app would. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

    static final String PASSWORD = "kesä2026";
    ApiServer server;
    Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Granted up front, as for a user who has allowed notifications.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        server = new ApiServer(0);
        // ApiClient reads this property on every call, so each test's screens talk to the port
        // this server got.
        System.setProperty("helmi.api", server.url());
    }

    @After
    public void stopServer() throws Exception {
        // Takes down any tunnel a test left up, before the server goes.
        VpnController.down(app);
        server.stop();
    }

    /** Waits for the screen's background work, then runs what it posted back to the UI. */
    static void settle(Activity activity) throws Exception {
        // getDeclaredField looks only at the activity's own class, so each screen used here needs
        // its own field named executor.
        Field field = activity.getClass().getDeclaredField("executor");
        field.setAccessible(true);
        ((ExecutorService) field.get(activity)).submit(() -> { }).get();
        shadowOf(getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    LoginActivity login(String username, String password) throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((TextView) login.findViewById(R.id.username)).setText(username);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        settle(login);
        return login;
    }

    /** Logs in and opens the main screen that the login starts. */
    MainActivity main(String username) throws Exception {
        LoginActivity login = login(username, username.equals("maija") ? PASSWORD : "talvi2026");
        // Built from the intent that the login started, as the system would open it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        settle(main);
        return main;
    }
}
