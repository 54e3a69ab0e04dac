/*
 * Stand-in for the WireGuard tunnel device: GoBackend's native library cannot load on a JVM, so
 * this Robolectric shadow (robolectric.properties) keeps each tunnel's state and config in memory.
 */
package stubs;

import android.content.Context;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = GoBackend.class, isInAndroidSdk = false)
public class ShadowGoBackend {

    private final Map<String, Config> up = new HashMap<>();

    @Implementation
    protected void __constructor__(Context context) { }

    @Implementation
    protected synchronized Tunnel.State getState(Tunnel tunnel) {
        return up.containsKey(tunnel.getName()) ? Tunnel.State.UP : Tunnel.State.DOWN;
    }

    @Implementation
    protected synchronized Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) {
        if (state == Tunnel.State.UP) up.put(tunnel.getName(), config);
        else up.remove(tunnel.getName());
        return getState(tunnel);
    }
}
