/*
 * Drives one home-screen widget whose fare checks run in UpdateWidgetService, started at once by
 * updateWidget and repeatedly by an AlarmManager alarm set up in scheduleUpdates. State lives in
 * two private preference files: "control" holds widget_exist, widgetId and currWidgetID, and
 * "settings" holds the start hour and minute and the repeat interval. onUpdate acts only when
 * widget_exist is -1, where it links the widget to WidgetCfgActivity2 and records its id, or 2,
 * where it refreshes and reschedules the id in currWidgetID. For a matching id, onDeleted removes
 * the alarm, both preference files, the result files, the notifications and the service.
 */
package com.pelvitec.monitorwestjetfares;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import java.io.File;
import java.util.Calendar;

public class MyWidgetProvider2 extends AppWidgetProvider {
	
	/**
	 * Starts the service at once for a single widget; the id is wrapped in a one-element array
	 * because EXTRA_APPWIDGET_IDS carries an int array. The keep-alive system property is
	 * process-wide and stays set after this returns.
	 */
	static void updateWidget(Context context,  int appWidgetId) {
		// set keep-alive	
		System.setProperty("http.keepAlive", "true");

		int[] appWidgetIds = new int[] {appWidgetId} ;
		final Intent service = new Intent( context.getApplicationContext(), UpdateWidgetService.class);
		service.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);			
		context.startService(service);
	}
	
	/**
	 * Interval in ms is ((day*24 + hour)*60 + min)*60*1000, computed in long; with defaults 0/4/0
	 * that is 14,400,000 (4 hours).
	 */
	static void scheduleUpdates(Context context, int appWidgetId, Boolean authorized, Boolean needReschedule) {
		// When nothing is stored, the repeat interval is 0 days, 4 hours and 0 minutes, and the
		// start hour and minute both fall back to 0.
		SharedPreferences settingsPrefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		int repeat_min = settingsPrefs.getInt("repeat_min", 0);
		int repeat_hour = settingsPrefs.getInt("repeat_hour", 4);
		int repeat_day = settingsPrefs.getInt("repeat_day", 0);		
		// The first trigger is today at the stored hour and minute with seconds cleared;
		// milliseconds keep their current value, and if that time has already passed today the
		// start lies in the past.
		Calendar calendar = Calendar.getInstance();
	    calendar.set(Calendar.SECOND, 0);
	    calendar.set(Calendar.MINUTE, settingsPrefs.getInt("minute", 0));
	    calendar.set(Calendar.HOUR_OF_DAY, settingsPrefs.getInt("hour", 0));

	    // set keep-alive	
		System.setProperty("http.keepAlive", "true");
		
		int[] appWidgetIds = new int[] {appWidgetId} ;
		final Intent service = new Intent( context.getApplicationContext(), UpdateWidgetService.class);
		service.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		
		// The request code is the widget id and the flags are 0, so the same id yields an equal
		// PendingIntent on each call; extras are not part of the match, so onDeleted can cancel it
		// with a different id array.
		PendingIntent pendingIntent = PendingIntent.getService(context.getApplicationContext(), appWidgetId, service, 0);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		// authorized=false with needReschedule=true replaces the alarm, authorized=true sets one
		// without an explicit cancel, and false/false schedules nothing. authorized must not be
		// null because it is unboxed first; needReschedule is read only when authorized is false.
		if (!authorized && needReschedule ) {
			// cancel the existing alarm before rescheduling it
			am.cancel(pendingIntent);
			// The seconds count inside the parentheses is int arithmetic, widened to long only by
			// the 1000L factor; 1 day, 2 hours and 30 minutes give ((24+2)*60+30)*60 = 95,400 s,
			// so 95,400,000 ms.
			am.setRepeating(AlarmManager.RTC_WAKEUP, 
				    calendar.getTimeInMillis(), 
				    1000L*(((repeat_day*24 + repeat_hour)*60 + repeat_min)*60),
				    pendingIntent);	  
		} else if (authorized) {
		am.setRepeating(AlarmManager.RTC_WAKEUP, 
			    calendar.getTimeInMillis(), 
			    1000L*(((repeat_day*24 + repeat_hour)*60 + repeat_min)*60),
			    pendingIntent);	  
		}
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// retrieve the widgetId of the widget instance
		SharedPreferences controlPrefs = context.getSharedPreferences("control", Context.MODE_PRIVATE);
		
		// Only an id equal to the stored currWidgetID or widgetId triggers cleanup. Both default
		// to 0, so once a match has cleared the files, every later id is compared against 0.
		for (int appWidgetId : appWidgetIds ) {
			if ( appWidgetId == controlPrefs.getInt("currWidgetID", 0) || appWidgetId == controlPrefs.getInt("widgetId", 0)) {
				final Intent service = new Intent( context.getApplicationContext(), UpdateWidgetService.class);
				service.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds );			

				final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				final SharedPreferences settingsPrefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
				final SharedPreferences.Editor controlEdit = controlPrefs.edit();
				final SharedPreferences.Editor settingsEdit = settingsPrefs.edit();
			
				// This equals the PendingIntent from scheduleUpdates by request code and target
				// service, so the repeating alarm for this id is removed.
				final PendingIntent pendingIntent = PendingIntent.getService(context.getApplicationContext(), appWidgetId, service, 0);
				am.cancel(pendingIntent);
				// Both preference files are wiped entirely, including widget_exist, so the next
				// onUpdate in either provider sees -1 and treats its widget as new.
				controlEdit.clear();
				settingsEdit.clear();
				controlEdit.commit();
				settingsEdit.commit();

				// clean up any leftover result files, cancel the notifications and stop the service
				File file = new File(context.getFilesDir(), "result0");
				// Result files result0 to result3 are removed by fixed name, and a missing one is
				// skipped.
				if (file.exists()) {
					file.delete();
				}
				file = new File(context.getFilesDir(), "result1");
				if (file.exists()) {
					file.delete();
				}
				file = new File(context.getFilesDir(), "result2");
				if (file.exists()) {
					file.delete();
				}
				file = new File(context.getFilesDir(), "result3");
				if (file.exists()) {
					file.delete();
				}
				final NotificationManager mNotificationManager =
				        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				// cancelAll clears every notification this app has posted, not only those tied to
				// the deleted widget.
				mNotificationManager.cancelAll();
				Intent stopServiceIntent = new Intent(context, UpdateWidgetService.class);
				context.stopService(stopServiceIntent);
			}
		}
		super.onDeleted(context, appWidgetIds);
	}
	
	// handles both an existing widget being updated and a new widget being set up
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		final SharedPreferences controlPrefs = context.getSharedPreferences("control", Context.MODE_PRIVATE);
		final SharedPreferences.Editor controlEdit = controlPrefs.edit();
		
		// widget_exist: -1 - no widget has been set up yet
		if (controlPrefs.getInt("widget_exist", -1) == 2) {
			// existing widget being updated
			super.onUpdate(context, appWidgetManager, appWidgetIds);
			// Uses the stored currWidgetID rather than the ids passed in, refreshes it at once,
			// then replaces its alarm through scheduleUpdates(false, true). A widget_exist value
			// other than 2 or -1 leaves this provider doing nothing.
			updateWidget(context, controlPrefs.getInt("currWidgetID", 0));
			scheduleUpdates(context, controlPrefs.getInt("currWidgetID", 0), false, true);
		} else 	if (controlPrefs.getInt("widget_exist", -1) == -1) {
			// new widget being created
			super.onUpdate(context, appWidgetManager, appWidgetIds);
			
			// clicking the widget opens the configuration activity
			final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, WidgetCfgActivity2.class), 0);
			// A click anywhere on widget_layout2_id opens WidgetCfgActivity2, using request code
			// 0.
			final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout2);
			remoteViews.setOnClickPendingIntent(R.id.widget_layout2_id, pendingIntent);
			
			// retrieve the widget Id and store it in preferences for future reference
			for (int appWidgetId : appWidgetIds ) {
				appWidgetManager.updateAppWidget(appWidgetId, remoteViews );
				// Each id is written under the same key, so with several ids only the last remains
				// in widgetId.
				controlEdit.putInt("widgetId", appWidgetId);
				controlEdit.commit();
			}
		}
	}
}
