/*
 * Checks the login flow against the live ApiServer that ServerTest starts for each test. The
 * activity tests fill and click the real form through ServerTest.login, which waits for the
 * background call before any assertion. The last two tests call ApiClient and CompanyStore
 * directly, with no screen.
 */
package fi.mivabex.helmivpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginActivityTest extends ServerTest {

    @Test
    public void launchWithoutTokenOpensLogin() {
        // With no token stored, the test expects MainActivity to finish at once and to start
        // LoginActivity, which the shadow records as its next started activity.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginStoresSessionAndOpensMain() throws Exception {
        LoginActivity login = login("maija", PASSWORD);
        assertTrue(login.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        SecureStore store = new SecureStore(app);
        assertFalse(store.token().isEmpty());
        assertEquals("maija", store.username());
        List<CompanyStore.Entry> companies = CompanyStore.parse(store.companiesJson());
        assertEquals(2, companies.size()); // Arkisto Oy has no VPN access
        assertEquals(1, store.activeCompanyId());
        assertEquals("https://intranet.example/mivabex/", store.intranetUrl());
    }

    @Test
    public void loginShowsReasonAndStays() throws Exception {
        // An empty password fails the form's own check, so no request reaches the server.
        LoginActivity empty = login("maija", "");
        assertEquals("Anna käyttäjätunnus ja salasana.", text(empty, R.id.error));
        LoginActivity refused = login("maija", "väärä");
        assertEquals("Väärä käyttäjätunnus tai salasana", text(refused, R.id.error));
        assertFalse(refused.isFinishing());
        // With the server stopped the connection itself fails, so the test asks only for some
        // non-empty message, since there is no server error text.
        server.stop();
        LoginActivity failed = login("maija", PASSWORD);
        assertFalse(text(failed, R.id.error).isEmpty());
        assertTrue(failed.findViewById(R.id.login).isEnabled());
        // The token stays empty because the activity saves the session only after a successful
        // answer.
        assertTrue(new SecureStore(app).token().isEmpty());
    }

    @Test
    public void apiErrorWithoutTextCarriesStatus() throws Exception {
        // No handler is bound to /, so the JDK server answers 404 with a body that is not a JSON
        // object, and ApiClient falls back to the status.
        assertEquals("HTTP 404", assertThrows(IOException.class,
                () -> ApiClient.request("GET", "/", null, null)).getMessage());
    }

    @Test
    public void companiesRoundTripAndBadTextIsEmpty() {
        List<CompanyStore.Entry> list = Arrays.asList(
                new CompanyStore.Entry(1, "A", "https://a.example/", true),
                new CompanyStore.Entry(2, "B", "", false));
        List<CompanyStore.Entry> back = CompanyStore.parse(CompanyStore.serialize(list));
        assertEquals(2, back.size());
        assertEquals("https://a.example/", back.get(0).intranetUrl);
        assertEquals("B", back.get(1).name);
        assertFalse(back.get(1).vpnAccess);
        assertTrue(CompanyStore.parse("").isEmpty());
        // Both texts make the JSONArray constructor throw, the second because it is an object, and
        // parse turns that into an empty list.
        assertTrue(CompanyStore.parse("{\"id\": 1}").isEmpty());
    }
}
