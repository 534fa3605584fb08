/*
 * Drives one WireGuard tunnel through a GoBackend that is created on first use. Enrollment builds
 * a profile from a server reply, checks it with parse and stores it. perform later rewrites that
 * profile with applySplitTunnel before bringing the tunnel up, or brings it down. Enrollment,
 * start/stop, status and failover config changes all go through one single-thread executor, so
 * they never overlap and run in the order they were queued. The volatile flags (changing, running,
 * verifiedByDns) and the route, MTU, keepalive and DNS fields are shared between that worker, the
 * probe threads and the getters. A start also launches a handshake kickstart thread that may fail
 * over to the opposite route, plus a WAN endpoint refresh, while status combines backend
 * statistics with the latest DNS probe to judge health.
 */
package home.netsentry.vpn;

import android.content.Context;
import android.os.Build;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;
import com.wireguard.crypto.KeyPair;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

/** Owns WireGuard tunnel lifecycle, enrollment and status workers. */
final class VpnEngine {
    /**
     * Callback for every worker outcome: text is shown to the operator and ok marks success. It is
     * invoked on the worker or probe thread, not on the caller's thread.
     */
    interface Result { void done(String text, boolean ok); }

    /** Cloud Beta gateway used by 1-tap enrollment when no HTTPS server URL is saved. */
    static final String CLOUD_BETA_API = "https://api.cloud-gateway.example";

    /**
     * Keys under which VpnStorage keeps the WireGuard profile text and the device token. The token
     * is saved only by enroll, and only when no 8-digit setup code was used.
     */
    static final String PROFILE = "vpn_profile", TOKEN = "collector_token";
    /**
     * Created by the first perform call and reused afterwards. status treats null as disconnected,
     * and failover skips applying a config while it is null.
     */
    private static GoBackend backend;
    /**
     * Single thread that serializes enrollment, tunnel changes, failover configs and status, so
     * backend calls never run concurrently.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * perform sets changing before queueing its work and clears it when the work finishes. running
     * follows the tunnel state callback and perform's own result. verifiedByDns marks a successful
     * DNS probe through the tunnel and is cleared on stop, or when status finds the tunnel down.
     */
    private static volatile boolean changing = false, running = false, verifiedByDns = false;
    /**
     * Wall-clock time of the last successful DNS probe and its round trip in ms. The -1 means no
     * round trip has been measured yet.
     */
    private static volatile long lastVerifiedAt = 0, lastVerifiedRttMs = -1;
    /**
     * Starts with a default and is replaced each time applySplitTunnel builds a config; the route
     * detail below works the same way.
     */
    private static volatile String currentRouteLabel = "📶 Mobile & Away Shield";
    private static volatile String adminRouteDetail = "Encrypted Gateway · MTU 1380 · KA 25s";
    /**
     * Target of the isTunnelHealthy probe. applySplitTunnel sets it to the first DNS server in the
     * profile's Interface section.
     */
    private static volatile String activeDnsHost = "10.83.71.1";

    /**
     * Hold the MTU and keepalive most recently chosen by applySplitTunnel.
     */
    private static volatile int currentMtu = 1380;
    private static volatile int currentKeepalive = 25;
    /**
     * Previous byte counters and sample time for the throughput rate. Only status touches them,
     * and only on the worker thread.
     */
    private static long prevRx = 0, prevTx = 0, prevAt = 0;
    /**
     * Tunnel identity passed to every backend call. The backend's state callback keeps running in
     * step with the actual state.
     */
    private static final Tunnel tunnel = new Tunnel() {
        @Override public String getName() { return "NetShieldVPN"; }
        @Override public void onStateChange(State state) { running = state == State.UP; }
    };

