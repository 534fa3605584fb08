package home.netsentry.vpn;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/** Home-screen widget: shows the tunnel state, and a tap toggles the tunnel through the keep-alive service. */
public final class VpnWidgetProvider extends AppWidgetProvider {
    @Override public void onUpdate(Context context, AppWidgetManager manager, int[] ids) { manager.updateAppWidget(ids, views(context)); }

    /** Called after every tunnel change, from any thread. */
    static void refreshAll(Context context) {
        var manager = AppWidgetManager.getInstance(context);
        var ids = manager.getAppWidgetIds(new ComponentName(context, VpnWidgetProvider.class));
        if (ids != null && ids.length > 0) manager.updateAppWidget(ids, views(context));
    }

    private static RemoteViews views(Context context) {
        var views = new RemoteViews(context.getPackageName(), R.layout.vpn_widget);
        views.setTextViewText(R.id.widget_title, "NetSentry VPN");
        views.setImageViewResource(R.id.widget_icon, R.mipmap.ic_launcher);
        views.setTextViewText(R.id.widget_status, VpnEngine.active() ? "Protected · " + VpnEngine.routeSummary() : "Disconnected");
        var toggle = new Intent(context, VpnKeepAliveService.class).setAction(VpnKeepAliveService.TOGGLE);
        views.setOnClickPendingIntent(R.id.widget_root, PendingIntent.getForegroundService(context, 0, toggle, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return views;
    }
}
