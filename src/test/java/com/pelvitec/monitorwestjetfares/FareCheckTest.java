package com.pelvitec.monitorwestjetfares;

import static com.pelvitec.monitorwestjetfares.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** The fare check of UpdateWidgetService against the stand-in servers of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class FareCheckTest {

    /** Saves a two-route widget: route 1 one-way from Calgary, route 2 a round trip Calgary to Toronto. */
    static int savedTwoRoutes(String firstTo, int secondFromToday) {
        int widgetId = place(1);
        Activity screen = open(1, widgetId).get();
        pick(screen, R.id.st_from, "YYC");
        pick(screen, R.id.st_to, firstTo);
        check(screen, R.id.st_checkbox);
        pick(screen, R.id.nd_from, "YYC");
        pick(screen, R.id.nd_to, "YYZ");
        check(screen, R.id.nd_checkbox);
        check(screen, R.id.nd_returnBox);
        pickDate(screen, R.id.nd_date, secondFromToday);
        pickDate(screen, R.id.nd_dateRet, secondFromToday + 1);
        save(screen);
        return widgetId;
    }

    @Test
    public void aOneWayAndARoundTripShowTheirLowestFares() throws Exception {
        int widgetId = savedTwoRoutes("YYZ", 3);
        runStartedService();

        List<String> oneWay = result(0);
        assertTrue(oneWay.get(1).startsWith("Calgary to Toronto"));
        assertTrue(oneWay.contains("Economy Fare   : 245.50 CAD"));
        assertTrue(oneWay.contains("Plus Fare      : ---"));
        assertEquals("245.50 CAD", shown(widgetId, R.id.priceview_0));
        assertTrue(shown(widgetId, R.id.alertview_0).startsWith("Calgary  >> Toronto "));

        List<String> roundTrip = result(1);
        assertTrue(roundTrip.get(2).startsWith("RT Flight Date: "));
        assertTrue(roundTrip.contains("RT Economy Fare   : 268.40 CAD"));
        assertEquals("513.90 CAD", shown(widgetId, R.id.priceview_1));
        assertTrue(shown(widgetId, R.id.alertview_1).startsWith("Calgary <>Toronto "));
        assertTrue(shown(widgetId, R.id.dateview).matches("\\w{3} \\d\\d, \\d{4} \\d\\d:\\d\\d[AP]M"));
        assertTrue(shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    @Test
    public void aRouteWithoutFlightsAndARefusedSearchAreShown() throws Exception {
        int widgetId = savedTwoRoutes("LAS", -1);
        runStartedService();
        assertEquals("No Flight", shown(widgetId, R.id.priceview_0));
        assertEquals(" NF", result(0).get(result(0).size() - 1));
        assertEquals("Connection Error", shown(widgetId, R.id.priceview_1));
        assertEquals("NE", result(1).get(0));
    }

    @Test
    public void aFareAtTheTargetRaisesTheAlert() throws Exception {
        saved(0, "250");
        runStartedService();
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification alert = shadowOf(notifications).getNotification(0);
        assertEquals("WEST - Low Fare Alert!", alert.extras.getString(Notification.EXTRA_TITLE));
        Intent touch = shadowOf(alert.contentIntent).getSavedIntent();
        assertEquals(WidgetCfgActivity0.class.getName(), touch.getComponent().getClassName());
        Activity screen = start(touch).get();
        assertEquals("LOW FARE ALERT!", ((Button) screen.findViewById(R.id.st_result)).getText().toString());
    }

    @Test
    public void theStatusLineAndLocationReachTheWidget() {
        prefs("control").edit().putBoolean("serviceLock", false).putInt("widget_exist", 0).commit();
        Intent check = new Intent(app(), UpdateWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {place(0)});
        runService(check);
        assertTrue(prefs("services").getBoolean("userMsg", false));
        assertEquals("false", prefs("services").getString("tester", null));
        assertFalse(prefs("services").getBoolean("goUpdate", true));
        assertEquals("51.05", prefs("services").getString("LAT", null));
        assertEquals("-114.07", prefs("services").getString("LNG", null));
        assertFalse(prefs("services").getBoolean("error", true));

        runService(check);
        int widgetId = check.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)[0];
        assertEquals("Fares checked daily", shown(widgetId, R.id.alertview_0));
        assertEquals("Tap to configure", shown(widgetId, R.id.priceview_0));
    }

    @Test
    public void theAlarmAndTheHostsUpdateRunTheCheck() throws Exception {
        int widgetId = saved(3, "0");
        shadowOf(app()).clearStartedServices();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        runService(shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent());
        assertEquals("245.50 CAD", shown(widgetId, R.id.priceview_0));

        shadowOf(widgets()).getAppWidgetProviderFor(widgetId).onReceive(app(),
                new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
        assertArrayEquals(new int[] {widgetId}, shadowOf(app()).getNextStartedService().getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(4 * 60 * 60 * 1000L, alarms.peekNextScheduledAlarm().interval);
    }
}
