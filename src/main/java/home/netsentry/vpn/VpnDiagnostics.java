package home.netsentry.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** Exit nodes, scam check, antivirus scan, CleanWeb stats and breach watchlist; each callback runs once, off the main thread. */
final class VpnDiagnostics {
    private VpnDiagnostics() {}

    /** One exit node as the collector's /collector/vpn-nodes lists it. */
    static final class ExitNode {
        final String code, label, endpoint, publicKey;
        ExitNode(String code, String label, String endpoint, String publicKey) { this.code = code; this.label = label; this.endpoint = endpoint; this.publicKey = publicKey; }
    }

    interface ExitNodesResult { void done(List<ExitNode> nodes, String error); }
    interface ScamResult { void done(String message, boolean isScam); }
    interface ScanResult { void done(int scanned, int flagged, String report, long scannedAt); }
    interface StatsResult { void done(long blocked, long queries, long blockedNames, long since); }
    interface DigestResult { void done(String digest); }

    /** Permissions that let an app read messages, watch the screen, take over the device or install others. */
    private static final Set<String> HIGH_RISK = Set.of("android.permission.READ_SMS", "android.permission.RECEIVE_SMS",
            "android.permission.BIND_ACCESSIBILITY_SERVICE", "android.permission.BIND_DEVICE_ADMIN",
            "android.permission.SYSTEM_ALERT_WINDOW", "android.permission.REQUEST_INSTALL_PACKAGES");

    /** The failure's message, or its type when it has none. */
    static String reason(Exception e) { return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName(); }

    static void fetchExitNodes(Context context, ExitNodesResult result) {
        var app = context.getApplicationContext();
        new Thread(() -> {
            var nodes = new ArrayList<ExitNode>();
            String error = null;
            try {
                var list = VpnUpdater.readJson(VpnUpdater.openWithFallback(app, "/collector/vpn-nodes", 4000, 8000)).getJSONArray("nodes");
                for (int i = 0; i < list.length(); i++) { var node = list.getJSONObject(i); nodes.add(new ExitNode(node.getString("code"), node.optString("label", node.getString("code")), node.optString("endpoint", ""), node.optString("public_key", ""))); }
            } catch (Exception e) { nodes.clear(); error = "Exit nodes unavailable (" + reason(e) + ")"; }
            result.done(nodes, error);
        }, "vpn-nodes").start();
    }

    /** An unreachable collector counts as not flagged, so a call is never held up by it. */
    static void runScamProtectionCheck(Context context, String url, String phone, ScamResult result) {
        var app = context.getApplicationContext();
        new Thread(() -> {
            String message; boolean scam = false;
            try {
                var query = "?phone=" + Uri.encode(phone == null ? "" : phone) + "&url=" + Uri.encode(url == null ? "" : url);
                var answer = VpnUpdater.readJson(VpnUpdater.openWithFallback(app, "/collector/scam-check" + query, 3000, 5000));
                scam = answer.optBoolean("scam", false);
                message = answer.optString("message", scam ? "Reported as a scam" : "No scam reports");
            } catch (Exception e) { message = "Scam check unavailable (" + reason(e) + ")"; }
            result.done(message, scam);
        }, "vpn-scam-check").start();
    }

    /** Scans the user-installed apps' requested permissions and services; the report stays in vpn_ui for the main screen. */
    static void runAntivirusScan(Context context, ScanResult result) {
        var app = context.getApplicationContext();
        new Thread(() -> {
            int scanned = 0;
            var findings = new ArrayList<String>();
            for (var info : app.getPackageManager().getInstalledPackages(PackageManager.GET_PERMISSIONS | PackageManager.GET_SERVICES)) {
                if (info.applicationInfo != null && (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) continue;
                if (app.getPackageName().equals(info.packageName)) continue;
                scanned++;
                var risky = new TreeSet<String>();
                if (info.requestedPermissions != null) for (var permission : info.requestedPermissions) if (HIGH_RISK.contains(permission)) risky.add(permission);
                if (info.services != null) for (var service : info.services) if (service.permission != null && HIGH_RISK.contains(service.permission)) risky.add(service.permission);
                if (!risky.isEmpty()) findings.add(info.packageName + ": " + String.join(", ", risky).replace("android.permission.", ""));
            }
            long at = System.currentTimeMillis();
            var report = "Scanned " + scanned + " apps · " + findings.size() + " flagged" + (findings.isEmpty() ? "" : "\n" + String.join("\n", findings));
            app.getSharedPreferences("vpn_ui", Context.MODE_PRIVATE).edit().putString("last_av_report", report).putLong("last_av_report_at", at).apply();
            if (!findings.isEmpty()) postAlert(app, 9311, "🦠 Risky apps found", findings.size() + " app(s) hold high-risk permissions: " + String.join("; ", findings), new Intent(app, MainActivity.class));
            result.done(scanned, findings.size(), report, at);
        }, "vpn-antivirus").start();
    }

    /** Zeros when the collector is unreachable. */
    static void fetchCleanWebStats(Context context, StatsResult result) {
        var app = context.getApplicationContext();
        new Thread(() -> {
            long blocked = 0, queries = 0, names = 0, since = 0;
            try {
                var stats = VpnUpdater.readJson(VpnUpdater.openWithFallback(app, "/collector/cleanweb-stats", 4000, 8000));
                blocked = stats.optLong("blocked"); queries = stats.optLong("queries"); names = stats.optLong("blocked_names"); since = stats.optLong("since");
            } catch (Exception ignored) {}
            result.done(blocked, queries, names, since);
        }, "vpn-cleanweb").start();
    }

    /** One line per monitored entry, an exposed one marked EXPOSED; null when the collector is unreachable. */
    static void fetchBreachWatchlist(Context context, DigestResult result) {
        var app = context.getApplicationContext();
        new Thread(() -> {
            String digest = null;
            try {
                var entries = VpnUpdater.readJson(VpnUpdater.openWithFallback(app, "/collector/breach-watchlist", 4000, 8000)).getJSONArray("entries");
                var lines = new ArrayList<String>();
                for (int i = 0; i < entries.length(); i++) {
                    var entry = entries.getJSONObject(i);
                    var breaches = entry.optJSONArray("breaches");
                    lines.add(entry.getString("entry") + " · " + (entry.optBoolean("exposed") ? "EXPOSED" + (breaches != null ? " in " + breaches.join(", ").replace("\"", "") : "") : "not found in known breaches"));
                }
                digest = String.join("\n", lines);
            } catch (Exception ignored) {}
            result.done(digest);
        }, "vpn-breach").start();
    }

    /** Alerts share the keep-alive service's channel; the id doubles as request code so alerts keep their own intents. */
    static void postAlert(Context context, int id, String title, String text, Intent target) {
        var nm = context.getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel("netsentry-alerts", "Zenvard Protection Alerts", NotificationManager.IMPORTANCE_DEFAULT));
        var open = PendingIntent.getActivity(context, id, target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        nm.notify(id, new Notification.Builder(context, "netsentry-alerts").setSmallIcon(android.R.drawable.stat_sys_warning).setContentTitle(title).setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text)).setContentIntent(open).setAutoCancel(true).build());
    }
}
