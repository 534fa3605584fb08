package home.netsentry.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.PowerManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

public class BackgroundJobsTest extends PhoneTestBase {
    private void installApp(String name, String... permissions) {
        var info = new PackageInfo(); info.packageName = name; info.requestedPermissions = permissions;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Hands the service's network callback a default network of the given transport. */
    private void joinNetwork(int transport) throws InterruptedException {
        var cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        Thread.sleep(1600); // the service evaluates one network change per 1.2 s, and reconnects 1.5 s apart at most
        for (var callback : shadowOf(cm).getNetworkCallbacks()) callback.onAvailable(cm.getActiveNetwork());
    }

    @Test public void roamingArmsPublicWifiAutoConnectsReconnectsAndPausesAtHome() throws Exception {
        VpnStorage.save(app, VpnEngine.PROFILE, profile("127.0.0.1"));
        var service = Robolectric.buildService(VpnKeepAliveService.class).create();
        joinNetwork(NetworkCapabilities.TRANSPORT_WIFI);
        await("auto-armor on away Wi-Fi", () -> prefs.getBoolean("auto_armor_full_tunnel", false) && posted(9307));
        await("auto-connect", () -> prefs.getString("event_log", "").contains("5G/Away Auto-Connect engaged (away_wifi)") && prefs.getLong("connected_since", 0) > 0);

        joinNetwork(NetworkCapabilities.TRANSPORT_CELLULAR);
        await("roaming reconnect", () -> prefs.getString("event_log", "").contains("Smart Roaming: switched to 5G/LTE Mobile"));
        assertFalse(prefs.getBoolean("auto_armor_full_tunnel", true));

        try (var lanGateway = new ServerSocket(3443, 5, InetAddress.getByName("127.0.0.1"))) {
            prefs.edit().putString("lan_server_host", "127.0.0.1").putBoolean("pause_on_wifi", true).commit();
            joinNetwork(NetworkCapabilities.TRANSPORT_WIFI);
            await("paused on home Wi-Fi", () -> prefs.getString("event_log", "").contains("Paused automatically on Trusted Home Wi-Fi") && !VpnEngine.active());
            joinNetwork(NetworkCapabilities.TRANSPORT_WIFI); // another callback while still at home
            Thread.sleep(1500);
            assertFalse("auto-connect undid the pause", VpnEngine.active() || prefs.getString("event_log", "").contains("(home_wifi)"));
        }
        service.destroy();
    }

    @Test public void publicWifiAlertOnlyWhenNothingWillConnect() throws Exception {
        prefs.edit().putBoolean("auto_connect", false).putBoolean("smart_cellular_auto", false).commit();
        var service = Robolectric.buildService(VpnKeepAliveService.class).create();
        joinNetwork(NetworkCapabilities.TRANSPORT_WIFI);
        await("public Wi-Fi alert", () -> posted(9304));
        assertFalse(VpnEngine.active());
        service.destroy();
    }

    @Test public void scheduledWorkScansRotatesSummarisesAndChecksForUpdates() throws Exception {
        installApp("org.sms.reader", "android.permission.READ_SMS");
        collector.watch("me@127.0.0.1.test"); collector.addBreach("ShopLeak", "me@127.0.0.1.test");
        collector.publishVersion(2, "2.0");
        try {
            VpnStorage.save(app, VpnEngine.PROFILE, profile("127.0.0.1"));
            prefs.edit().putBoolean("rotating_ip_enabled", true).commit();
            var service = Robolectric.buildService(VpnKeepAliveService.class, new Intent(app, VpnKeepAliveService.class)).create().startCommand(0, 1);
            awaitConnected();
            assertTrue(VpnEngine.isTunnelHealthy()); // a resolver query, counted for the CleanWeb summary
            ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
            await("update notification", () -> posted(9310));
            await("antivirus report and alert", () -> prefs.getString("last_av_report", "").contains("org.sms.reader: READ_SMS") && posted(9311));
            await("weekly summary and breach alert", () -> posted(9305) && posted(9306) && prefs.getString("last_weekly_breach_digest", "").contains("EXPOSED"));
            await("rotated", () -> prefs.getString("event_log", "").contains("Rotating IP"));
            service.destroy();
        } finally { collector.publishVersion(1, "1.0"); }
    }

    @Test public void guardsScanNewAppsAndAlertOnCameraAndMicrophoneWhileScreenIsOff() throws Exception {
        var service = Robolectric.buildService(VpnKeepAliveService.class).create();
        installApp("org.overlay", "android.permission.SYSTEM_ALERT_WINDOW");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.overlay")));
        await("install scan", () -> prefs.getString("event_log", "").contains("Real-Time Antivirus scanned new app: org.overlay") && posted(9311));

        var cameras = app.getSystemService(CameraManager.class);
        for (boolean screenOn : new boolean[]{true, false}) {
            shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(screenOn);
            shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
            shadowOf(cameras).removeCamera("0"); // Robolectric reports the camera unavailable, as when another app opens it
            ShadowLooper.idleMainLooper();
            assertEquals(!screenOn, posted(9308));
        }

        var audio = app.getSystemService(AudioManager.class);
        var recording = shadowOf(audio).createActiveRecordingConfiguration(0, MediaRecorder.AudioSource.MIC, "org.overlay");
        service.destroy(); // a fresh service: one sensor's alert silences the other's for 15 s
        service = Robolectric.buildService(VpnKeepAliveService.class).create();
        shadowOf(audio).setActiveRecordingConfigurations(List.of(recording), true);
        await("microphone alert", () -> posted(9309));
        service.destroy();
    }
}
