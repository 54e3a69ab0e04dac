/*
 * Drives the main VPN screen. onCreate sends users with no stored token to LoginActivity;
 * otherwise it wires the views and loads the company list and traffic figure. A two-second tick on
 * the main looper re-renders the status from VpnController.isUp, pulsing the dot and sending a
 * throttled ping while the tunnel is up. Network calls, key generation and tunnel changes all run
 * on one single-thread executor, so they run in submission order, and results come back to the
 * views through runOnUiThread. SecureStore holds the token, keys, device config and active company
 * that every step shares.
 */
package fi.mivabex.helmivpn;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.wireguard.android.backend.GoBackend;
import com.wireguard.crypto.KeyPair;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Connect screen: single button, status, company pick, intranet btn, keep-on switch. */
public class MainActivity extends AppCompatActivity {

    /**
     * Request code for the VPN consent dialog; onActivityResult connects only when this code comes
     * back with RESULT_OK.
     */
    private static final int REQ_VPN = 40;

    private SecureStore store;
    /**
     * One background thread, so connect, disconnect, company select, ping, traffic refresh and
     * logout queue behind each other; for example, a logout submitted during a connect runs after
     * the connect finishes.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView status, detail, traffic, companyLabel;
    private Spinner companySpinner;
    private Button connect, intra;
    /**
     * busy is true while a connect or disconnect is running, and render does not clear the detail
     * text while it is set.
     */
    private boolean busy;
    /**
     * Spinner position last set by setupCompanies or picked by the user; the spinner reports a set
     * position after its next layout, and that report posts nothing.
     */
    private int companyPos;
    private String intranetUrl = "https://intranet.example/intra/";
    private List<CompanyStore.Entry> companies = new ArrayList<>();
    /**
     * Wall-clock time of the last ping request; zero makes the next maybeVpnPing send at once.
     */
    private long lastVpnPing;
    private ObjectAnimator pulse;
    private View dot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        store = new SecureStore(this);
        // token() returns an empty string when nothing is stored, so the emptiness test is what
        // sends the user to log in; the early return skips setContentView, leaving the view fields
        // null, which render checks for.
        if (store.token() == null || store.token().isEmpty()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);

        TextView username = findViewById(R.id.username);
        status = findViewById(R.id.status);
        dot = findViewById(R.id.status_dot);
        detail = findViewById(R.id.detail);
        traffic = findViewById(R.id.traffic);
        connect = findViewById(R.id.connect);
        intra = findViewById(R.id.intra);
        companySpinner = findViewById(R.id.company);
        companyLabel = findViewById(R.id.company_label);
        SwitchMaterial keep = findViewById(R.id.keep);
        Button logout = findViewById(R.id.logout);

        username.setText(store.username());
        keep.setChecked(store.keepOn());
        keep.setOnCheckedChangeListener(this::keepChanged);
        connect.setOnClickListener(v -> toggle());
        intra.setOnClickListener(v -> openIntra());
        logout.setOnClickListener(v -> logout());

