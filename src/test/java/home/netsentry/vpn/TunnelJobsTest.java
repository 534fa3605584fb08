/*
 * Robolectric tests of the keep-alive service and of VpnEngine's profile rewriting. The service
 * tests create VpnKeepAliveService by hand and send it intents with increasing start ids. They
 * then poll event_log, connected_since, auto_connect and VpnEngine.active(). The split-tunnel
 * tests pass one generated profile to applySplitTunnel under different preferences, then check the
 * rewritten text and the route summaries read right after each rewrite.
 */
package home.netsentry.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.time.Duration;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

public class TunnelJobsTest extends PhoneTestBase {
    /**
     * Runs VpnEngine.status and returns the text it reports.
     */
    private String status() throws InterruptedException { return engine(result -> VpnEngine.status(app, result)); }

    @Test public void serviceStartStopToggleAndRepairDriveTheTunnel() throws Exception {
        VpnStorage.save(app, VpnEngine.PROFILE, profile("127.0.0.1"));
        var service = Robolectric.buildService(VpnKeepAliveService.class, new Intent(app, VpnKeepAliveService.class)).create().startCommand(0, 1);
        await("connected", () -> prefs.getString("event_log", "").contains("Tunnel started"));
        assertEquals("🦈 Zenvard VPN · Protected", shadowOf(service.get()).getLastForegroundNotification().extras.getString("android.title"));
        await("handshake verified by the DNS probe", () -> { try { return status().startsWith("Connected · handshake verified"); } catch (InterruptedException e) { return false; } });
        await("WAN endpoint synced from the collector", () -> "127.0.0.1:51820".equals(prefs.getString("wan_endpoint", "")));

        service.withIntent(new Intent(VpnKeepAliveService.STOP)).startCommand(0, 2);
        await("stopped", () -> !VpnEngine.active());
        // STOP also clears auto_connect, so a later boot does not start the tunnel again.
        assertFalse(prefs.getBoolean("auto_connect", true));
        assertTrue(status().startsWith("Disconnected"));

        service.withIntent(new Intent(VpnKeepAliveService.TOGGLE)).startCommand(0, 3);
        await("toggled on", () -> VpnEngine.active() && prefs.getBoolean("auto_connect", false));
        // The second toggle is sent only after connected_since is set, so it takes down a finished
        // connection.
        await("connect finished", () -> prefs.getLong("connected_since", 0) > 0);
        service.withIntent(new Intent(VpnKeepAliveService.TOGGLE)).startCommand(0, 4);
        await("toggled off", () -> !VpnEngine.active());

        service.withIntent(new Intent(VpnKeepAliveService.REPAIR)).startCommand(0, 5);
        await("repaired", () -> VpnEngine.active() && prefs.getString("event_log", "").contains("Manual quick-repair triggered"));
    }

    @Test public void kickstartFailsOverAndWatchdogHealsATunnelWhoseDnsProbeGoesUnanswered() throws Exception {
        VpnStorage.save(app, VpnEngine.PROFILE, profile("127.0.0.1"));
        // Closing the collector stops both its resolver and its HTTPS server, so the DNS probe
        // goes unanswered. The finally block starts a fresh collector with a newly trusted
        // certificate for the rest of the class.
        collector.close(); // the resolver stops answering
        try {
            var service = Robolectric.buildService(VpnKeepAliveService.class, new Intent(app, VpnKeepAliveService.class)).create().startCommand(0, 1);
            awaitConnected();
            // Each idle moves the main looper clock 30 seconds ahead so that delayed work comes
            // due, and the pause gives background threads time to act. The loop does this twice.
            for (int poll = 0; poll < 2; poll++) { ShadowLooper.idleMainLooper(30, java.util.concurrent.TimeUnit.SECONDS); Thread.sleep(700); }
            await("watchdog repair", () -> prefs.getString("event_log", "").contains("Watchdog: stale tunnel healed automatically"));
            await("gateway failover", () -> prefs.getString("event_log", "").contains("Auto-failover to Local Shield Gateway"));
            service.destroy();
        } finally { startCollector(); }
    }

