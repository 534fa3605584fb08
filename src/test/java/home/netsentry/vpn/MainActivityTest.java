/*
 * Robolectric tests that drive MainActivity through its views as a user would. find() walks the
 * view tree depth-first and returns the first match. view() matches a TextView by the start of its
 * text, tap() matches a Button by its exact label, and type() matches an EditText by the start of
 * its hint, so any change to those texts in the layout breaks these tests. Work posted to the main
 * looper only runs while await() idles it, which is why on-screen results are polled for with
 * awaitText().
 */
package home.netsentry.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.wireguard.crypto.KeyPair;

import java.util.Set;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVpnService;

public class MainActivityTest extends PhoneTestBase {
    private MainActivity screen;

    /**
     * Each test gets a fresh activity, created, started and resumed by setup().
     */
    @Before public void launch() { screen = Robolectric.buildActivity(MainActivity.class).setup().get(); }

    private View find(View view, Predicate<View> match) {
        if (match.test(view)) return view;
        // Children are searched in order and the search returns at the first hit, so when several
        // views match, the earliest one in the tree wins.
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { var found = find(((ViewGroup) view).getChildAt(i), match); if (found != null) return found; }
        return null;
    }

    private TextView view(String text) { return (TextView) find(screen.getWindow().getDecorView(), v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith(text)); }

    private void tap(String label) { find(screen.getWindow().getDecorView(), v -> v instanceof Button && ((Button) v).getText().toString().equals(label)).performClick(); }

    private void type(String hint, String text) { ((EditText) find(screen.getWindow().getDecorView(), v -> v instanceof EditText && ((EditText) v).getHint().toString().startsWith(hint))).setText(text); }

    private void awaitText(String text) throws InterruptedException { await("\"" + text + "\" on screen", () -> view(text) != null); }

    @Test public void enrolsByCodeTokenAndCloudBetaAndRefusesAWrongCode() throws Exception {
        // The setup code is typed into the field whose hint starts with "8-digit". "1234-5678" was
        // never issued by the collector, which refuses it with the message awaited below.
        type("Collector URL", collector.url()); type("Certificate pin", collector.pin()); type("8-digit", "1234-5678");
        tap("Enrol");
        awaitText("Enrollment rejected: Invalid or expired setup code");
        assertFalse(VpnStorage.has(app, VpnEngine.PROFILE));
        type("8-digit", collector.newSetupCode());
        tap("Enrol");
        awaitText("Enrolled (10.83.71.");
        assertTrue(VpnStorage.has(app, VpnEngine.PROFILE));
        awaitText("Disconnected · saved profile is not a connection");
        assertTrue(view("Disconnected").getText().toString().contains("Address: 10.83.71."));
        var token = collector.newDeviceToken();
        // The device token goes into the same field as the setup code, and the app must enrol with
        // it and store it under TOKEN.
        type("8-digit", token);
        tap("Enrol");
        await("token enrolment", () -> VpnStorage.has(app, VpnEngine.TOKEN));
        // After token enrolment, cert_pin must still hold the pin typed at the start.
        assertEquals(collector.pin(), prefs.getString("cert_pin", ""));
        tap("1-Tap Cloud Beta");
        awaitText("Cloud Shield ready!");
        // The beta enrolment returns traffic mode full_tunnel, which must be saved in
        // traffic_mode.
        assertEquals("full_tunnel", prefs.getString("traffic_mode", ""));
    }

    @Test public void importsAParsableProfileOnly() throws Exception {
        // A profile with only an Address line must be refused, leaving nothing saved under
        // PROFILE.
        type("Paste a WireGuard", "[Interface]\nAddress = 10.83.71.9/32\n");
        tap("Import profile");
        assertTrue(view("Profile not imported").isShown());
        assertFalse(VpnStorage.has(app, VpnEngine.PROFILE));
        var profile = profile("127.0.0.1");
        type("Paste a WireGuard", profile);
        tap("Import profile");
        // A valid profile is stored exactly as pasted and marked with imported_custom_conf.
        assertEquals(profile, VpnStorage.read(app, VpnEngine.PROFILE));
        assertTrue(prefs.getBoolean("imported_custom_conf", false));
        assertTrue(view("Events:").getText().toString().contains("Imported custom WireGuard profile"));
    }

