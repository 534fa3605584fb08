/*
 * Screens incoming calls against a user blocklist and a set of local number rules. Depending on
 * two preferences, a matching call is rejected, silenced or only flagged. Each decision is added
 * to a capped text log in the vpn_ui preferences and raised as a high-importance notification.
 * Numbers that match neither check go to VpnDiagnostics.runScamProtectionCheck, whose callback
 * only logs and alerts. Every path through onScreenCall ends in respondToCall, and the default
 * response lets the call ring unless a block or silence flag was set.
 */
package home.netsentry.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telecom.Call;
import android.telecom.CallScreeningService;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

public final class VpnCallScreeningService extends CallScreeningService {

    private static final String CHANNEL_ID = "netsentry_alerts";
    /**
     * A single fixed ID, so each new alert replaces the previous one instead of stacking. It is
     * also used as the PendingIntent request code.
     */
    private static final int CALL_NOTIFICATION_ID = 9401;

    @Override
    public void onScreenCall(Call.Details callDetails) {
        CallScreeningService.CallResponse.Builder response =
                new CallScreeningService.CallResponse.Builder();

        try {
            SharedPreferences prefs =
                    getSharedPreferences("vpn_ui", MODE_PRIVATE);

            boolean liveCallShieldEnabled =
                    prefs.getBoolean("live_call_scam_shield", true);

            boolean autoBlockEnabled =
                    prefs.getBoolean("auto_block_spam_calls", true);

            boolean silenceSuspectedSpamEnabled =
                    prefs.getBoolean("silence_suspected_spam", false);

            // With the shield off or no caller address, the call is answered with an empty
            // builder, which lets it ring normally.
            if (!liveCallShieldEnabled || callDetails == null || callDetails.getHandle() == null) {
                respondToCall(callDetails, response.build());
                return;
            }

            String phone = safe(callDetails.getHandle().getSchemeSpecificPart()).trim();
            if (phone.isEmpty()) {
                respondToCall(callDetails, response.build());
                return;
            }

            // Normalisation simple: supprime espaces, tirets, parenthèses et points
            String normalized = phone.replaceAll("[\\s\\-().]", "");

            boolean blocked = isNumberBlocked(prefs, normalized);
            boolean localHighRisk = looksHighRiskLocally(normalized);

            if (blocked || localHighRisk) {
                // When a number is both blocklisted and matches a local rule, the blocklist reason
                // is the one reported.
                String reason = blocked ? "Blocked by your Spam Blocklist" : "High-risk Spam / Wangiri prefix";
                logCallEvent(prefs, "🚫 BLOCKED: " + phone + " (" + reason + ")");

                // Auto-block takes precedence over silencing. With both off, the call still rings
                // and only an alert is posted. The defaults are auto-block on and silence off, so
                // matches are rejected unless the user changes them.
                if (autoBlockEnabled) {
                    response
                            .setDisallowCall(true)
                            .setRejectCall(true)
                            .setSkipCallLog(false)
                            .setSkipNotification(true);

                    postScamAlert(
                            "🚫 Spam Call Blocked",
                            phone + " was blocked automatically (" + reason + ")."
                    );
                } else if (silenceSuspectedSpamEnabled) {
                    response.setSilenceCall(true);
                    postScamAlert(
                            "🔇 Spam Call Silenced",
                            phone + " (" + reason + ")"
                    );
                } else {
                    postScamAlert(
                            "🚨 Potential Spam / Scam Call",
                            phone + " (" + reason + ")"
                    );
                }

            } else {
                // The remote check only logs and alerts; it does not block the call.
                VpnDiagnostics.runScamProtectionCheck(this, "", phone, (msg, isScam) -> {
                    if (isScam) {
                        logCallEvent(prefs, "⚠️ FLAGGED: " + phone + " (Scam/Spam intelligence)");
                        postScamAlert(
                                "🚨 Suspected Spam Call",
                                "Caller " + phone + " flagged by Ovalis Spam Shield."
                        );
                    }
                });
            }
        } catch (Throwable ignored) {
            // On any error the call is still answered with the response built so far.
        }

        // Also reached after a caught exception, so a response is still sent. Any flags set before
        // the failure stay in effect.
        respondToCall(callDetails, response.build());
    }

    /**
     * Prepends the entry with a month-day hour:minute stamp, so the newest line comes first.
     */
    private static void logCallEvent(SharedPreferences prefs, String entry) {
        String time = new SimpleDateFormat("MM-dd HH:mm", Locale.ROOT).format(new Date());
        String current = prefs.getString("spam_call_log", "");
        String next = time + " · " + entry + (current.isEmpty() ? "" : "\n" + current);
        // Keep log size manageable
        if (next.length() > 2500) next = next.substring(0, 2500);
        prefs.edit().putString("spam_call_log", next).apply();
    }

    /**
     * Matches when the incoming number starts or ends with a normalized blocklist entry, so each
     * entry acts as a prefix or suffix rule. For example, "+33 6" becomes "+336" and matches
     * "+33612345678".
     */
    private static boolean isNumberBlocked(SharedPreferences prefs, String normalizedIncoming) {
        Set<String> set = prefs.getStringSet("blocked_spam_numbers", Collections.emptySet());
        for (String raw : set) {
            String candidate = raw.replaceAll("[\\s\\-().]", "");
            // Skipped because an empty entry would match every number through startsWith.
            if (candidate.isEmpty()) continue;
            if (normalizedIncoming.equals(candidate)
                    || normalizedIncoming.startsWith(candidate)
                    || normalizedIncoming.endsWith(candidate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Local check for common high-risk prefixes and number patterns.
     */
    private static boolean looksHighRiskLocally(String normalizedIncoming) {
        return normalizedIncoming.startsWith("+234")
                || normalizedIncoming.startsWith("+212")
                || normalizedIncoming.startsWith("+216")
                || normalizedIncoming.startsWith("+375")
                || normalizedIncoming.startsWith("+371")
                || normalizedIncoming.startsWith("+881")
                || normalizedIncoming.startsWith("+882")
                || normalizedIncoming.startsWith("00")
                || normalizedIncoming.length() > 14
                || normalizedIncoming.equals("0000000000")
                || normalizedIncoming.endsWith("5550199");
    }

    /**
     * Failures are swallowed, so a broken alert cannot change how the call is answered.
     */
    private void postScamAlert(String title, String text) {
        try {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm == null) return;

            // Creating the channel on every alert keeps it present without separate setup.
            // Re-creating an existing channel leaves its user-set importance unchanged.
            nm.createNotificationChannel(
                    new NotificationChannel(
                            CHANNEL_ID,
                            "Ovalis Security Alerts",
                            NotificationManager.IMPORTANCE_HIGH
                    )
            );

            PendingIntent pi = PendingIntent.getActivity(
                    this,
                    CALL_NOTIFICATION_ID,
                    new Intent(this, MainActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            Notification n = new Notification.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.stat_sys_warning)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setStyle(new Notification.BigTextStyle().bigText(text))
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .build();

            nm.notify(CALL_NOTIFICATION_ID, n);
        } catch (Throwable ignored) {
        }
    }

    private static String safe(String s) {
        return s == null ? "" : s;
    }
}