    @Test public void splitTunnelRewritesEnrolledProfiles() throws Exception {
        var profile = profile("127.0.0.1");
        prefs.edit().putStringSet("excluded_apps", Set.of("org.b", "org.a")).putString("wan_endpoint", "127.0.0.1:51999").putString("lan_server_host", "127.0.0.1").commit();
        var away = VpnEngine.applySplitTunnel(app, profile, false);
        // The Set has no order, yet the excluded apps must come out sorted, with MTU 1280 on the
        // next line.
        assertTrue(away, away.contains("ExcludedApplications = org.a, org.b\nMTU = 1280\n"));
        // Away from home, keepalive 25 and MTU 1280 replace the profile's 60 and 1500.
        assertTrue(away, away.contains("PersistentKeepalive = 25\n") && !away.contains("= 60") && !away.contains("MTU = 1500"));
        assertTrue(away, away.contains("AllowedIPs = 10.83.71.1/32\n") && away.contains("Endpoint = 127.0.0.1:51999\n"));
        assertEquals("📶 Mobile & Away Shield", VpnEngine.routeSummary());

        var home = VpnEngine.applySplitTunnel(app, profile, true);
        assertTrue(home, home.contains("MTU = 1420") && home.contains("Endpoint = 127.0.0.1:51820\n"));
        assertEquals("Local Shield · MTU 1420 · KA 25s", VpnEngine.adminRouteSummary());

        prefs.edit().putBoolean("noborders_mode", true).putBoolean("auto_away_full_tunnel", true).commit();
        var armored = VpnEngine.applySplitTunnel(app, profile, false);
        // With noborders and auto-away full tunnel on, the away profile routes all traffic with
        // MTU 1280 and keepalive 15.
        assertTrue(armored, armored.contains("MTU = 1280") && armored.contains("PersistentKeepalive = 15") && armored.contains("AllowedIPs = 0.0.0.0/0, ::/0"));

        prefs.edit().putString("selected_exit_code", "lab").putString("selected_exit_label", "Lab exit").putString("selected_exit_endpoint", "127.0.0.1:51821").putString("selected_exit_pubkey", "ExitKey=").commit();
        var exit = VpnEngine.applySplitTunnel(app, profile, true);
        // A selected exit node replaces both the endpoint and the peer public key, even at home,
        // and its label becomes the route summary.
        assertTrue(exit, exit.contains("Endpoint = 127.0.0.1:51821\n") && exit.contains("PublicKey = ExitKey=\n"));
        assertEquals("Lab exit", VpnEngine.routeSummary());
    }

    @Test public void splitTunnelKeepsImportedRoutesUnlessFullTunnelIsForced() throws Exception {
        var profile = profile("127.0.0.1");
        prefs.edit().putBoolean("imported_custom_conf", true).putString("wan_endpoint", "127.0.0.1:51999").putInt("custom_mtu", 1300).putInt("custom_keepalive", 40).commit();
        var own = VpnEngine.applySplitTunnel(app, profile, false);
        // An imported profile keeps its own AllowedIPs and endpoint despite wan_endpoint, while
        // custom_mtu 1300 and custom_keepalive 40 still apply.
        assertTrue(own, own.contains("AllowedIPs = 10.83.71.0/24") && own.contains("Endpoint = 127.0.0.1:51820") && own.contains("MTU = 1300") && own.contains("PersistentKeepalive = 40"));
        assertEquals("🌐 Custom WireGuard Tunnel", VpnEngine.routeSummary());
        prefs.edit().putBoolean("full_tunnel_override", true).commit();
        // full_tunnel_override replaces even the imported routes with all IPv4 and IPv6 traffic.
        assertTrue(VpnEngine.applySplitTunnel(app, profile, false).contains("AllowedIPs = 0.0.0.0/0, ::/0"));
    }
}