    @Test public void connectAsksForVpnConsentThenStartsTheServiceAndDisconnectStopsIt() throws Exception {
        VpnStorage.save(app, VpnEngine.PROFILE, profile("127.0.0.1"));
        var consent = new Intent("android.net.vpn.PREPARE");
        // With this set, VpnService.prepare returns the intent, which means consent is still
        // needed, so Connect must start that intent for a result.
        ShadowVpnService.setPrepareResult(consent);
        tap("Connect");
        var asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(consent, asked.intent);
        // Consent now counts as granted, and RESULT_OK is delivered to the activity, which must
        // then start the keep-alive service.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, null);
        var start = shadowOf(app).getNextStartedService();
        // Robolectric only records the start, so the test creates the service and sends it that
        // intent itself.
        Robolectric.buildService(VpnKeepAliveService.class, start).create().startCommand(0, 1);
        // onResume is called on each poll so the activity re-reads the tunnel status.
        await("status shows the tunnel", () -> { screen.onResume(); return view("Connected · handshake verified") != null; });
        assertTrue(view("Connected").getText().toString().contains("Route: 📶 Mobile & Away Shield"));
        tap("Disconnect");
        // Disconnect is expected to send a STOP intent to the service.
        assertEquals(VpnKeepAliveService.STOP, shadowOf(app).getNextStartedService().getAction());
    }

    @Test public void exitNodeChoiceIsStoredAndReconnectsARunningTunnel() throws Exception {
        var key = new KeyPair().getPublicKey().toBase64();
        collector.addExitNode("lab", "Lab exit", "127.0.0.1:51821", key);
        VpnStorage.save(app, VpnEngine.PROFILE, profile("127.0.0.1"));
        // The tunnel is brought up first, so choosing a node has a running tunnel to reconnect.
        engine(result -> VpnEngine.perform(app, true, result));
        tap("Load exit nodes");
        awaitText("Lab exit · 127.0.0.1:51821");
        // The collector's default Home Gateway must be listed alongside the added node.
        assertTrue(view("Home Gateway · 127.0.0.1:51820") != null);
        view("Lab exit").performClick();
        assertEquals("Exit node: Lab exit", view("Exit node:").getText().toString());
        assertEquals("lab", prefs.getString("selected_exit_code", ""));
        assertEquals("127.0.0.1:51821", prefs.getString("selected_exit_endpoint", ""));
        assertEquals(key, prefs.getString("selected_exit_pubkey", ""));
        // Picking a node while connected must send REPAIR to the keep-alive service.
        assertEquals(VpnKeepAliveService.REPAIR, shadowOf(app).getNextStartedService().getAction());
    }

    @Test public void settingsSaveSwitchesFieldsAndRefuseNonNumbers() throws Exception {
        var rotating = (Switch) view("Rotating IP");
        assertFalse(rotating.isChecked());
        // The switch is saved as soon as it is clicked, before Save settings is pressed.
        rotating.performClick();
        assertTrue(prefs.getBoolean("rotating_ip_enabled", false));
        // Block spam calls starts checked even though nothing was stored for it.
        assertTrue(((Switch) view("Block spam calls")).isChecked());
        // The number lines are trimmed and blank ones dropped, so "+1555\n\n 0042 " becomes
        // {"+1555", "0042"}.
        type("Custom MTU", "1300"); type("Blocked spam numbers", "+1555\n\n 0042 "); type("LAN server host", "127.0.0.1");
        tap("Save settings");
        assertEquals(1300, prefs.getInt("custom_mtu", 0));
        assertEquals(Set.of("+1555", "0042"), prefs.getStringSet("blocked_spam_numbers", Set.of()));
        assertEquals("127.0.0.1", prefs.getString("lan_server_host", ""));
        // The first save went through with the keepalive field empty. Text is refused with a
        // message, and custom_keepalive stays at 0.
        type("Custom keepalive", "soon");
        tap("Save settings");
        assertTrue(view("MTU and keepalive must be whole numbers.").isShown());
        assertEquals(0, prefs.getInt("custom_keepalive", 0));
    }

    @Test public void checksForUpdatesAndShowsTheLogs() throws Exception {
        // Seeds a spam log line and a breach digest so the test can check that the Events view
        // shows them next to the update result.
        prefs.edit().putString("spam_call_log", "12-16 10:00 · 🚫 BLOCKED: +2348010000000").putString("last_weekly_breach_digest", "me · EXPOSED in ShopLeak").commit();
        tap("Check for updates");
        awaitText("NetSentry VPN is up to date");
        var logs = view("Events:").getText().toString();
        assertTrue(logs, logs.contains("NetSentry VPN is up to date") && logs.contains("BLOCKED: +2348010000000") && logs.contains("EXPOSED in ShopLeak"));
    }
}
