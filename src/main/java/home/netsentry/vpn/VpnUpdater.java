package home.netsentry.vpn;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Reaches the collector by LAN host, then server URL, then WAN URL; checks it for a newer app version. */
final class VpnUpdater {
    private VpnUpdater() {}

    /** Returns a connection to the first collector that accepts it; throws the last failure when none does. */
    static HttpsURLConnection openWithFallback(Context context, String path, int connectTimeoutMs, int readTimeoutMs) throws Exception {
        var prefs = context.getSharedPreferences("vpn_ui", Context.MODE_PRIVATE);
        var lanHost = prefs.getString("lan_server_host", "").trim();
        var pin = prefs.getString("cert_pin", "");
        // Insertion order is the fallback order; a URL saved twice is tried once.
        var bases = new java.util.LinkedHashSet<String>();
        if (!lanHost.isEmpty()) bases.add("https://" + lanHost + ":3443");
        for (var key : new String[]{"server_url", "wan_server_url"}) { var url = prefs.getString(key, "").trim().replaceAll("/+$", ""); if (!url.isEmpty()) bases.add(url); }
        Exception last = new IOException("No collector URL configured");
        for (var base : bases) {
            try {
                var connection = VpnEngine.openPinned(new URL(base + path), pin);
                connection.setConnectTimeout(connectTimeoutMs); connection.setReadTimeout(readTimeoutMs);
                connection.connect();
                return connection;
            } catch (Exception e) { last = e; }
        }
        throw last;
    }

    /** Reads a JSON answer of at most 64 KiB; an HTTP error status throws with the collector's error text. */
    static JSONObject readJson(HttpsURLConnection connection) throws Exception {
        int status = connection.getResponseCode();
        var stream = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
        var text = new String(VpnEngine.readLimited(stream, 65536), StandardCharsets.UTF_8);
        if (status < 200 || status >= 300) throw new IOException(text.startsWith("{") ? new JSONObject(text).optString("error", "HTTP " + status) : "HTTP " + status);
        return new JSONObject(text);
    }

    /** Runs off the main thread. A newer version always posts its notification; silent keeps the answer out of the event log. */
    static void check(Context context, boolean silent, VpnEngine.Result result) {
        var app = context.getApplicationContext();
        new Thread(() -> {
            String text; boolean reached = false;
            try {
                var latest = readJson(openWithFallback(app, "/collector/app-version", 4000, 8000));
                reached = true;
                long installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).getLongVersionCode();
                if (latest.getLong("version_code") > installed) {
                    text = "Update available: version " + latest.optString("version_name", String.valueOf(latest.getLong("version_code")));
                    VpnDiagnostics.postAlert(app, 9310, "NetSentry VPN update", text, new Intent(Intent.ACTION_VIEW, Uri.parse(latest.getString("url"))));
                } else text = "NetSentry VPN is up to date";
            } catch (Exception e) { text = "Update check failed (" + VpnDiagnostics.reason(e) + ")"; }
            if (!silent) VpnEngine.logEvent(app, text);
            if (result != null) result.done(text, reached);
        }, "vpn-update").start();
    }
}
