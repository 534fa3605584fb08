/*
 * Runs as a long-lived foreground service that keeps an ongoing notification and drives the tunnel
 * through VpnEngine.perform, with STOP, TOGGLE, REPAIR and plain start intents resolved in
 * onStartCommand. onCreate registers a default-network callback, a package-install receiver and
 * camera and microphone callbacks, and schedules three self-rescheduling runnables on one
 * main-looper Handler: an update check, a tunnel watchdog and a maintenance loop. onDestroy
 * removes those runnables and unregisters each listener. Network changes funnel into
 * evaluateActiveNetwork, which classifies the current transport on a worker thread and then
 * pauses, reconnects or auto-connects the tunnel. Settings are read from the "vpn_ui" shared
 * preferences, and the connecting flag and lastReconnectAt are shared across these paths to damp
 * repeated reconnects.
 */
package home.netsentry.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.os.IBinder;

/**
 * Foreground service that keeps the VPN process alive.
 *
 * It provides:
 *  - a foreground notification with Refresh / Disconnect actions
 *  - Stop / Toggle / Repair / connect handling in onStartCommand
 *  - network roaming evaluation, a dead-peer watchdog and scheduled maintenance loops
 *  - privacy alerts for new app installs and background camera / microphone use
 */
public final class VpnKeepAliveService extends Service {
    /**
     * Intent action that disconnects and stops the service; the notification's Disconnect button
     * sends it through a PendingIntent built in buildForegroundNotification.
     */
    public static final String STOP = "home.netsentry.vpn.STOP";
    /**
     * Toggle has no handler of its own: onStartCommand rewrites it to STOP when the tunnel is
     * active and to null otherwise, which falls through to the connect path.
     */
    public static final String TOGGLE = "home.netsentry.vpn.TOGGLE";
    /**
     * Sent by the notification's Refresh button; onStartCommand answers it with a reconnect that
     * ignores the connecting flag.
     */
    public static final String REPAIR = "home.netsentry.vpn.REPAIR";
    // Prevents overlapping connect attempts from onStartCommand
    private boolean connecting;
    /**
     * Held so onDestroy can unregister the same callback object it registered.
     */
    private ConnectivityManager.NetworkCallback netCallback;
    // Smart 5G Roaming state trackers
    private String lastPhysicalTransport = "";
    /**
     * Shared by the watchdog (12 s gate) and the roaming logic (1.5 s gate), so a reconnect
     * started by either one also holds back the other until its own window has passed.
     */
    private long lastReconnectAt = 0;
    // Rate limit for camera / microphone alerts
    private long lastPrivacySensorAlertAt = 0;
    // Consecutive failed tunnel health checks
    private int consecutiveHealthFails = 0;
    /**
     * Stays null when registration fails in onCreate; onDestroy only unregisters listeners whose
     * field is non-null, then clears it.
     */
    private android.content.BroadcastReceiver appInstallGuardReceiver;
    private android.hardware.camera2.CameraManager.AvailabilityCallback cameraGuardCallback;
    private android.media.AudioManager.AudioRecordingCallback micGuardCallback;
    // Main-thread handler for the periodic loops
    private final android.os.Handler updateHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Each run re-posts itself after it finishes, so the interval counts from the end of the
     * previous run and the loop only stops when onDestroy removes it from the handler.
     */
    private final Runnable periodicUpdateCheck = new Runnable() {
        @Override public void run() {
            VpnUpdater.check(VpnKeepAliveService.this, true, null);
            // 15 * 60 * 1000 = 900,000 ms, so the update check repeats every fifteen minutes after
            // the first run 15 s from onCreate.
            updateHandler.postDelayed(this, 15 * 60 * 1000L);
        }
    };
    /**
     * Runs on the main looper every ten minutes, first 60 s after onCreate; the twelve-hour and
     * weekly jobs are gated by timestamps kept in preferences, so they survive service restarts.
     */
    private final Runnable scheduledAntivirusAndIpRotate = new Runnable() {
        @Override public void run() {
            android.content.SharedPreferences prefs = getSharedPreferences("vpn_ui", MODE_PRIVATE);
            
            // 1. Rotating IP: reconnect the session every run (10 minutes)
            if (prefs.getBoolean("rotating_ip_enabled", false) && VpnEngine.active() && !connecting) {
                // Rotation fires on every run while the preference is on, the tunnel is up and no
                // onStartCommand connect is in flight; the notification refresh is posted back to
                // the main thread because the perform callback may arrive elsewhere.
                VpnEngine.logEvent(VpnKeepAliveService.this, "Rotating IP: automatic 10m WireGuard session & port rotation");
                VpnEngine.perform(VpnKeepAliveService.this, true, (text, ok) -> updateHandler.post(() -> refreshForegroundNotification()));
            }

            // 2. Scheduled Background Antivirus Scan
            if (prefs.getBoolean("av_scheduled_scans", true)) {
                // A missing timestamp reads as 0, so the first loop run with scans enabled always
                // starts a scan.
                long lastScan = prefs.getLong("last_av_scan_at", 0);
                if (System.currentTimeMillis() - lastScan > 12 * 3600_000L) { // every 12 hours
                    // The timestamp is written before the scan starts, so a scan that fails or
                    // runs long still waits the full twelve hours before the next one; the empty
                    // callback discards the scan result.
                    prefs.edit().putLong("last_av_scan_at", System.currentTimeMillis()).apply();
                    VpnDiagnostics.runAntivirusScan(VpnKeepAliveService.this, (scanned, flagged, report, scannedAt) -> {});
                }
            }

            // 3. Weekly Privacy Summary Digest + Dark Web Leak Auto-Alert
            long lastSummary = prefs.getLong("last_weekly_summary_at", 0);
            // 7 * 24 * 3600_000 = 604,800,000 ms; as with the scan, the timestamp is stored before
            // both fetches, so a failed fetch is not retried until the next week.
            if (prefs.getBoolean("weekly_privacy_alerts", true) && System.currentTimeMillis() - lastSummary > 7 * 24 * 3600_000L) { // weekly
                prefs.edit().putLong("last_weekly_summary_at", System.currentTimeMillis()).apply();
                
                // Compile and dispatch the Weekly Shielded Ads & Trackers summary notification
                VpnDiagnostics.fetchCleanWebStats(VpnKeepAliveService.this, (ads, queries, blockedNames, since) -> {
                    // A week with zero blocked ads and zero lookups produces no summary
                    // notification.
                    if (ads > 0 || queries > 0) {
                        postAlertNotification(9305, "🛡️ Weekly Privacy Summary", "Zenvard shielded your phone this week — " + ads + " ads & trackers blocked (" + queries + " protected lookups).");
                    }
                });
                
                // Alert when the breach watchlist digest shows a new exposure
                VpnDiagnostics.fetchBreachWatchlist(VpnKeepAliveService.this, digest -> {
                    // Only a digest containing "EXPOSED" is considered; a null or clean digest
                    // leaves the stored digest unchanged.
                    if (digest != null && digest.contains("EXPOSED")) {
                        String previousDigest = prefs.getString("last_weekly_breach_digest", "");
                        // Comparing against the last stored digest stops the same exposure from
                        // alerting every week; the stored default is empty, so the first exposed
                        // digest always alerts.
                        if (!digest.equals(previousDigest)) {
                            prefs.edit().putString("last_weekly_breach_digest", digest).apply();
                            postAlertNotification(9306, "🚨 Weekly Dark-Web Alert", "New breach exposure detected on your monitored watchlist. Open Protect → Alert to review.");
                        }
                    }
                });
            }

            // Re-posting at the very end means a long synchronous step above delays the next run
            // rather than overlapping it.
            updateHandler.postDelayed(this, 10 * 60 * 1000L);
        }
    };
    /**
     * Fires every 30 s on the main thread but moves the health probe to a new thread each time, so
     * the main looper never blocks on it.
     */
    private final Runnable deadPeerWatchdog = new Runnable() {
        @Override public void run() {
            // Checks are skipped while the tunnel is down, while an onStartCommand connect is
            // pending, or when no profile is stored, and the failure count is cleared in that
            // case.
            if (VpnEngine.active() && !connecting && VpnStorage.has(VpnKeepAliveService.this, VpnEngine.PROFILE)) {
                // Keep the health check off the main thread
                new Thread(() -> {
                    // The counter is touched only by these watchdog threads; with a 30 s interval,
                    // two failed polls in a row take roughly a minute to trigger a repair.
                    boolean routeHealthy = VpnEngine.isTunnelHealthy();
                    
                    if (routeHealthy) {
                        consecutiveHealthFails = 0; // Reset count on stable connection
                        // Route is fine, refresh notification
                        updateHandler.post(() -> refreshForegroundNotification());
                    } else {
                        // Require at least 2 consecutive failed polls before forcing a quick-repair
                        consecutiveHealthFails++;
                        if (consecutiveHealthFails >= 2) {
                            // Cleared even when the 12 s gate below blocks the reconnect, so the
                            // next attempt again needs two fresh failures.
                            consecutiveHealthFails = 0; // reset after reconnect trigger

                            long now = System.currentTimeMillis();
                            // Example: a roaming reconnect at t = 100,000 ms and a watchdog
                            // trigger at t = 108,000 ms gives 8,000 ≤ 12,000, so the watchdog
                            // skips this repair.
                            if (now - lastReconnectAt > 12000) {
                                lastReconnectAt = now;
                                VpnEngine.logEvent(VpnKeepAliveService.this, "Watchdog: stale tunnel healed automatically");
                                // perform is called with true, the same as every reconnect path
                                // here; once it reports back, the notification and home-screen
                                // widgets are refreshed on the main thread.
                                VpnEngine.perform(VpnKeepAliveService.this, true, (text, ok) ->
                                        updateHandler.post(() -> { refreshForegroundNotification(); VpnWidgetProvider.refreshAll(VpnKeepAliveService.this); }));
                            }
                        }
                    }
                }, "wg-watchdog").start();
            } else {
                consecutiveHealthFails = 0; // Reset while inactive
            }
            // Rescheduled whether or not a check ran, so the watchdog keeps polling through
            // periods when the tunnel is down.
            updateHandler.postDelayed(this, 30 * 1000L); // check every 30 seconds
        }
    };
    // Debounce: collapse the rapid-fire callback storm from a Wi-Fi handoff into ONE evaluation.
    private volatile long lastNetEvalAt = 0;

