/*
 * Robolectric tests of the app's HTTPS calls to the collector and of the on-device app scan. Each
 * helper wraps one callback-style VpnDiagnostics call in answer(), which waits up to 20 seconds
 * and returns the value handed to the callback. Several tests end by pointing server_url at port 1
 * on loopback, where no collector runs, to check what the app reports when the collector cannot be
 * reached.
 */
package home.netsentry.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import java.net.URL;

import org.junit.Test;

public class CollectorClientsTest extends PhoneTestBase {
    /**
     * Only the boolean verdict is kept; the message text is dropped.
     */
    private boolean flagged(String url, String phone) throws InterruptedException { return answer(done -> VpnDiagnostics.runScamProtectionCheck(app, url, phone, (message, scam) -> done.accept(scam))); }

    /**
     * Packs the scanned count, the flagged count and the report text into one string, such as
     * "2/1|Scanned 2 apps · 1 flagged", so one assertEquals checks all three.
     */
    private String scan() throws InterruptedException { return answer(done -> VpnDiagnostics.runAntivirusScan(app, (scanned, flagged, text, at) -> done.accept(scanned + "/" + flagged + "|" + text))); }

    private long[] adsAndQueries() throws InterruptedException { return answer(done -> VpnDiagnostics.fetchCleanWebStats(app, (ads, queries, names, since) -> done.accept(new long[]{ads, queries}))); }

    @Test public void connectionFallsBackFromAnUnreachableLanHostAndKeepsThePin() throws Exception {
        // The LAN host is set to loopback, yet the connection must end up on the collector URL's
        // port. So openWithFallback has to move past the LAN attempt to server_url, and still
        // check the pin there.
        prefs.edit().putString("lan_server_host", "127.0.0.1").putString("cert_pin", collector.pin()).commit();
        var connection = VpnUpdater.openWithFallback(app, "/collector/vpn-nodes", 1800, 2500);
        assertEquals(new URL(collector.url()).getPort(), connection.getURL().getPort());
        assertEquals(200, connection.getResponseCode());
        // Once the stored pin is changed, the same call must fail the TLS handshake instead of
        // connecting.
        prefs.edit().putString("cert_pin", "00".repeat(32)).commit();
        try { VpnUpdater.openWithFallback(app, "/collector/vpn-nodes", 1800, 2500); throw new AssertionError("a wrong pin connected"); }
        catch (javax.net.ssl.SSLHandshakeException expected) {}
    }

    @Test public void updateCheckNotifiesOnlyForANewerVersion() throws Exception {
        // With version 1 published, the check reports up to date, posts no notification 9310 and
        // writes nothing to event_log.
        assertEquals("NetSentry VPN is up to date", engine(result -> VpnUpdater.check(app, true, result)));
        assertFalse(posted(9310));
        assertEquals("", prefs.getString("event_log", ""));
        // The collector is shared by the whole class, so the finally block puts version 1 back for
        // the other tests.
        collector.publishVersion(2, "2.0");
        try {
            assertEquals("Update available: version 2.0", engine(result -> VpnUpdater.check(app, false, result)));
            assertTrue(posted(9310));
            assertTrue(prefs.getString("event_log", "").contains("Update available"));
        } finally { collector.publishVersion(1, "1.0"); }
    }

    @Test public void scamCheckFlagsReportedNumbersAndLinks() throws Exception {
        collector.reportScam("+15550123"); collector.reportScam("https://prize.127.0.0.1.test/claim");
        assertTrue(flagged("", "+1 555 0123"));
        // A different path on the host of a reported link is flagged too, because the collector
        // compares hosts as well as whole links.
        assertTrue(flagged("https://prize.127.0.0.1.test/other", "+15550999"));
        assertFalse(flagged("", "+15550999"));
        prefs.edit().putString("server_url", "https://127.0.0.1:1").commit();
        // Once the collector is unreachable, even the reported number must come back as no scam.
        assertFalse(flagged("", "+15550123"));
    }

    @Test public void antivirusScanFlagsRiskyAppsOnly() throws Exception {
        var clean = new PackageInfo(); clean.packageName = "org.clean"; clean.requestedPermissions = new String[]{"android.permission.INTERNET"};
        shadowOf(app.getPackageManager()).installPackage(clean);
        // The first app asks only for INTERNET, so it is scanned but not flagged, and notification
        // 9311 stays unposted.
        assertEquals("1/0|Scanned 1 apps · 0 flagged", scan());
        assertFalse(posted(9311));
        var risky = new PackageInfo(); risky.packageName = "org.risky"; risky.requestedPermissions = new String[]{"android.permission.RECEIVE_SMS", "android.permission.REQUEST_INSTALL_PACKAGES"};
        shadowOf(app.getPackageManager()).installPackage(risky);
        var report = scan();
        assertEquals("2/1|Scanned 2 apps · 1 flagged\norg.risky: RECEIVE_SMS, REQUEST_INSTALL_PACKAGES", report);
        // substring(4) drops the "2/1|" prefix the helper added, which leaves the report text that
        // must be stored in last_av_report.
        assertEquals(report.substring(4), prefs.getString("last_av_report", ""));
        assertTrue(posted(9311));
    }

    @Test public void cleanWebStatsCountTheResolversQueriesAndZeroWhenUnreachable() throws Exception {
        // The collector's DNS counters keep running for the whole class, so the test compares
        // counts before and after rather than absolute values.
        long[] before = adsAndQueries();
        var query = new byte[]{1, 2, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 11, 'd', 'o', 'u', 'b', 'l', 'e', 'c', 'l', 'i', 'c', 'k', 3, 'n', 'e', 't', 0, 0, 1, 0, 1};
        try (var socket = new java.net.DatagramSocket()) {
            socket.setSoTimeout(2000);
            // Sends one raw UDP query to the collector's resolver on port 53 for a name in its
            // ad-domain set. Waiting for the reply means the counters have moved before they are
            // read again.
            socket.send(new java.net.DatagramPacket(query, query.length, java.net.InetAddress.getByName("127.0.0.1"), 53));
            socket.receive(new java.net.DatagramPacket(new byte[512], 512));
        }
        long[] after = adsAndQueries();
        assertEquals(before[0] + 1, after[0]);
        assertEquals(before[1] + 1, after[1]);
        prefs.edit().putString("server_url", "https://127.0.0.1:1").commit();
        long[] none = adsAndQueries();
        // Unreachable stats must report zero ads and zero queries.
        assertEquals(0, none[0] + none[1]);
    }

    @Test public void breachDigestMarksExposedEntries() throws Exception {
        collector.watch("safe@127.0.0.1.test"); collector.watch("leaked@127.0.0.1.test"); collector.addBreach("ForumDump", "leaked@127.0.0.1.test");
        String digest = answer(done -> VpnDiagnostics.fetchBreachWatchlist(app, done::accept));
        // The whole digest is the assertion message, so a failure shows what came back.
        assertTrue(digest, digest.contains("safe@127.0.0.1.test · not found in known breaches"));
        assertTrue(digest, digest.contains("leaked@127.0.0.1.test · EXPOSED in ForumDump"));
        prefs.edit().putString("server_url", "https://127.0.0.1:1").commit();
        // With the collector unreachable, the digest callback is handed null.
        assertNull(answer(done -> VpnDiagnostics.fetchBreachWatchlist(app, done::accept)));
    }
}
