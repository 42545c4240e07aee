package com.pelvitec.monitorwestjetfares;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

/**
 * Same behaviour as MyWidgetProvider2 but for layout 1; updateWidget, scheduleUpdates and
 * onDeleted are MyWidgetProvider2's.
 */
public class MyWidgetProvider1 extends MyWidgetProvider2 {

	// handles both an existing widget being updated and a new widget being set up; the kind-2
	// onUpdate of the superclass is not called
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		final SharedPreferences controlPrefs = context.getSharedPreferences("control", Context.MODE_PRIVATE);
		final SharedPreferences.Editor controlEdit = controlPrefs.edit();

		// widget_exist holds the kind of the saved widget, or -1 when none is saved; when it holds
		// another kind, this provider does nothing.
		if (controlPrefs.getInt("widget_exist", -1) == 1) {
			// existing widget being updated
			updateWidget(context, controlPrefs.getInt("currWidgetID", 0));
			// The id comes from the saved currWidgetID, not from appWidgetIds.
			scheduleUpdates(context, controlPrefs.getInt("currWidgetID", 0), false, true);
		} else 	if (controlPrefs.getInt("widget_exist", -1) == -1) {
			// new widget being created: clicking the widget opens the configuration activity
			final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, WidgetCfgActivity1.class), 0);
			// One RemoteViews is built and shared by every id in appWidgetIds.
			final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout1);
			remoteViews.setOnClickPendingIntent(R.id.widget_layout1_id, pendingIntent);

			for (int appWidgetId : appWidgetIds ) {
				appWidgetManager.updateAppWidget(appWidgetId, remoteViews );
				// With several ids, only the last one stays in widgetId.
				controlEdit.putInt("widgetId", appWidgetId);
				controlEdit.commit();
			}
		}
	}
}
