/*
 * Robolectric tests of VpnStorage and the home-screen widget. Storage writes a file named after
 * the key under the app's files directory and reads it back through a separate package context.
 * The widget test creates a VpnWidgetProvider widget and taps its root. It then runs the recorded
 * TOGGLE intent through a hand-built keep-alive service and polls the widget's status text after
 * each start.
 */
package home.netsentry.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WidgetAndStorageTest extends PhoneTestBase {
    @Test public void storageKeepsAValuePerKeyOnDisk() throws Exception {
        // With nothing stored yet, has() is false and read() gives null.
        assertFalse(VpnStorage.has(app, VpnEngine.TOKEN));
        assertNull(VpnStorage.read(app, VpnEngine.TOKEN));
        VpnStorage.save(app, VpnEngine.TOKEN, "token-1");
        VpnStorage.save(app, VpnEngine.PROFILE, "profile");
        assertTrue(new java.io.File(app.getFilesDir(), VpnEngine.TOKEN).isFile());
        assertEquals("token-1", VpnStorage.read(app.createPackageContext(app.getPackageName(), 0), VpnEngine.TOKEN));
    }

    @Test public void widgetShowsTheStateAndItsTapTogglesTheTunnel() throws Exception {
        var widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(VpnWidgetProvider.class, R.layout.vpn_widget);
        var status = (TextView) widgets.getViewFor(id).findViewById(R.id.widget_status);
        assertEquals("Disconnected", status.getText().toString());
        assertEquals("NetSentry VPN", ((TextView) widgets.getViewFor(id).findViewById(R.id.widget_title)).getText().toString());

        VpnStorage.save(app, VpnEngine.PROFILE, profile("127.0.0.1"));
        widgets.getViewFor(id).findViewById(R.id.widget_root).performClick();
        // The tap only records a service start, so the test builds the service and sends it that
        // intent.
        var tap = shadowOf(app).getNextStartedService();
        assertEquals(VpnKeepAliveService.TOGGLE, tap.getAction());
        var service = Robolectric.buildService(VpnKeepAliveService.class, tap).create().startCommand(0, 1);
        await("widget shows the tunnel up", () -> ((TextView) widgets.getViewFor(id).findViewById(R.id.widget_status)).getText().toString().equals("Protected · 📶 Mobile & Away Shield"));
        // Sending the same TOGGLE intent again must take the tunnel down.
        service.withIntent(tap).startCommand(0, 2);
        await("widget shows the tunnel down", () -> ((TextView) widgets.getViewFor(id).findViewById(R.id.widget_status)).getText().toString().equals("Disconnected"));
    }
}