        // POST_NOTIFICATIONS is a runtime permission only from API 33 on; request code 41 is not
        // checked anywhere in this class, so the answer does not affect the flow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, 41);
        }

        String cached = store.intranetUrl();
        if (cached != null && !cached.isEmpty()) intranetUrl = cached;

        setupCompanies();
        refreshTraffic();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the status loop at once; onPause removes it, so the loop runs only while the
        // screen is visible.
        handler.post(tick);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(tick);
        stopPulse();
        super.onPause();
    }

    private void keepChanged(CompoundButton btn, boolean isChecked) {
        store.setKeepOn(isChecked);
    }

    /**
     * Reschedules itself every 2000 ms on the main handler until removeCallbacks stops it.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            render();
            handler.postDelayed(this, 2000);
        }
    };

    private void render() {
        if (status == null) return;
        // The tunnel state is polled rather than pushed, so a change made outside this screen
        // shows up within one tick.
        boolean on = VpnController.isUp(this);
        int color = on ? 0xFF3DD68C : 0xFF8AA39C;
        status.setText(on ? "Yhdistetty" : "Ei yhdistetty");
        status.setTextColor(color);
        dot.setBackgroundTintList(ColorStateList.valueOf(color));
        connect.setText(on ? "Katkaise yhteys" : "Yhdistä VPN");
        if (on) {
            detail.setText("Liikenne kulkee Helmi VPN -tunnelin kautta.");
            startPulse();
            maybeVpnPing();
        } else {
            stopPulse();
            // When the tunnel is off, the detail line is cleared only if it is empty or still
            // holds the connected message, so error text from a failed connect stays visible;
            // nothing is cleared while busy.
            if (!busy && (detail.getText() == null || detail.getText().length() == 0
                    || "Liikenne kulkee Helmi VPN -tunnelin kautta.".contentEquals(detail.getText()))) {
                detail.setText("");
            }
        }
    }

    private void startPulse() {
        // The guard stops repeated ticks from stacking animators on the dot; alpha runs 1 to 0.35
        // and back, one full cycle every 1600 ms.
        if (pulse != null && pulse.isRunning()) return;
        pulse = ObjectAnimator.ofFloat(dot, "alpha", 1f, 0.35f);
        pulse.setDuration(800);
        pulse.setRepeatMode(ValueAnimator.REVERSE);
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        pulse.start();
    }

    private void stopPulse() {
        // Alpha is reset because cancel leaves the dot at whatever value the animation had
        // reached.
        if (pulse != null) pulse.cancel();
        if (dot != null) dot.setAlpha(1f);
    }

    private void toggle() {
        // Disconnect path: the button stays disabled until the background down finishes, and
        // errors from down are swallowed, so the button is always re-enabled.
        if (VpnController.isUp(this)) {
            busy = true;
            connect.setEnabled(false);
            executor.execute(() -> {
                try { VpnController.down(this); } catch (Exception ignored) { }
                stopService(new Intent(this, KeepAliveService.class));
                runOnUiThread(() -> {
                    busy = false;
                    connect.setEnabled(true);
                    detail.setText("");
                    render();
                });
            });
            return;
        }

        // prepare returns an intent only while the user has not yet granted VPN consent; null
        // means connectNow can start directly.
        Intent prepare = GoBackend.VpnService.prepare(this);
        if (prepare != null) {
            startActivityForResult(prepare, REQ_VPN);
        } else {
            connectNow();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_VPN && resultCode == RESULT_OK) {
            connectNow();
        }
    }

    private void connectNow() {
        busy = true;
        connect.setEnabled(false);
        detail.setText("Yhdistetään…");

        // The keep-alive service is started before any network work; if the platform refuses the
        // start, the connect is abandoned and the exception message is shown.
        Intent hold = new Intent(this, KeepAliveService.class);
        hold.putExtra("hold", true);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(hold);
            else startService(hold);
        } catch (Exception e) {
            busy = false;
            connect.setEnabled(true);
            String em = e.getMessage();
            detail.setText(em != null ? em : "Yhteys epäonnistui");
            return;
        }

        executor.execute(() -> {
            try {
                // Keys are generated once and reused on every later connect; only the Base64
                // public key is sent to the server.
                if (store.privateKey().isEmpty() || store.publicKey().isEmpty()) {
                    KeyPair pair = new KeyPair();
                    store.saveKeys(pair.getPrivateKey().toBase64(), pair.getPublicKey().toBase64());
                }
                JSONObject body = new JSONObject();
                body.put("public_key", store.publicKey());
                String model = Build.MODEL == null ? "Android" : Build.MODEL;
                // Removes every character except letters, digits, space and . _ ( ) -, then cuts
                // the result to 40 characters; a model made only of symbols ends up empty and
                // falls back to Android.
                String deviceName = model.replaceAll("[^A-Za-z0-9 ._()\\-]", "").trim();
                if (deviceName.isEmpty()) deviceName = "Android";
                if (deviceName.length() > 40) deviceName = deviceName.substring(0, 40);
                body.put("device_name", deviceName);
                body.put("platform", "android");
                body.put("device_id", store.deviceId());

                // The response gives the addresses, DNS, MTU and peer data that are assembled into
                // a wg-quick style text; any missing key makes getString or getInt throw, which
                // lands in the catch below.
                JSONObject dev = ApiClient.request("POST", "/api/v1/device", body, store.token());
                String configText =
                        "[Interface]\n" +
                        "PrivateKey = " + store.privateKey() + "\n" +
                        "Address = " + dev.getString("address") + ", " + dev.getString("address6") + "\n" +
                        "DNS = " + dev.getString("dns") + "\n" +
                        "MTU = " + dev.getInt("mtu") + "\n\n" +
                        "[Peer]\n" +
                        "PublicKey = " + dev.getString("server_public_key") + "\n" +
                        "Endpoint = " + dev.getString("endpoint") + "\n" +
                        "AllowedIPs = " + dev.getString("allowed_ips") + "\n" +
                        "PersistentKeepalive = " + dev.getInt("persistent_keepalive") + "\n";

                // The config is saved before the tunnel comes up, so it is stored even if up then
                // fails.
                store.saveDevice(dev.getInt("device_id"), configText);
                VpnController.up(this, configText);

                // The service is started again once the tunnel is up, this time with plain
                // startService; a failure here is ignored because the tunnel is already running.
                try {
                    Intent again = new Intent(this, KeepAliveService.class);
                    again.putExtra("hold", true);
                    startService(again);
                } catch (Exception ignored) { }

                runOnUiThread(() -> {
                    busy = false;
                    connect.setEnabled(true);
                    render();
                    refreshTraffic();
                    // Resetting lastVpnPing makes the ping fire right after connecting instead of
                    // waiting out the 30 s window.
                    lastVpnPing = 0L;
                    maybeVpnPing();
                });
            } catch (Exception ex) {
                // Any failure (network, JSON or tunnel) takes down the tunnel and the service so
                // no half-started state is left; a null or empty message falls back to a generic
                // text.
                try { VpnController.down(this); } catch (Exception ignored) { }
                stopService(new Intent(this, KeepAliveService.class));
                String msg = ex.getMessage();
                String shown = msg == null || msg.isEmpty() ? "Yhteys epäonnistui" : msg;
                runOnUiThread(() -> {
                    busy = false;
                    connect.setEnabled(true);
                    detail.setText(shown);
                    render();
                });
            }
        });
    }

    private void setupCompanies() {
        // Runs again from refreshTraffic, and each run replaces the adapter and the listener.
        companies = CompanyStore.parse(store.companiesJson());
        if (companies.isEmpty()) {
            companyLabel.setVisibility(View.GONE);
            companySpinner.setVisibility(View.GONE);
            return;
        }
        companyLabel.setVisibility(View.VISIBLE);
        companySpinner.setVisibility(View.VISIBLE);

        List<String> names = new ArrayList<>();
        for (CompanyStore.Entry e : companies) names.add(e.name);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, names);
        companySpinner.setAdapter(adapter);
        // Select currently active company.
        int active = store.activeCompanyId();
        // If the stored active id matches no entry, the first company at index 0 is selected.
        int idx = 0;
        for (int i = 0; i < companies.size(); i++) {
            if (companies.get(i).id == active) { idx = i; break; }
        }
        companyPos = idx;
        companySpinner.setSelection(idx);

        companySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == companyPos) return;
                companyPos = position;
                // The position is bounds-checked because refreshTraffic can swap the companies
                // list.
                if (position >= 0 && position < companies.size()) {
                    selectCompany(companies.get(position));
                }
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
    }

    /**
     * Posts the choice to the server and stores the returned id and intranet URL, falling back to
     * the entry's own values when the response has no company object; failures are ignored, so the
     * previous selection stays stored.
     */
    private void selectCompany(CompanyStore.Entry entry) {
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("company_id", entry.id);
                JSONObject data = ApiClient.request("POST", "/api/v1/company/select", body, store.token());
                JSONObject company = data.optJSONObject("company");
                String url = company != null ? company.optString("intranet_url", entry.intranetUrl) : entry.intranetUrl;
                int id = company != null ? company.optInt("id", entry.id) : entry.id;
                store.saveActiveCompany(id, url);
                // intranetUrl is assigned on the UI thread, where openIntra reads it.
                runOnUiThread(() -> intranetUrl = url);
            } catch (Exception ignored) { }
        });
    }

    /**
     * Sends at most one ping every 30 s: with lastVpnPing at 10000 and now at 35000, the gap of
     * 25000 is under 30000, so nothing is sent.
     */
    private void maybeVpnPing() {
        long now = System.currentTimeMillis();
        if (now - lastVpnPing < 30_000) return;
        lastVpnPing = now;
        executor.execute(() -> {
            try {
                ApiClient.request("POST", "/api/v1/vpn/ping", new JSONObject(), store.token());
            } catch (Exception ignored) { }
        });
    }

    private void openIntra() {
        // The intranet opens only while the tunnel is up; the method pings first and then hands
        // the URL to whatever app handles ACTION_VIEW.
        if (!VpnController.isUp(this)) {
            detail.setText("Yhdistä VPN ensin, sitten avaa intranet.");
            return;
        }
        maybeVpnPing();
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(intranetUrl)));
    }

    private void refreshTraffic() {
        executor.execute(() -> {
            try {
                // Reads the total traffic, the intranet URL and the company list, keeping only
                // companies whose vpn_access is not false; a missing flag counts as true.
                JSONObject me = ApiClient.request("GET", "/api/v1/me", null, store.token());
                String trafficText = "Suojattu data: " + human(me.getJSONObject("traffic").optLong("total"));
                String url = me.optString("intranet_url", intranetUrl);
                JSONArray arr = me.optJSONArray("companies");
                List<CompanyStore.Entry> list = new ArrayList<>();
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = arr.getJSONObject(i);
                        if (!obj.optBoolean("vpn_access", true)) continue;
                        list.add(new CompanyStore.Entry(obj.optInt("id"),
                                obj.optString("name", "Yritys"),
                                obj.optString("intranet_url", ""), true));
                    }
                }
                // Falls back to the stored active company when the response has none.
                int active = me.optInt("active_company_id", store.activeCompanyId());
                runOnUiThread(() -> {
                    traffic.setText(trafficText);
                    // The store and the list are overwritten only with non-empty data, so a sparse
                    // response keeps the cached values.
                    if (!url.isEmpty()) {
                        intranetUrl = url;
                        store.saveActiveCompany(active, url);
                    }
                    if (!list.isEmpty()) {
                        // setupCompanies reads companiesJson back from the store, so this save has
                        // to come before it.
                        store.saveLoginExtras(CompanyStore.serialize(list), active, intranetUrl);
                        companies = list;
                        setupCompanies();
                    }
                });
            } catch (Exception e) {
                // Non-fatal for the main screen.
            }
        });
    }

    private void logout() {
        // The token is read on the UI thread and used for the server logout, which runs before
        // clear(); a failed server call does not block the local logout.
        final String token = store.token();
        executor.execute(() -> {
            try { VpnController.down(this); } catch (Exception ignored) { }
            stopService(new Intent(this, KeepAliveService.class));
            try {
                ApiClient.request("POST", "/api/v1/logout", new JSONObject(), token);
            } catch (Exception ignored) { }
            store.clear();
            runOnUiThread(() -> {
                startActivity(new Intent(this, LoginActivity.class));
                finish();
            });
        });
    }

    /**
     * Divides by 1024 until the value fits, stopping at Gt: 1572864 bytes gives 1536, then 1.5,
     * shown as 1.50 Mt, while values under 1024 print as a whole number such as 512 t; negative
     * input is clamped to 0.
     */
    private static String human(long bytes) {
        double b = Math.max(0, bytes);
        String[] units = {"t", "kt", "Mt", "Gt"};
        int i = 0;
        while (b >= 1024 && i < units.length - 1) { b /= 1024; i++; }
        return i == 0 ? (long) b + " " + units[i] : String.format(Locale.US, "%.2f %s", b, units[i]);
    }
}
