/*
 * The user's companies as SecureStore keeps them: a JSON array of objects with id, name,
 * intranet_url and vpn_access, the same keys the API answers with. serialize and parse are each
 * other's inverse; text that is not such an array parses to an empty list.
 */
package fi.mivabex.helmivpn;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Company list stored as JSON text. */
public final class CompanyStore {

    public static final class Entry {
        public final int id;
        public final String name;
        public final String intranetUrl;
        public final boolean vpnAccess;

        public Entry(int id, String name, String intranetUrl, boolean vpnAccess) {
            this.id = id;
            this.name = name;
            this.intranetUrl = intranetUrl;
            this.vpnAccess = vpnAccess;
        }
    }

    private CompanyStore() { }

    public static List<Entry> parse(String json) {
        List<Entry> list = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                list.add(new Entry(obj.optInt("id"), obj.optString("name", "Yritys"),
                        obj.optString("intranet_url", ""), obj.optBoolean("vpn_access", true)));
            }
        } catch (JSONException e) {
            list.clear();
        }
        return list;
    }

    public static String serialize(List<Entry> list) {
        JSONArray arr = new JSONArray();
        try {
            for (Entry e : list) {
                arr.put(new JSONObject().put("id", e.id).put("name", e.name)
                        .put("intranet_url", e.intranetUrl).put("vpn_access", e.vpnAccess));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return arr.toString();
    }
}
