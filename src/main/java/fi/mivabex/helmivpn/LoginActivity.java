/*
 * Login screen. The button posts the username and password to /api/v1/login on a background
 * thread; on success SecureStore gets the token and username, the companies whose vpn_access is
 * not false, the active company and the intranet URL, and MainActivity opens in place of this
 * screen. An empty field, or a refused or failed call, shows its reason in the error line and the
 * user stays here.
 */
package fi.mivabex.helmivpn;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Username and password form. */
public class LoginActivity extends AppCompatActivity {

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private SecureStore store;
    private EditText username, password;
    private Button login;
    private TextView error;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        store = new SecureStore(this);
        setContentView(R.layout.activity_login);
        username = findViewById(R.id.username);
        password = findViewById(R.id.password);
        login = findViewById(R.id.login);
        error = findViewById(R.id.error);
        login.setOnClickListener(v -> login());
    }

    private void login() {
        String user = username.getText().toString().trim();
        String pass = password.getText().toString();
        if (user.isEmpty() || pass.isEmpty()) {
            error.setText("Anna käyttäjätunnus ja salasana.");
            return;
        }
        login.setEnabled(false);
        error.setText("");
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("username", user);
                body.put("password", pass);
                JSONObject data = ApiClient.request("POST", "/api/v1/login", body, null);
                JSONArray arr = data.optJSONArray("companies");
                List<CompanyStore.Entry> companies =
                        CompanyStore.parse(arr == null ? "[]" : arr.toString());
                companies.removeIf(e -> !e.vpnAccess);
                store.saveLogin(data.getString("token"), user);
                store.saveLoginExtras(CompanyStore.serialize(companies),
                        data.optInt("active_company_id"), data.optString("intranet_url", ""));
                runOnUiThread(() -> {
                    startActivity(new Intent(this, MainActivity.class));
                    finish();
                });
            } catch (Exception e) {
                String msg = e.getMessage();
                String shown = msg == null || msg.isEmpty() ? "Kirjautuminen epäonnistui" : msg;
                runOnUiThread(() -> {
                    login.setEnabled(true);
                    error.setText(shown);
                });
            }
        });
    }
}