    /**
     * Rejects text over 32768 characters before parsing. A valid config has exactly one peer, and
     * that peer has an endpoint and allowed IPs. Its interface has at least one address and one
     * DNS server. Callers use this both to validate a freshly built profile and to turn rewritten
     * text into a Config.
     */
    static Config parse(String profile) throws Exception { if (profile.length() > 32768) throw new IOException("Profile is too large"); var cfg = Config.parse(new java.io.BufferedReader(new java.io.StringReader(profile))); if (cfg.getPeers().size() != 1 || cfg.getInterface().getAddresses().isEmpty() || cfg.getInterface().getDnsServers().isEmpty() || cfg.getPeers().get(0).getEndpoint().isEmpty() || cfg.getPeers().get(0).getAllowedIps().isEmpty()) throw new IOException("Profile needs one server, an address, DNS and routes"); return cfg; }
    /** Start/stop transition or current backend state. */
    static boolean active() { return changing || running; }
    /**
     * Requires https and normalizes the pin by removing colons and whitespace and lowercasing, so
     * "AB:CD…" and "abcd…" match. A null or empty pin returns the connection with default trust.
     * Otherwise the 64 hex characters become 32 bytes. The server check passes only when the leaf
     * certificate is inside its validity dates and the SHA-256 of its encoding equals those bytes,
     * compared with MessageDigest.isEqual. Other errors inside the check are wrapped as
     * CertificateException, so the handshake fails.
     */
    static HttpsURLConnection openPinned(URL url, String pin) throws Exception { if (!"https".equals(url.getProtocol())) throw new IOException("HTTPS required"); var connection = (HttpsURLConnection) url.openConnection(); var expectedText = pin == null ? "" : pin.replace(":", "").replaceAll("\\s", "").toLowerCase(); if (expectedText.isEmpty()) return connection; if (!expectedText.matches("[a-f0-9]{64}")) throw new IOException("Certificate pin must be 64 hex characters"); var expected = new byte[32]; for (int i = 0; i < expected.length; i++) expected[i] = (byte) Integer.parseInt(expectedText.substring(i * 2, i * 2 + 2), 16); var trust = new X509TrustManager() { public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException { throw new CertificateException("Client certs unsupported"); } public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException { try { if (chain == null || chain.length == 0) throw new CertificateException("Missing cert"); chain[0].checkValidity(); if (!MessageDigest.isEqual(expected, MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded()))) throw new CertificateException("Certificate pin mismatch"); } catch (CertificateException e) { throw e; } catch (Exception e) { throw new CertificateException(e); } } public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; } }; var context = SSLContext.getInstance("TLS"); context.init(null, new TrustManager[] { trust }, null); connection.setSSLSocketFactory(context.getSocketFactory()); connection.setHostnameVerifier((hostname, session) -> true); return connection; }
    /**
     * Reads at most max bytes in chunks of up to 4096, and the last chunk is cut to the remaining
     * room. Bytes past max are left unread, and the stream is closed so its connection is released.
     * A null stream yields an empty array, which the JSON parse then rejects.
     */
    static byte[] readLimited(java.io.InputStream input, int max) throws IOException { if (input == null) return new byte[0]; try (input) { var output = new java.io.ByteArrayOutputStream(); var buffer = new byte[4096]; while (output.size() < max) { int read = input.read(buffer, 0, Math.min(buffer.length, max - output.size())); if (read == -1) break; output.write(buffer, 0, read); } return output.toByteArray(); } }

    /** Last 10 local operator events, newest first. */
    static void logEvent(Context context, String event) { var preferences = context.getSharedPreferences("vpn_ui", Context.MODE_PRIVATE); var stamp = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(new java.util.Date()); var previous = preferences.getString("event_log", ""); var lines = new java.util.ArrayList<String>(); lines.add(stamp + " · " + event); if (!previous.isEmpty()) for (String line : previous.split("\n")) { if (lines.size() >= 10) break; if (!line.trim().isEmpty()) lines.add(line); } preferences.edit().putString("event_log", String.join("\n", lines)).apply(); }

    /** Enrolls a fresh key pair at the saved HTTPS server, or the cloud Beta gateway, without a setup code. */
    static void autoEnrollBeta(Context context, Result result) {
        // The application context is taken because the lambda runs later on the worker and may
        // outlive the caller's context.
        var app = context.getApplicationContext();
        worker.execute(() -> {
            try {
                // With the tunnel up or changing, this reports success without enrolling, so a
                // profile in use is never replaced.
                if (active()) { result.done("Already connected.", true); return; }
                // A new key pair is made on each attempt. Only the public half is sent; the
                // private half goes only into the stored profile.
                var pair = new KeyPair();
                String publicKey = pair.getPublicKey().toBase64(), privateKey = pair.getPrivateKey().toBase64();
                String serverUrl = app.getSharedPreferences("vpn_ui", Context.MODE_PRIVATE).getString("server_url", "").trim().replaceAll("/+$", "");
                if (!serverUrl.startsWith("https://")) serverUrl = CLOUD_BETA_API;
                // Plain default-trust connection with no pin; cert_pin is cleared on success
                // below.
                var connection = (HttpsURLConnection) new URL(serverUrl + "/collector/vpn-beta-enroll").openConnection();
                connection.setConnectTimeout(7000); connection.setReadTimeout(12000);
                connection.setRequestMethod("POST"); connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                var body = new JSONObject().put("public_key", publicKey).put("device_name", Build.MODEL != null ? Build.MODEL : "Android");
                try (var output = connection.getOutputStream()) { output.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
                int status = connection.getResponseCode();
                // Error replies are read from the error stream so a JSON error field can be shown.
                // readLimited caps either body at 32768 bytes and returns empty for a null stream,
                // which makes the JSON parse throw into the catch.
                var stream = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
                var response = new JSONObject(new String(readLimited(stream, 32768), StandardCharsets.UTF_8));
                // A non-2xx status reports the server's error field, or the HTTP code, and stores
                // nothing.
                if (status < 200 || status >= 300) { result.done(response.optString("error", "Cloud gateway returned HTTP " + status), false); return; }
                // A PresharedKey line is written only for a non-empty key. Quotes are removed from
                // the endpoint so it sits bare after "Endpoint =".
                var preshared = response.optString("preshared_key", "").trim();
                var pskLine = preshared.isEmpty() ? "" : "PresharedKey = " + preshared + "\n";
                var endpointAddr = response.optString("endpoint", "").replace("\"", "").trim();
                // A missing address, dns, server_public_key or allowed_ips makes getString throw
                // into the failure callback. Keepalive defaults to 25.
                var profile = "[Interface]\nPrivateKey = " + privateKey + "\nAddress = " + response.getString("address") + "\nDNS = " + response.getString("dns") + "\n\n[Peer]\nPublicKey = " + response.getString("server_public_key") + "\n" + pskLine + "Endpoint = " + endpointAddr + "\nAllowedIPs = " + response.getString("allowed_ips") + "\nPersistentKeepalive = " + response.optInt("persistent_keepalive", 25) + "\n";
                // parse runs before the save, so a reply without an endpoint or routes throws and
                // leaves the previous profile stored.
                parse(profile); VpnStorage.save(app, PROFILE, profile);
                // The post-quantum flag is set when a preshared key arrived or when the server
                // reports one.
                boolean psk = !preshared.isEmpty() || response.optBoolean("post_quantum_psk", false);
                // Defaults differ from enroll: traffic mode is full_tunnel, and the IPv6 shield is
                // on unless the reply says otherwise.
                app.getSharedPreferences("vpn_ui", Context.MODE_PRIVATE).edit()
                    .putString("server_url", serverUrl).putString("cert_pin", "")
                    .putString("assigned_address", response.getString("address"))
                    .putString("traffic_mode", response.optString("traffic_mode", "full_tunnel"))
                    .putString("wan_endpoint", endpointAddr)
                    .putBoolean("imported_custom_conf", false)
                    .putBoolean("post_quantum_psk", psk)
                    .putBoolean("ipv6_leak_shield", response.optBoolean("ipv6_leak_shield", true)).apply();
                logEvent(app, "1-Tap Cloud Beta Shield activated (" + response.getString("address") + ")");
                result.done("Cloud Shield ready!", true);
            } catch (Exception e) { String reason = e.getMessage() != null && !e.getMessage().isEmpty() ? e.getMessage() : e.getClass().getSimpleName(); result.done("Cloud gateway unreachable (" + reason + ")", false); }
        });
    }

    /**
     * Enrolls at an operator-given HTTPS server, optionally with a certificate pin. The credential
     * is either an 8-digit setup code sent in the JSON body or a device token sent as a Bearer
     * header.
     */
    static void enroll(Context context, String server, String pin, String code, Result result) {
        var app = context.getApplicationContext();
        worker.execute(() -> {
            try {
                // Unlike autoEnrollBeta, an active or changing tunnel counts as a failure here.
                if (active()) { result.done("Disconnect NetShield VPN before re-enrolling.", false); return; }
                String serverUrl = server.trim().replaceAll("/+$", "");
                // Spaces and dashes are removed, so "1234-5678" becomes "12345678" and counts as a
                // setup code. Any other non-empty text is treated as a device token.
                String token = code.replaceAll("[\\s-]", "").trim();
                boolean setupCode = token.matches("[0-9]{8}");
                if (!serverUrl.startsWith("https://") || token.isEmpty()) { result.done("Enter the collector HTTPS URL and either an 8-digit setup code or scoped device token.", false); return; }
                var pair = new KeyPair();
                String publicKey = pair.getPublicKey().toBase64(), privateKey = pair.getPrivateKey().toBase64();
                var body = new JSONObject().put("public_key", publicKey);
                if (setupCode) body.put("code", token);
                // The setup code and the token each have their own enrollment path on the server.
                var endpoint = setupCode ? "/collector/vpn-enroll-code" : "/collector/vpn-enroll";
                Exception last = null;
                HttpsURLConnection connection = null;
                // Candidates are kept in insertion order without duplicates: the entered URL
                // first, then the saved WAN server URL if one is set. The same pin and path apply
                // to each candidate.
                java.util.LinkedHashSet<String> servers = new java.util.LinkedHashSet<>();
                if (!serverUrl.isEmpty()) servers.add(serverUrl);
                var prefs = app.getSharedPreferences("vpn_ui", Context.MODE_PRIVATE);
                var wanUrl = prefs.getString("wan_server_url", "").trim();
                if (!wanUrl.isEmpty()) servers.add(wanUrl);
                if (servers.isEmpty()) throw new IOException("No gateway server URL configured. Import a WireGuard .conf or set a server URL in Admin Mode.");
                // Only opening the connection and writing the body are retried per candidate. The
                // first candidate that accepts the body is kept, and the status and reply are read
                // once, from that one.
                for (String candidate : servers) {
                    try {
                        serverUrl = candidate;
                        connection = pin.trim().isEmpty() ? (HttpsURLConnection) new URL(serverUrl + endpoint).openConnection() : openPinned(new URL(serverUrl + endpoint), pin);
                        connection.setConnectTimeout(8000); connection.setReadTimeout(15000);
                        connection.setRequestMethod("POST"); connection.setDoOutput(true);
                        if (!setupCode) connection.setRequestProperty("Authorization", "Bearer " + token);
                        connection.setRequestProperty("Content-Type", "application/json");
                        try (var output = connection.getOutputStream()) { output.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
                        last = null;
                        break;
                    } catch (Exception e) { last = e; connection = null; }
                }
                // When every candidate failed, the last exception is rethrown so its message
                // reaches the operator.
                if (connection == null) throw last == null ? new IOException("Server unreachable") : last;
                int status = connection.getResponseCode();
                var stream = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
                // The reply is capped at 32768 bytes, and an empty body makes the JSON parse throw
                // into the catch.
                var response = new JSONObject(new String(readLimited(stream, 32768), StandardCharsets.UTF_8));
                if (status >= 200 && status < 300) {
                    var preshared = response.optString("preshared_key", "").trim();
                    var pskLine = preshared.isEmpty() ? "" : "PresharedKey = " + preshared + "\n";
                    var endpointAddr = response.optString("endpoint", "").replace("\"", "").trim();
                    var profile = "[Interface]\nPrivateKey = " + privateKey + "\nAddress = " + response.getString("address") + "\nDNS = " + response.getString("dns") + "\n\n[Peer]\nPublicKey = " + response.getString("server_public_key") + "\n" + pskLine + "Endpoint = " + endpointAddr + "\nAllowedIPs = " + response.getString("allowed_ips") + "\nPersistentKeepalive = " + response.optInt("persistent_keepalive", 25) + "\n";
                    // The token is stored only after a valid profile is saved, and only in token
                    // mode. serverUrl now names the candidate that answered, and that URL is saved
                    // below.
                    parse(profile); VpnStorage.save(app, PROFILE, profile); if (!setupCode) VpnStorage.save(app, TOKEN, token);
                    boolean psk = !preshared.isEmpty() || response.optBoolean("post_quantum_psk", false);
                    // Here the IPv6 shield defaults to off and the traffic mode to dns_collector.
                    boolean leak = response.optBoolean("ipv6_leak_shield", false);
                    app.getSharedPreferences("vpn_ui", Context.MODE_PRIVATE).edit()
                        .putString("server_url", serverUrl).putString("cert_pin", pin.trim())
                        .putString("assigned_address", response.getString("address"))
                        .putString("traffic_mode", response.optString("traffic_mode", "dns_collector"))
                        .putString("wan_endpoint", endpointAddr)
                        .putBoolean("imported_custom_conf", false)
                        .putBoolean("post_quantum_psk", psk)
                        .putBoolean("ipv6_leak_shield", leak).apply();
                    // With psk true and leak false this gives " · Post-quantum PSK", which is
                    // added to both the log entry and the message.
                    String suffix = (psk ? " · Post-quantum PSK" : "") + (leak ? " · IPv6 shield" : "");
                    logEvent(app, "Enrolled " + response.getString("address") + suffix);
                    result.done("Enrolled (" + response.getString("address") + " · " + response.optString("traffic_mode", "dns_collector") + suffix + "). Tap Connect.", true);
                } else { var reason = "Enrollment rejected: " + response.optString("error", "HTTP " + status); logEvent(app, reason); result.done(reason, false); }
            } catch (Exception e) { String reason = e.getMessage() == null || e.getMessage().isEmpty() ? e.getClass().getSimpleName() : e.getMessage(); logEvent(app, "Enrollment failed: " + reason); result.done("Enrollment failed (" + reason + "). Check 8-digit code or network.", false); }
        });
    }
    /** Friendly active route summary for operator-status line. */
    static String routeSummary() { return currentRouteLabel; }
    /** Detailed route diagnostics for Admin Mode. */
    static String adminRouteSummary() { return adminRouteDetail; }

    /** True when host is an RFC1918 private/LAN address (not public WAN). */
    private static boolean isPrivateLanEndpoint(String host) {
        if (host == null || host.isEmpty()) return false;
        var clean = host; var colon = clean.lastIndexOf(':');
        if (colon > 0 && !clean.contains("]")) clean = clean.substring(0, colon);
        if (clean.startsWith("192.168.") || clean.startsWith("10.")) return true;
        if (clean.startsWith("172.")) {
            var parts = clean.split("\\.");
            if (parts.length >= 2) try { int second = Integer.parseInt(parts[1]); if (second >= 16 && second <= 31) return true; } catch (Exception ignored) {}
        }
        return false;
    }

    /** Extract public wan endpoint from wireguard profile Endpoint = host:port if public. */
    static String extractProfileWanEndpoint(String profile) {
        // Returns the first line starting with Endpoint whose value, with quotes removed, is not a
        // private LAN address, or empty when there is none. Lines without '=' are skipped.
        if (profile == null) return "";
        for (String line : profile.split("\n")) {
            line = line.trim();
            if (line.startsWith("Endpoint")) {
                int eq = line.indexOf('='); if (eq <= 0) continue;
                var addr = line.substring(eq + 1).replace("\"", "").trim();
                if (!addr.isEmpty() && !isPrivateLanEndpoint(addr)) return addr;
            }
        }
        return "";
    }

    /** Refresh public home-primary WAN endpoint from collector. */
    static void syncWanEndpointAsync(Context context) {
        // Runs on its own thread, not the worker, so the lookup never delays tunnel changes. Every
        // failure is dropped silently and leaves wan_endpoint unchanged.
        var app = context.getApplicationContext();
        new Thread(() -> {
            try {
                var connection = VpnUpdater.openWithFallback(app, "/collector/vpn-nodes", 1800, 2500);
                // Anything but HTTP 200 ends the refresh; the reply is read up to 16384 bytes.
                if (connection.getResponseCode() != 200) return;
                var body = readLimited(connection.getInputStream(), 16384);
                var response = new JSONObject(new String(body, StandardCharsets.UTF_8));
                var nodes = response.optJSONArray("nodes"); if (nodes == null) return;
                for (int i = 0; i < nodes.length(); i++) {
                    var node = nodes.optJSONObject(i); if (node == null) continue;
                    // Only the node coded home-primary is used. The scan stops at the first such
                    // node even when its endpoint is empty or private, and in that case nothing is
                    // saved.
                    if (!"home-primary".equals(node.optString("code"))) continue;
                    var endpoint = node.optString("endpoint", "").replace("\"", "").trim();
                    if (!endpoint.isEmpty() && !isPrivateLanEndpoint(endpoint)) {
                        app.getSharedPreferences("vpn_ui", Context.MODE_PRIVATE).edit().putString("wan_endpoint", endpoint).apply();
                    }
                    return;
                }
            } catch (Exception ignored) {}
        }, "wg-ep-sync").start();
    }

    /**
     * Decides home or away with a live home-LAN probe, which can block for up to the probe's
     * connect timeout.
     */
    static String applySplitTunnel(Context context, String profile) { return applySplitTunnel(context, profile, null); }
    /**
     * Rewrites a profile for the current route. It picks MTU, keepalive, endpoint and allowed IPs
     * from preferences and the home-LAN flag, and records the route label and admin detail in
     * fields and preferences. Every other line is copied through unchanged.
     */
    static String applySplitTunnel(Context context, String profile, Boolean onHomeLan) {
        var prefs = context.getSharedPreferences("vpn_ui", Context.MODE_PRIVATE);
        var excluded = prefs.getStringSet("excluded_apps", java.util.Collections.emptySet());
        boolean noBorders = prefs.getBoolean("noborders_mode", false);
        boolean fullTunnel = prefs.getBoolean("full_tunnel_override", false)
                || prefs.getBoolean("auto_armor_full_tunnel", false);
        boolean awayReactive = prefs.getBoolean("auto_away_full_tunnel", false);
        boolean homeLan = onHomeLan != null ? onHomeLan : isOnHomeLan(context);
        int customMtu = prefs.getInt("custom_mtu", 0);
        // No-borders forces 1280, then a custom value wins, else 1420 at home and 1280 away.
        // Example: custom 0 on home LAN gives 1420.
        int effectiveMtu = noBorders ? 1280 : (customMtu > 0 ? customMtu : (homeLan ? 1420 : 1280));
        int customKeepalive = prefs.getInt("custom_keepalive", 0);
        // No-borders forces 15 s, else a custom value, else 25 s.
        int effectiveKeepalive = noBorders ? 15 : (customKeepalive > 0 ? customKeepalive : 25);
        currentMtu = effectiveMtu; currentKeepalive = effectiveKeepalive;
        // All traffic is routed when a full-tunnel preference is set, or when auto-away is on and
        // the device is off the home LAN.
        boolean allPublicRoutes = fullTunnel || (awayReactive && !homeLan);
        boolean importedCustomConf = prefs.getBoolean("imported_custom_conf", false);
        String selectedExitCode = prefs.getString("selected_exit_code", "home-primary");
        String exitEndpoint = prefs.getString("selected_exit_endpoint", "").replace("\"", "").trim();
        String exitPubkey = prefs.getString("selected_exit_pubkey", "").trim();
        // A selected exit other than home-primary counts only when it has an endpoint and no
        // imported conf is in use. It replaces the peer key only when a public key is also saved.
        boolean customExit = !importedCustomConf && !"home-primary".equals(selectedExitCode) && !exitEndpoint.isEmpty();
        boolean hasExitPubkey = customExit && !exitPubkey.isEmpty();
        String wanEp = prefs.getString("wan_endpoint", "").replace("\"", "").trim();
        String lanHost = prefs.getString("lan_server_host", "").trim();
        // Endpoint priority: a saved exit endpoint, else the saved WAN endpoint, else the
        // profile's first public endpoint. Without an exit key, a home-LAN connection then
        // switches to lanHost on port 51820.
        if (!exitEndpoint.isEmpty()) wanEp = exitEndpoint;
        else if (wanEp.isEmpty()) { var profEp = extractProfileWanEndpoint(profile); if (!profEp.isEmpty()) wanEp = profEp; }
        if (hasExitPubkey) wanEp = exitEndpoint;
        else if (homeLan && !lanHost.isEmpty()) wanEp = lanHost + ":51820";
        String routeLabel = prefs.getString("selected_exit_label", "Encrypted Gateway");
        // An imported conf always gets the custom label. An exit with its own key keeps the saved
        // exit label; otherwise the label depends on home or away.
        if (importedCustomConf) routeLabel = "🌐 Custom WireGuard Tunnel";
        else if (!hasExitPubkey) routeLabel = homeLan ? "🛡️ Local Wi-Fi Shield" : "📶 Mobile & Away Shield";
        currentRouteLabel = routeLabel;
        // Example with defaults on home LAN: "Local Shield · MTU 1420 · KA 25s".
        adminRouteDetail = (homeLan && !hasExitPubkey ? "Local Shield · " : "Encrypted Cloud Gateway · ") + "MTU " + effectiveMtu + " · KA " + effectiveKeepalive + "s";
        // These values are written to preferences as well as the fields, so they are kept beyond
        // the in-memory fields.
        prefs.edit().putString("active_route_label", routeLabel).putString("admin_route_detail", adminRouteDetail).putInt("active_mtu", effectiveMtu).putInt("active_keepalive", effectiveKeepalive).apply();
        String excludeList = "";
        // Excluded apps are sorted so the same set always produces the same line.
        if (excluded != null && !excluded.isEmpty()) { var sorted = new java.util.TreeSet<>(excluded); excludeList = String.join(", ", sorted); }
        var builder = new StringBuilder();
        boolean inInterface = false, inPeer = false;
        // Walks the profile once while tracking the current section. New settings are inserted
        // right after each section header, and the profile's own copies are dropped further down.
        for (String line : profile.split("\n")) {
            String trimmed = line.trim();
            if (trimmed.equalsIgnoreCase("[Interface]")) {
                builder.append(line).append("\n");
                if (!excludeList.isEmpty()) builder.append("ExcludedApplications = ").append(excludeList).append("\n");
                // The MTU line is written only for values from 1280 to 1420; the keepalive line
                // below only for 10 to 120 s.
                if (effectiveMtu >= 1280 && effectiveMtu <= 1420) builder.append("MTU = ").append(effectiveMtu).append("\n");
                inInterface = true; inPeer = false; continue;
            }
            if (trimmed.equalsIgnoreCase("[Peer]")) {
                builder.append(line).append("\n");
                if (effectiveKeepalive >= 10 && effectiveKeepalive <= 120) builder.append("PersistentKeepalive = ").append(effectiveKeepalive).append("\n");
                inInterface = false; inPeer = true; continue;
            }
            if (inInterface && trimmed.startsWith("DNS")) {
                int dnsEq = trimmed.indexOf('=');
                // Only the first server in the DNS list is kept: "DNS = a, b" makes the probe
                // target a.
                if (dnsEq > 0) { String dnsVal = trimmed.substring(dnsEq + 1).split(",")[0].trim(); if (!dnsVal.isEmpty()) activeDnsHost = dnsVal; }
            }
            // Lines already replaced above are dropped. When the MTU is below 1280 or the
            // keepalive below 10, nothing was inserted, so the profile's own line is kept.
            if ((inInterface && trimmed.startsWith("ExcludedApplications")) || (inInterface && effectiveMtu >= 1280 && trimmed.startsWith("MTU")) || (inPeer && effectiveKeepalive >= 10 && trimmed.startsWith("PersistentKeepalive"))) continue;
            // An imported conf keeps its own routes unless full tunnel is forced. Otherwise the
            // route is all IPv4 and IPv6, or only the single host that is also the default DNS
            // address.
            if (inPeer && trimmed.startsWith("AllowedIPs")) { if (importedCustomConf && !fullTunnel) builder.append(line).append("\n"); else if (allPublicRoutes) builder.append("AllowedIPs = 0.0.0.0/0, ::/0\n"); else builder.append("AllowedIPs = 10.83.71.1/32\n"); }
            else if (inPeer && hasExitPubkey && trimmed.startsWith("Endpoint")) builder.append("Endpoint = ").append(exitEndpoint).append("\n");
            else if (inPeer && hasExitPubkey && !exitPubkey.isEmpty() && trimmed.startsWith("PublicKey")) builder.append("PublicKey = ").append(exitPubkey).append("\n");
            else if (inPeer && !importedCustomConf && !hasExitPubkey && !wanEp.isEmpty() && trimmed.startsWith("Endpoint")) builder.append("Endpoint = ").append(wanEp).append("\n");
            else builder.append(line).append("\n");
        }
        return builder.toString();
    }

    /** Active DNS probe through the tunnel; records verification time and round-trip time. */
    static boolean isTunnelHealthy() {
        // Probes only while the tunnel is marked up. Success means any reply to a fixed DNS query
        // on UDP port 53 within 450 ms; the reply content is not examined.
        if (!running) return false;
        try (var socket = new DatagramSocket()) {
            socket.setSoTimeout(450);
            var query = new byte[]{0x12, 0x34, 0x01, 0x00, 0, 1, 0, 0, 0, 0, 0, 0, 7, 'e', 'x', 'a', 'm', 'p', 'l', 'e', 3, 'o', 'r', 'g', 0, 0, 1, 0, 1};
            // Falls back to the default address when no DNS host has been recorded.
            String dns = activeDnsHost != null && !activeDnsHost.isEmpty() ? activeDnsHost : "10.83.71.1";
            long t0 = System.nanoTime();
            socket.send(new DatagramPacket(query, query.length, InetAddress.getByName(dns), 53));
            var response = new byte[256];
            socket.receive(new DatagramPacket(response, response.length));
            verifiedByDns = true;
            lastVerifiedAt = System.currentTimeMillis();
            // The round trip is rounded down to whole ms and floored at 1, so a sub-millisecond
            // reply still records 1 and passes status's "> 0" check.
            lastVerifiedRttMs = Math.max(1, (System.nanoTime() - t0) / 1_000_000);
            return true;
        } catch (Exception e) { return false; }
    }

    /** Fast home-LAN check on :3443. */
    static boolean isOnHomeLan(Context context) {
        // Home LAN means a TCP connect to lan_server_host on port 3443 succeeds within 220 ms.
        // With no host saved, the device counts as away.
        String lanHost = context.getSharedPreferences("vpn_ui", Context.MODE_PRIVATE).getString("lan_server_host", "").trim();
        if (lanHost.isEmpty()) return false;
        try (var sock = new Socket()) { sock.connect(new InetSocketAddress(lanHost, 3443), 220); return true; }
        catch (Exception e) { return false; }
    }

    /** Aggressive kick probes, then failover to the other gateway if no handshake is verified. */
    private static void kickstartHandshake(Context context, boolean attemptedLanFirst) {
        // Runs on its own thread so the waits never hold the worker.
        new Thread(() -> {
            try { Thread.sleep(30); } catch (InterruptedException e) { return; }
            if (!running) return;
            if (isTunnelHealthy()) return;
            // After the first probe at 30 ms, retries follow after 180, 400, 800 and 1500 ms,
            // about 2.9 s of waiting plus up to 450 ms per probe. It stops at the first reply or
            // as soon as the tunnel is down.
            long[] backoffs = {180, 400, 800, 1500};
            for (long sleep : backoffs) {
                try { Thread.sleep(sleep); } catch (InterruptedException e) { return; }
                if (!running) return;
                if (isTunnelHealthy()) return;
            }
            // No failover is attempted during a start or stop, or for imported confs.
            if (!running || changing) return;
            var prefs = context.getSharedPreferences("vpn_ui", Context.MODE_PRIVATE);
            if (prefs.getBoolean("imported_custom_conf", false)) return;
            try {
                var freshProfile = VpnStorage.read(context, PROFILE);
                if (freshProfile == null || freshProfile.isEmpty()) return;
                // Flips the route: a failed home-LAN start retries with away settings, and a
                // failed away start retries as home LAN.
                boolean retryOnHomeLan = !attemptedLanFirst;
                logEvent(context, "Auto-failover to " + (attemptedLanFirst ? "Encrypted Cloud Gateway" : "Local Shield Gateway"));
                var forcedConfig = parse(applySplitTunnel(context, freshProfile, retryOnHomeLan));
                // The new config is applied on the worker, and only if the tunnel is still up when
                // its turn comes, so a stop queued first wins. The probe result is ignored and only
                // records verification.
                worker.submit(() -> {
                    if (backend != null && running) {
                        backend.setState(tunnel, Tunnel.State.UP, forcedConfig);
                        Thread.sleep(150);
                        isTunnelHealthy();
                    }
                    return null;
                });
            } catch (Exception ignored) {}
        }, "wg-kickstart").start();
    }

    /**
     * Values below 1024 print as whole bytes. 1536 gives "1.5 KB" and 3145728 gives "3.00 MB";
     * Locale.ROOT keeps the decimal point a dot.
     */
    private static String fmtBytes(long b) { if (b < 1024) return b + " B"; if (b < 1024L * 1024L) return String.format(Locale.ROOT, "%.1f KB", b / 1024.0); return String.format(Locale.ROOT, "%.2f MB", b / (1024.0 * 1024.0)); }

    /**
     * Starts or stops the tunnel.
     */
    static void perform(Context context, boolean desiredRunning, Result result) {
        // changing is set on the caller's thread before queueing, so active() reports true at
        // once. Stopping also clears DNS verification right away.
        var app = context.getApplicationContext(); changing = true; if (!desiredRunning) { verifiedByDns = false; lastVerifiedAt = 0; }
        worker.execute(() -> {
            try {
                if (backend == null) backend = new GoBackend(app);
                // The home-LAN result both shapes the config and goes to the kickstart, which
                // fails over to the opposite route.
                boolean onHomeForBoot = desiredRunning && isOnHomeLan(app);
                // A stored profile that does not survive the rewrite and parse throws into the
                // catch, and the tunnel is left unchanged.
                var cfg = desiredRunning ? parse(applySplitTunnel(app, VpnStorage.read(app, PROFILE), onHomeForBoot)) : null;
                // running is set directly as well as by the state callback. changing clears only
                // after setState returns.
                backend.setState(tunnel, desiredRunning ? Tunnel.State.UP : Tunnel.State.DOWN, cfg); running = desiredRunning; changing = false;
                // connected_since is the start time, or 0 after a stop.
                context.getApplicationContext().getSharedPreferences("vpn_ui", Context.MODE_PRIVATE).edit().putLong("connected_since", desiredRunning ? System.currentTimeMillis() : 0).apply();
                // The kickstart and the WAN endpoint refresh run only on start, each on its own
                // thread.
                if (desiredRunning) { kickstartHandshake(app, onHomeForBoot); syncWanEndpointAsync(app); }
                // The label logged is the one applySplitTunnel just set for this start.
                logEvent(app, desiredRunning ? "Tunnel started (" + currentRouteLabel + ")" : "Tunnel disconnected");
                result.done(desiredRunning ? "Tunnel started · waiting for server handshake" : "NetShield VPN disconnected", true);
            }
            catch (Exception e) { changing = false; result.done("Could not change tunnel. Check saved profile, VPN permission and server reachability.", false); }
        });
    }

    /**
     * Reports tunnel health and traffic on the worker, so it runs after any queued start or stop.
     */
    static void status(Context context, Result result) {
        worker.execute(() -> {
            try {
                // A missing backend or any state other than UP reports disconnected and clears
                // both running and verification.
                if (backend == null || backend.getState(tunnel) != Tunnel.State.UP) { running = false; verifiedByDns = false; result.done("Disconnected · saved profile is not a connection", false); return; }
                var stats = backend.getStatistics(tunnel); long now = System.currentTimeMillis(), latest = 0;
                // Keeps the newest handshake across all peers.
                for (var key : stats.peers()) latest = Math.max(latest, stats.peer(key).latestHandshakeEpochMillis());
                // A DNS probe newer than 180 s also counts as a handshake.
                if (verifiedByDns && now - lastVerifiedAt < 180000) latest = Math.max(latest, lastVerifiedAt);
                long ageSec = latest > 0 ? Math.max(0, (now - latest) / 1000) : -1;
                // Healthy means evidence within the last 180 s. Example: a handshake 200 s ago and
                // a probe 30 s ago give age 30, which is healthy.
                boolean healthy = ageSec >= 0 && ageSec < 180;
                long rx = stats.totalRx(), tx = stats.totalTx();
                // Without fresh evidence, a live probe is tried only once traffic has flowed both
                // ways; if it succeeds, the reported age is 0.
                if (!healthy && rx > 0 && tx > 0 && isTunnelHealthy()) { healthy = true; ageSec = 0; }
                /* cache last DNS probe round-trip time */
                if (lastVerifiedRttMs > 0) context.getApplicationContext().getSharedPreferences("vpn_ui", Context.MODE_PRIVATE)
                        .edit().putLong("last_dns_rtt_ms", lastVerifiedRttMs).apply();
                String tput = "";
                // A rate is shown only when there is a previous sample and neither counter went
                // down. Example: rx up 2048000 bytes over 2 s shows ↓1000.0 KB/s.
                if (prevAt > 0 && now > prevAt && rx >= prevRx && tx >= prevTx) {
                    double sec = (now - prevAt) / 1000.0;
                    tput = String.format(Locale.ROOT, " · ↓%.1f ↑%.1f KB/s", (rx - prevRx) / 1024.0 / sec, (tx - prevTx) / 1024.0 / sec);
                }
                // The sample is saved on every call, even when no rate was printed, so the next
                // call measures from here.
                prevRx = rx; prevTx = tx; prevAt = now;
                // The result is ok only when healthy, so the caller can tell verified from
                // waiting.
                String state = healthy ? ("Connected · handshake verified" + (ageSec >= 0 ? (" (" + ageSec + "s ago)") : "")) : "Tunnel started · waiting for server handshake";
                result.done(state + "\n↓ " + fmtBytes(rx) + " · ↑ " + fmtBytes(tx) + tput, healthy);
            } catch (Exception e) { result.done("Tunnel status unavailable.", false); }
        });
    }
}
