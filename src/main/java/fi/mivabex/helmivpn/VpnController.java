/*
 * Wraps one lazily created GoBackend and one fixed tunnel named helmi, so every up, down and state
 * query refers to the same tunnel. isUp turns any backend error into false.
 */
package fi.mivabex.helmivpn;

import android.content.Context;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;

import java.io.BufferedReader;
import java.io.StringReader;

/** Thin wrapper over the wireguard-android GoBackend. */
public final class VpnController {

    /**
     * State-change callbacks are ignored; callers poll isUp instead.
     */
    private static final Tunnel TUNNEL = new Tunnel() {
        @Override
        public String getName() {
            return "helmi";
        }

        @Override
        public void onStateChange(Tunnel.State newState) {
        }
    };

    private static GoBackend backend;

    private VpnController() { }

    /**
     * Synchronized because both the UI thread and the executor call it; the application context
     * keeps the backend from holding an activity.
     */
    public static synchronized GoBackend backend(Context ctx) {
        if (backend == null) {
            backend = new GoBackend(ctx.getApplicationContext());
        }
        return backend;
    }

    public static boolean isUp(Context ctx) {
        try {
            return backend(ctx).getState(TUNNEL) == Tunnel.State.UP;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The config is parsed before setState, so malformed text throws without touching the tunnel.
     */
    public static void up(Context ctx, String configText) throws Exception {
        Config cfg = Config.parse(new BufferedReader(new StringReader(configText)));
        backend(ctx).setState(TUNNEL, Tunnel.State.UP, cfg);
    }

    public static void down(Context ctx) throws Exception {
        backend(ctx).setState(TUNNEL, Tunnel.State.DOWN, null);
    }
}
