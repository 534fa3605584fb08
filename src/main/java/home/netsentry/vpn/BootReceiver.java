/*
 * Restarts the VPN keep-alive service after the device boots or this app is updated. It does so
 * only when three things hold: the auto_connect preference is on (it defaults to true), a profile
 * is saved under VpnEngine.PROFILE, and the user has already granted VPN consent.
 */
package home.netsentry.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent == null ? null : intent.getAction();

        boolean bootCompleted = Intent.ACTION_BOOT_COMPLETED.equals(action);
        boolean appReplaced = Intent.ACTION_MY_PACKAGE_REPLACED.equals(action);

        if (!bootCompleted && !appReplaced) {
            return;
        }

        SharedPreferences prefs =
                context.getSharedPreferences("vpn_ui", Context.MODE_PRIVATE);

        boolean autoConnectEnabled =
                prefs.getBoolean("auto_connect", true);

        boolean hasVpnProfile =
                autoConnectEnabled && VpnStorage.has(context, VpnEngine.PROFILE);

        // VpnService.prepare returns null only when consent is already granted. A non-null intent
        // would need an activity to show the consent dialog, which a receiver cannot do.
        boolean userApprovedVpn =
                hasVpnProfile && VpnService.prepare(context) == null;

        if (!autoConnectEnabled || !hasVpnProfile || !userApprovedVpn) {
            return;
        }

        try {
            Intent serviceIntent =
                    new Intent(context, VpnKeepAliveService.class);

            context.startForegroundService(serviceIntent);
        } catch (Exception ignored) {
            // Do not crash the boot receiver.
        }
    }
}