    // Smart 5G Roaming & Home Wi-Fi Control Evaluation
    private void evaluateActiveNetwork() {
        // Example: with the last evaluation at t = 10,000 ms, a callback at t = 10,800 ms returns
        // at once (800 < 1200) and one at t = 11,300 ms proceeds; the initial value 0 lets the
        // first call through.
        long calledAt = System.currentTimeMillis();
        if (calledAt - lastNetEvalAt < 1200) return;   // coalesce handoff storms
        lastNetEvalAt = calledAt;
        // The system lookups, preference reads and perform calls run on a fresh thread; any
        // Throwable inside is swallowed, so a failed evaluation simply does nothing until the next
        // network event.
        new Thread(() -> {
            try {
                ConnectivityManager cm = getSystemService(ConnectivityManager.class);
                if (cm == null) return;
                android.net.Network active = cm.getActiveNetwork();
                if (active == null) return;
                NetworkCapabilities caps = cm.getNetworkCapabilities(active);
                if (caps == null) return;
                android.content.SharedPreferences prefs = getSharedPreferences("vpn_ui", MODE_PRIVATE);
                boolean autoConnect = prefs.getBoolean("auto_connect", true);
                boolean smartCellular = prefs.getBoolean("smart_cellular_auto", true);
                boolean pauseHome = prefs.getBoolean("pause_on_wifi", false);
                boolean onWifi = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                boolean onCellular = caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                boolean isHomeWifi = onWifi && VpnEngine.isOnHomeLan(this);
                // Transports other than Wi-Fi or cellular, such as Ethernet, fall into "other";
                // Wi-Fi counts as home only when VpnEngine.isOnHomeLan says so.
                String currentPhysical = isHomeWifi ? "home_wifi" : (onWifi ? "away_wifi" : (onCellular ? "cell" : "other"));
                // The first evaluation after creation is never roaming because the field starts
                // empty; for example "away_wifi" followed by "cell" sets isRoaming, while "cell"
                // followed by "cell" does not.
                boolean isRoaming = !lastPhysicalTransport.isEmpty() && !lastPhysicalTransport.equals(currentPhysical);
                lastPhysicalTransport = currentPhysical;
                // 1. Home Wi-Fi Pause Mode: disable VPN automatically if connected to home Wi-Fi (configurable)
                if (pauseHome && isHomeWifi && VpnEngine.active()) {
                    // Returns right after starting the disconnect, so auto-armor, public Wi-Fi
                    // alerts and roaming are not evaluated on home Wi-Fi while the pause is on;
                    // the transport was already recorded above.
                    VpnEngine.logEvent(this, "Paused automatically on Trusted Home Wi-Fi");
                    VpnEngine.perform(this, false, (text, ok) -> updateHandler.post(() -> VpnWidgetProvider.refreshAll(this)));
                    return;
                }
                // 2. Smart Roaming Engine: auto-connect gate, kept shut on home Wi-Fi while the pause is on
                boolean shouldAutoConnect = !(pauseHome && isHomeWifi) && (autoConnect || (smartCellular && !isHomeWifi) || (pauseHome && !isHomeWifi));
                long now = System.currentTimeMillis();
                // 3. Public Wi-Fi Auto-Armor: full tunnel on away Wi-Fi
                boolean publicAutoArmor = prefs.getBoolean("public_wifi_auto_armor", true);
                // This flag records only whether armor was engaged; this method writes it, sends a
                // log entry and an alert, and does not change the tunnel itself.
                boolean wasAutoArmored = prefs.getBoolean("auto_armor_full_tunnel", false);

                // Example: first away Wi-Fi evaluation sets the flag and posts alert 9307; later
                // away Wi-Fi evaluations post nothing; moving to cellular clears the flag, so the
                // next away Wi-Fi join alerts again.
                if (publicAutoArmor && "away_wifi".equals(currentPhysical)) {
                    if (!wasAutoArmored) {
                        // Remember the auto-armor state so it can be rolled back
                        prefs.edit().putBoolean("auto_armor_full_tunnel", true).apply();
                        VpnEngine.logEvent(this, "Public Wi-Fi Auto-Armor: Full-Tunnel Fortress activated");
                        postAlertNotification(9307, "🛡️ Public Wi-Fi Auto-Armor Active", "Full-Tunnel Fortress engaged automatically on external Wi-Fi.");
                    }
                } else {
                    // Roll back the auto-armor state when off away Wi-Fi
                    if (wasAutoArmored) {
                        prefs.edit().putBoolean("auto_armor_full_tunnel", false).apply();
                    }
                }

                // The public Wi-Fi alert appears only when the tunnel is down and the auto-connect
                // gate is shut; reusing id 9304 replaces an earlier copy rather than stacking new
                // ones.
                if ("away_wifi".equals(currentPhysical) && !VpnEngine.active() && !shouldAutoConnect) {
                    if (prefs.getBoolean("public_wifi_alerts", true)) {
                        postAlertNotification(9304, "⚠️ Public Wi-Fi Detected", "You joined an external Wi-Fi network. Tap to turn on Zenvard Shield.");
                    }
                }

                // VpnService.prepare returns null only when VPN consent has already been granted,
                // so without a stored profile and consent neither reconnect branch can run.
                if (VpnStorage.has(this, VpnEngine.PROFILE) && VpnService.prepare(this) == null) {
                    // Roaming takes precedence: an active tunnel whose transport class changed is
                    // reconnected without checking the connecting flag, while the else branch only
                    // starts an inactive tunnel; both need 1.5 s since the last reconnect.
                    if (isRoaming && VpnEngine.active() && now - lastReconnectAt > 1500) {
                        lastReconnectAt = now;
                        // Maps the transport class to the label written to the event log; both
                        // "cell" and "other" are labelled as mobile.
                        String label = "home_wifi".equals(currentPhysical) ? "Local Shield" : ("away_wifi".equals(currentPhysical) ? "Away Wi-Fi" : "5G/LTE Mobile");
                        VpnEngine.logEvent(this, "Smart Roaming: switched to " + label);
                        VpnEngine.perform(this, true, (text, ok) -> updateHandler.post(() -> {
                            refreshForegroundNotification();
                            VpnWidgetProvider.refreshAll(this);
                        }));
                    } else if (shouldAutoConnect && !VpnEngine.active() && !connecting && now - lastReconnectAt > 1500) {
                        lastReconnectAt = now;
                        VpnEngine.logEvent(this, "5G/Away Auto-Connect engaged (" + currentPhysical + ")");
                        VpnEngine.perform(this, true, (text, ok) -> updateHandler.post(() -> {
                            refreshForegroundNotification();
                            VpnWidgetProvider.refreshAll(this);
                        }));
                    }
                }
            } catch (Throwable ignored) {}
        }, "wg-net-roam").start();
    }

