/*
 * Exercises MainActivity after a real login: the user line, traffic and company picker, connecting
 * and disconnecting with VPN consent, the keep-on switch, company choice, the intranet button and
 * logout. Each test gets a logged-in screen from ServerTest.main, drives it by clicking views and
 * settling, and then checks the views, SecureStore, VpnController, the started or stopped
 * KeepAliveService and the server's user records.
 */
package fi.mivabex.helmivpn;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Spinner;

import java.io.IOException;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends ServerTest {

    /** Taps connect and grants the VPN consent that the tap asks for. */
    static void connect(MainActivity main) throws Exception {
        // The tap asks for VPN consent with an activity for result, and handing back RESULT_OK
        // plays the user accepting it.
        main.findViewById(R.id.connect).performClick();
        Intent consent = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(consent, Activity.RESULT_OK, null);
        // It settles twice, so that background work queued by the first round's UI callbacks also
        // finishes before the caller asserts.
        settle(main);
        settle(main);
    }

    static String startedService(Intent intent) {
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void mainScreenShowsUserTrafficAndCompanies() throws Exception {
        MainActivity main = main("maija");
        assertEquals("maija", text(main, R.id.username));
        assertEquals("Suojattu data: 1.50 Mt", text(main, R.id.traffic));
        assertEquals("Ei yhdistetty", text(main, R.id.status));
        Spinner companies = main.findViewById(R.id.company);
        assertEquals(2, companies.getCount());
        assertEquals(View.VISIBLE, companies.getVisibility());
        // The test expects the second user's screen to show a different traffic total and to hide
        // the company picker.
        MainActivity none = main("pekka");
        assertEquals("Suojattu data: 512 t", text(none, R.id.traffic));
        assertEquals(View.GONE, none.findViewById(R.id.company).getVisibility());
    }

    @Test
    public void keepOnSwitchIsKeptAcrossRestart() throws Exception {
        main("maija").findViewById(R.id.keep).performClick();
        // A new screen started without an intent still finds the token that the login saved, and
        // the test expects the switch to be shown as it was left.
        MainActivity again = Robolectric.setupActivity(MainActivity.class);
        assertTrue(((CompoundButton) again.findViewById(R.id.keep)).isChecked());
    }

    @Test
    public void connectBringsTunnelUpAndHoldsService() throws Exception {
        MainActivity main = main("maija");
        connect(main);
        assertEquals("Yhdistetty", text(main, R.id.status));
        assertTrue(VpnController.isUp(main));
        // The endpoint comes from the server's vpn settings in the device answer, so the stored
        // config was built from that answer.
        assertTrue(new SecureStore(app).config().contains("Endpoint = vpn.helmi.example:51820"));
        // The server sets last_seen only on the ping call, so bringing the tunnel up must have
        // pinged it.
        assertTrue(server.users.get("maija").has("last_seen"));
        Intent hold = shadowOf(app).getNextStartedService();
        assertEquals(KeepAliveService.class.getName(), startedService(hold));
        assertTrue(hold.getBooleanExtra("hold", false));
        // Starting the service with the same hold intent checks that it goes to the foreground
        // with the app's status icon.
        KeepAliveService service = Robolectric.buildService(KeepAliveService.class, hold)
                .create().startCommand(0, 1).get();
        assertEquals(R.drawable.ic_stat,
                shadowOf(service).getLastForegroundNotification().getSmallIcon().getResId());
    }

    @Test
    public void disconnectTakesTunnelDownAndKeepsKeys() throws Exception {
        MainActivity main = main("maija");
        connect(main);
        SecureStore store = new SecureStore(app);
        String key = store.publicKey();
        int device = store.deviceId();
        main.findViewById(R.id.connect).performClick();
        settle(main);
        assertEquals("Ei yhdistetty", text(main, R.id.status));
        assertFalse(VpnController.isUp(main));
        assertEquals(KeepAliveService.class.getName(), startedService(shadowOf(app).getNextStoppedService()));
        // The server reuses a device id only when it belongs to the same user, so reconnecting
        // with the stored key and id gives the same device.
        connect(main);
        assertEquals(key, store.publicKey());
        assertEquals(device, store.deviceId());
    }

    @Test
    public void failedDeviceCallShowsMessageAndLeavesAllDown() throws Exception {
        MainActivity main = main("maija");
        // These keys cannot be read as a WireGuard key by the server, so the device call gets a
        // 400, and the test expects its error text in the detail line unchanged.
        new SecureStore(app).saveKeys("x", "not a key");
        connect(main);
        assertEquals("Virheellinen WireGuard-avain", text(main, R.id.detail));
        assertFalse(VpnController.isUp(main));
        // After the failure the test expects KeepAliveService to be stopped, so no foreground hold
        // is left.
        assertEquals(KeepAliveService.class.getName(), startedService(shadowOf(app).getNextStoppedService()));
    }

    @Test
    public void companyPickIsStoredWithItsIntranet() throws Exception {
        MainActivity main = main("maija");
        ((Spinner) main.findViewById(R.id.company)).setSelection(1);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        settle(main);
        SecureStore store = new SecureStore(app);
        assertEquals(2, store.activeCompanyId());
        assertEquals("https://intranet.example/labs/", store.intranetUrl());
        // The second user gets the first user's companies, with id 3 active. Opening their screen
        // must leave 3 active on the server, so the picker's first selection does not send another
        // company.
        server.users.get("pekka").put("active_company_id", 3)
                .put("companies", server.users.get("maija").getJSONArray("companies"));
        main("pekka");
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(3, server.users.get("pekka").getInt("active_company_id"));
    }

    @Test
    public void intranetOpensOnlyWhileConnected() throws Exception {
        MainActivity main = main("maija");
        main.findViewById(R.id.intra).performClick();
        assertEquals("Yhdistä VPN ensin, sitten avaa intranet.", text(main, R.id.detail));
        assertNull(shadowOf(main).getNextStartedActivity());
        connect(main);
        main.findViewById(R.id.intra).performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://intranet.example/mivabex/", view.getDataString());
    }

    @Test
    public void logoutClearsStoreAndRevokesToken() throws Exception {
        MainActivity main = main("maija");
        connect(main);
        String token = new SecureStore(app).token();
        main.findViewById(R.id.logout).performClick();
        settle(main);
        assertFalse(VpnController.isUp(main));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(new SecureStore(app).token().isEmpty());
        // The token taken before logout is refused afterwards, so logout revoked it on the server
        // as well as clearing the store.
        assertEquals("Kirjaudu uudelleen", assertThrows(IOException.class,
                () -> ApiClient.request("GET", "/api/v1/me", null, token)).getMessage());
    }

    @Test
    public void failedMeKeepsStoredCompanies() throws Exception {
        LoginActivity login = login("maija", PASSWORD);
        // Revoking the token right after login makes the screen's /me call fail.
        ApiClient.request("POST", "/api/v1/logout", new JSONObject(), new SecureStore(app).token());
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        settle(main);
        assertEquals("", text(main, R.id.traffic));
        // The failed /me call leaves the traffic line empty, while the picker still lists the two
        // companies saved at login.
        assertEquals(2, ((Spinner) main.findViewById(R.id.company)).getCount());
    }
}
