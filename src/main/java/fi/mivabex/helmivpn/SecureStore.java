/*
 * Keeps the login token, WireGuard keys, device config, company selection and keep-on setting in
 * an encrypted SharedPreferences file named helmi_secure, locked with an AES-256-GCM master key.
 * Getters return an empty string, 0 or false when a key is absent, so callers test for emptiness
 * rather than null. Each save writes its keys through one editor and commits with apply().
 */
package fi.mivabex.helmivpn;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

/** Encrypted storage via Android Keystore ({@link EncryptedSharedPreferences}). */
public final class SecureStore {

    private final SharedPreferences prefs;

    /**
     * Any failure while creating the master key or the file is rethrown as IllegalStateException,
     * so constructing the store either yields working prefs or throws into the caller's onCreate.
     */
    public SecureStore(Context ctx) {
        try {
            MasterKey key = new MasterKey.Builder(ctx)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();
            // Key names are encrypted with deterministic SIV so a lookup by name still finds its
            // entry; values use GCM.
            prefs = EncryptedSharedPreferences.create(
                    ctx,
                    "helmi_secure",
                    key,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        } catch (Exception e) {
            throw new IllegalStateException("Suojattua tallennusta ei voitu avata", e);
        }
    }

    public String token() { return prefs.getString("token", ""); }
    public String username() { return prefs.getString("username", ""); }
    public String privateKey() { return prefs.getString("private_key", ""); }
    public String publicKey() { return prefs.getString("public_key", ""); }
    public int deviceId() { return prefs.getInt("device_id", 0); }
    public boolean keepOn() { return prefs.getBoolean("keep_on", false); }
    public String config() { return prefs.getString("wg_config", ""); }

    public void saveLogin(String token, String username) {
        prefs.edit().putString("token", token).putString("username", username).apply();
    }

    /**
     * A null companies JSON is stored as an empty array and a null URL as an empty string,
     * matching the getters' defaults.
     */
    public void saveLoginExtras(String companiesJson, int activeCompanyId, String intranetUrl) {
        prefs.edit()
                .putString("companies_json", companiesJson == null ? "[]" : companiesJson)
                .putInt("active_company_id", activeCompanyId)
                .putString("intranet_url", intranetUrl == null ? "" : intranetUrl)
                .apply();
    }

    public String companiesJson() { return prefs.getString("companies_json", "[]"); }
    public int activeCompanyId() { return prefs.getInt("active_company_id", 0); }
    public String intranetUrl() { return prefs.getString("intranet_url", ""); }

    public void saveActiveCompany(int companyId, String intranetUrl) {
        prefs.edit().putInt("active_company_id", companyId)
                .putString("intranet_url", intranetUrl == null ? "" : intranetUrl).apply();
    }

    public void saveKeys(String priv, String pub) {
        prefs.edit().putString("private_key", priv).putString("public_key", pub).apply();
    }

    public void saveDevice(int deviceId, String config) {
        prefs.edit().putInt("device_id", deviceId).putString("wg_config", config).apply();
    }

    public void setKeepOn(boolean on) {
        prefs.edit().putBoolean("keep_on", on).apply();
    }

    /**
     * Removes every key, including the WireGuard key pair, so the next connect generates a new
     * pair and a logged-out user has no token.
     */
    public void clear() {
        prefs.edit().clear().apply();
    }
}
