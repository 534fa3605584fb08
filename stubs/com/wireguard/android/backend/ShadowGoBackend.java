/*
 * Device stand-in for WireGuard's GoBackend, whose native library (wg-go) cannot load off a phone:
 * a Robolectric shadow that keeps each tunnel's state, tells the tunnel of every change and reports
 * the config's peers with no traffic or handshake of its own invention. Registered in
 * robolectric.properties; the engine's DNS probe is what verifies a tunnel here.
 */
package com.wireguard.android.backend;

import android.content.Context;

import com.wireguard.config.Config;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoBackend.class)
public class ShadowGoBackend {
    // Configs of the tunnels that are up, by tunnel name.
    private final Map<String, Config> up = new HashMap<>();

    @Implementation protected void __constructor__(Context context) {}

    @Implementation protected synchronized Tunnel.State getState(Tunnel tunnel) { return up.containsKey(tunnel.getName()) ? Tunnel.State.UP : Tunnel.State.DOWN; }

    @Implementation protected synchronized Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) {
        if (state == Tunnel.State.TOGGLE) state = up.containsKey(tunnel.getName()) ? Tunnel.State.DOWN : Tunnel.State.UP;
        if (state == Tunnel.State.UP) up.put(tunnel.getName(), Objects.requireNonNull(config, "config")); else up.remove(tunnel.getName());
        tunnel.onStateChange(state);
        return state;
    }

    @Implementation protected synchronized Statistics getStatistics(Tunnel tunnel) {
        var stats = new Statistics();
        var config = up.get(tunnel.getName());
        if (config != null) for (var peer : config.getPeers()) stats.add(peer.getPublicKey(), 0, 0, 0);
        return stats;
    }
}
