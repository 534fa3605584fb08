/*
 * Robolectric tests of incoming-call screening and of the boot receiver, using the app, the vpn_ui
 * preferences and the collector set up by PhoneTestBase. screen() passes one tel: call through a
 * fresh VpnCallScreeningService and returns its response. alert() reads back the title of
 * notification 9401. The first test changes settings between calls, so each later call sees the
 * earlier edits, and spam_call_log keeps growing across them.
 */
package home.netsentry.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.telecom.CallScreeningService;

import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.CallDetailsBuilder;

public class CallsAndBootTest extends PhoneTestBase {
    private CallScreeningService.CallResponse screen(String number) {
        var service = Robolectric.setupService(VpnCallScreeningService.class);
        service.onScreenCall(CallDetailsBuilder.newBuilder().setHandle(Uri.fromParts("tel", number, null)).build());
        // The response is read as soon as onScreenCall returns, so get() throws unless the service
        // answered within that call.
        return shadowOf(service).getLastRespondToCallInput().get().getCallResponse();
    }

    private String alert() {
        var notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(9401);
        return notification == null ? null : notification.extras.getString("android.title");
    }

    @Test public void blocklistAndHighRiskCallsAreBlockedSilencedOrAlerted() {
        // The blocklist entry has brackets and a space, while the dialled number has dashes and
        // three extra leading digits. The call is blocked only if the match ignores formatting and
        // finds the entry's digits at the end of the number.
        prefs.edit().putStringSet("blocked_spam_numbers", Set.of("(555) 123", " ")).commit();
        var blocked = screen("999-555-123");
        assertTrue(blocked.getDisallowCall() && blocked.getRejectCall());
        assertEquals("🚫 Spam Call Blocked", alert());
        assertTrue(prefs.getString("spam_call_log", "").contains("🚫 BLOCKED: 999-555-123 (Blocked by your Spam Blocklist)"));

        // With auto-blocking off and silencing on, a call the app rates as suspected spam must be
        // silenced but not disallowed.
        prefs.edit().putBoolean("auto_block_spam_calls", false).putBoolean("silence_suspected_spam", true).commit();
        var silenced = screen("+234 801 000 0000");
        assertTrue(silenced.getSilenceCall() && !silenced.getDisallowCall());
        assertEquals("🔇 Spam Call Silenced", alert());

        prefs.edit().putBoolean("silence_suspected_spam", false).commit();
        assertFalse(screen("0000000000").getDisallowCall());
        assertEquals("🚨 Potential Spam / Scam Call", alert());

        prefs.edit().putBoolean("live_call_scam_shield", false).commit();
        assertFalse(screen("+2348010000000").getDisallowCall());
        // Three lines, one each for the blocked, silenced and alerted calls, so with the live-call
        // shield off the fourth call must add no entry.
        assertTrue(prefs.getString("spam_call_log", "").split("\n").length == 3);
    }

    @Test public void otherCallsRingAndGoToTheRemoteScamCheck() throws Exception {
        // The number is reported with spaces and dialled without them. The collector strips
        // spaces, dashes, brackets and dots before comparing, so the two still match.
        collector.reportScam("+1 555 0100");
        assertFalse(screen("+15550100").getDisallowCall());
        // The call rings at once and the remote verdict arrives later, so the log line and the
        // alert are polled for.
        await("remote scam flag", () -> prefs.getString("spam_call_log", "").contains("⚠️ FLAGGED: +15550100") && "🚨 Suspected Spam Call".equals(alert()));
        assertFalse(screen("+15550111").getDisallowCall());
        // A fixed pause is used instead of await because the expected result is an absence. It
        // gives the check for the unreported number time to finish before the test asserts that
        // nothing was logged.
        Thread.sleep(1000);
        assertFalse(prefs.getString("spam_call_log", "").contains("+15550111"));
    }

    @Test public void bootAndAppUpdateStartTheTunnelOnlyWithProfileConsentAndAutoConnect() throws Exception {
        var receiver = new BootReceiver();
        receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // getNextStartedService removes what it returns, so each null means no service was started
        // since the previous check.
        assertNull("no profile yet", shadowOf(app).getNextStartedService());
        VpnStorage.save(app, VpnEngine.PROFILE, profile("127.0.0.1"));
        receiver.onReceive(app, new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        assertNull("other actions are ignored", shadowOf(app).getNextStartedService());
        receiver.onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertEquals(VpnKeepAliveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // auto_connect was never written before this point, so the start above happened with the
        // flag unset. Writing false must stop the next boot from starting anything.
        prefs.edit().putBoolean("auto_connect", false).commit();
        receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull("the user turned it off", shadowOf(app).getNextStartedService());
    }
}