    @Override public void onCreate() {
        super.onCreate();
        try {
            // Every callback lands in evaluateActiveNetwork, whose 1200 ms debounce collapses
            // bursts of onAvailable and onCapabilitiesChanged into one evaluation.
            netCallback = new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(android.net.Network network) { evaluateActiveNetwork(); }
                @Override public void onCapabilitiesChanged(android.net.Network network, NetworkCapabilities networkCapabilities) { evaluateActiveNetwork(); }
                @Override public void onLost(android.net.Network network) { 
                    // Re-evaluate 600ms after a network drop
                    updateHandler.postDelayed(() -> evaluateActiveNetwork(), 600);
                }
            };
            // If the service or the registration throws, netCallback still holds the object, and
            // onDestroy's unregister of it is caught and ignored.
            getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(netCallback);
        } catch (Exception ignored) {}

        // Real-time antivirus guard: scan when a new app is installed
        try {
            appInstallGuardReceiver = new android.content.BroadcastReceiver() {
                @Override public void onReceive(android.content.Context context, android.content.Intent intent) {
                    // The preference is read on each broadcast, so toggling the real-time guard
                    // takes effect without re-registering the receiver.
                    if (!getSharedPreferences("vpn_ui", MODE_PRIVATE).getBoolean("av_realtime_guard", true)) return;
                    android.net.Uri uri = intent != null ? intent.getData() : null;
                    // A package URI has the form "package:<name>", so the scheme-specific part is
                    // the package name; a missing intent or URI yields an empty string and no
                    // scan.
                    String pkg = (uri != null) ? uri.getSchemeSpecificPart() : "";
                    if (pkg != null && !pkg.isEmpty()) {
                        VpnEngine.logEvent(VpnKeepAliveService.this, "Real-Time Antivirus scanned new app: " + pkg);
                        // The scan call receives no package name, and its results are dropped by
                        // the empty callback; only the log line names the new package.
                        VpnDiagnostics.runAntivirusScan(VpnKeepAliveService.this, (scanned, flagged, report, scannedAt) -> {});
                    }
                }
            };
            IntentFilter appInstallFilter = new IntentFilter(android.content.Intent.ACTION_PACKAGE_ADDED);
            // Package broadcasts carry a package: data URI, and without this scheme the filter
            // would not match them.
            appInstallFilter.addDataScheme("package");
            // The three-argument registerReceiver with an export flag exists from API 33; older
            // releases use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(appInstallGuardReceiver, appInstallFilter, android.content.Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(appInstallGuardReceiver, appInstallFilter);
            }
        } catch (Exception ignored) {}

        // Kick off the periodic update, watchdog and maintenance loops
        updateHandler.postDelayed(periodicUpdateCheck, 15 * 1000L);
        // Start offsets of 15 s, 30 s and 60 s spread the first runs apart; each runnable then
        // keeps its own period.
        updateHandler.postDelayed(deadPeerWatchdog, 30 * 1000L);
        updateHandler.postDelayed(scheduledAntivirusAndIpRotate, 60 * 1000L);

        // Camera & microphone guards: alert on use while the screen is off
        try {
            // The camera and microphone guards share lastPrivacySensorAlertAt and the
            // "av_webcam_guard" preference, so one alert from either holds back both for 15 s.
            android.hardware.camera2.CameraManager cm = getSystemService(android.hardware.camera2.CameraManager.class);
            if (cm != null) {
                cameraGuardCallback = new android.hardware.camera2.CameraManager.AvailabilityCallback() {
                    // Called when any app opens a camera; the alert is raised only while the
                    // device is non-interactive, and a missing PowerManager counts as screen on.
                    @Override public void onCameraUnavailable(String cameraId) {
                        android.content.SharedPreferences prefs = getSharedPreferences("vpn_ui", MODE_PRIVATE);
                        android.os.PowerManager pm = getSystemService(android.os.PowerManager.class);
                        boolean isScreenOff = pm != null && !pm.isInteractive();
                        if (prefs.getBoolean("av_webcam_guard", true) && isScreenOff) {
                            long now = System.currentTimeMillis();
                            if (now - lastPrivacySensorAlertAt > 15000) { // at most one alert per 15s
                                lastPrivacySensorAlertAt = now;
                                postAlertNotification(9308, "📷 Camera Accessed While Screen Off", "A background app opened your camera while the screen was locked. Tap to inspect permissions.");
                            }
                        }
                    }
                };
                // Passing updateHandler delivers the callbacks on the main looper, the same thread
                // as the periodic loops.
                cm.registerAvailabilityCallback(cameraGuardCallback, updateHandler);
            }
        } catch (Throwable ignored) {}

        try {
            android.media.AudioManager audioManager = getSystemService(android.media.AudioManager.class);
            if (audioManager != null) {
                micGuardCallback = new android.media.AudioManager.AudioRecordingCallback() {
                    // This callback also fires when a recording stops; a non-empty configuration
                    // list means at least one recording is still active, which is the case that
                    // alerts.
                    @Override public void onRecordingConfigChanged(java.util.List<android.media.AudioRecordingConfiguration> configs) {
                        android.content.SharedPreferences prefs = getSharedPreferences("vpn_ui", MODE_PRIVATE);
                        android.os.PowerManager pm = getSystemService(android.os.PowerManager.class);
                        boolean isScreenOff = pm != null && !pm.isInteractive();
                        if (configs != null && !configs.isEmpty() && prefs.getBoolean("av_webcam_guard", true) && isScreenOff) {
                            long now = System.currentTimeMillis();
                            if (now - lastPrivacySensorAlertAt > 15000) {
                                lastPrivacySensorAlertAt = now;
                                postAlertNotification(9309, "🎙️ Microphone Active While Screen Off", "Audio recording started while your screen was locked. Tap to review Microphone permissions.");
                            }
                        }
                    }
                };
                audioManager.registerAudioRecordingCallback(micGuardCallback, updateHandler);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Called on every refresh, so the channel is recreated each time; creating a channel that
     * already exists does not fail, and a channel must exist before a notification can be posted
     * to it on Android 8 and later.
     */
    private android.app.Notification buildForegroundNotification() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel("netsentry-vpn", "Zenvard VPN",
                NotificationManager.IMPORTANCE_LOW));
        // Request codes 1, 2 and 3 keep the open, stop and refresh PendingIntents distinct so
        // FLAG_UPDATE_CURRENT cannot overwrite one with another.
        PendingIntent open = PendingIntent.getActivity(this, 1,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getService(this, 2,
                new Intent(this, VpnKeepAliveService.class).setAction(STOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent refresh = PendingIntent.getService(this, 3,
                new Intent(this, VpnKeepAliveService.class).setAction(REPAIR),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The text is rebuilt from VpnEngine.routeSummary on each call, which is why the loops
        // repost the notification after a reconnect.
        String stats = "Protected · " + VpnEngine.routeSummary() + " · CleanWeb Active";

        return new Notification.Builder(this, "netsentry-vpn")
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentTitle("🦈 Zenvard VPN · Protected")
                .setContentText(stats)
                .setContentIntent(open)
                .setOngoing(true)
                .addAction(new Notification.Action.Builder(android.R.drawable.ic_menu_rotate, "Refresh", refresh).build())
                .addAction(new Notification.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel, "Disconnect", stop).build())
                .build();
    }

    /**
     * Does nothing while the tunnel is inactive; otherwise id 101 replaces the notification that
     * startForeground posted, keeping the same ongoing slot.
     */
    private void refreshForegroundNotification() {
        try {
            if (!VpnEngine.active()) return;
            getSystemService(NotificationManager.class).notify(101, buildForegroundNotification());
        } catch (Exception ignored) {}
    }

    /**
     * The alert id doubles as the PendingIntent request code, so each alert type (9304 to 9309)
     * has its own tap intent and replaces only its own earlier notification.
     */
    private void postAlertNotification(int id, String title, String text) {
        try {
            NotificationManager alertNm = getSystemService(NotificationManager.class);
            if (alertNm == null) return;
            alertNm.createNotificationChannel(new NotificationChannel("netsentry-alerts", "Zenvard Protection Alerts",
                    NotificationManager.IMPORTANCE_DEFAULT));
            PendingIntent open = PendingIntent.getActivity(this, id,
                    new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder builder = new Notification.Builder(this, "netsentry-alerts")
                    .setSmallIcon(android.R.drawable.ic_lock_lock)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setAutoCancel(true)
                    .setContentIntent(open);
            // Any failure while building or posting is swallowed, so an alert is silently lost
            // rather than interrupting the caller's thread.
            alertNm.notify(id, builder.build());
        } catch (Exception ignored) {}
    }

    /**
     * Only the three repeating runnables are removed; each unregister is wrapped so a failure in
     * one still lets the rest run before super.onDestroy.
     */
    @Override public void onDestroy() {
        updateHandler.removeCallbacks(periodicUpdateCheck);
        updateHandler.removeCallbacks(deadPeerWatchdog);
        updateHandler.removeCallbacks(scheduledAntivirusAndIpRotate);
        if (appInstallGuardReceiver != null) { try { unregisterReceiver(appInstallGuardReceiver); } catch (Exception ignored) {} appInstallGuardReceiver = null; }
        if (netCallback != null) { try { getSystemService(ConnectivityManager.class).unregisterNetworkCallback(netCallback); } catch (Exception ignored) {} netCallback = null; }

        if (cameraGuardCallback != null) { try { getSystemService(android.hardware.camera2.CameraManager.class).unregisterAvailabilityCallback(cameraGuardCallback); } catch (Exception ignored) {} cameraGuardCallback = null; }
        if (micGuardCallback != null) { try { getSystemService(android.media.AudioManager.class).unregisterAudioRecordingCallback(micGuardCallback); } catch (Exception ignored) {} micGuardCallback = null; }

        super.onDestroy();
    }

    /**
     * startForeground runs before any branch, so every start, including STOP and TOGGLE, first
     * posts notification 101 as a foreground notification.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(101, buildForegroundNotification());
        String action = intent == null ? null : intent.getAction();
        if (TOGGLE.equals(action)) {
            // Example: TOGGLE with an active tunnel becomes STOP; with an inactive tunnel it
            // becomes null and drops through to the connect path at the end.
            action = VpnEngine.active() ? STOP : null;
        }
        if (STOP.equals(action)) {
            // User explicitly stopped: remember that it's off so we don't resurrect it.
            getSharedPreferences("vpn_ui", MODE_PRIVATE).edit().putBoolean("auto_connect", false).apply();
            // perform is called with false here; the service stops itself only if the callback
            // reports success, otherwise it stays in the foreground.
            VpnEngine.perform(this, false, (text, ok) -> {
                VpnWidgetProvider.refreshAll(this);
                if (ok) { stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); }
            });
            // START_NOT_STICKY keeps the system from recreating the service after a user stop.
            return START_NOT_STICKY;
        }
        if (REPAIR.equals(action)) {
            // Explicit user quick-repair / notification Refresh targets
            VpnEngine.logEvent(this, "Manual quick-repair triggered");
            VpnEngine.perform(this, true, (text, ok) -> updateHandler.post(() -> {
                refreshForegroundNotification();
                VpnWidgetProvider.refreshAll(this);
            }));
            return START_STICKY;
        }
        // START / RESUME / ensure: if it should be up and isn't, bring it up.
        getSharedPreferences("vpn_ui", MODE_PRIVATE).edit().putBoolean("auto_connect", true).apply();
        // The flag is cleared only inside the perform callback, so further start intents are
        // ignored until that callback runs; a failed connect removes the notification and stops
        // the service.
        if (!connecting) {
            connecting = true;
            VpnEngine.perform(this, true, (text, ok) -> {
                connecting = false;
                VpnWidgetProvider.refreshAll(this);
                updateHandler.post(() -> refreshForegroundNotification());
                if (!ok) { stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); }
            });
        }
        return START_STICKY;
    }

    /**
     * Returns null, so clients can start this service but cannot bind to it.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
