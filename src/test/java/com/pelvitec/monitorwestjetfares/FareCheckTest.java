/*
 * Runs the fare check end to end under Robolectric. Each test saves a widget through its
 * configuration screen with Phone's helpers, then runs UpdateWidgetService on the intent that the
 * save or an alarm started. It then reads back the result files, the widget's text views, the
 * "services" preferences and the notifications. Tests that rewrite files under stubs/ to steer the
 * responses restore or delete them in a finally block, so later tests see the original contents.
 */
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

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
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
        // A kind-1 widget is placed, and its id goes into the configure intent, so the screen
        // saves for that placed widget.
        int widgetId = place(1);
        Activity screen = open(1, widgetId).get();
        pick(screen, R.id.st_from, "YYC");
        pick(screen, R.id.st_to, firstTo);
        check(screen, R.id.st_checkbox);
        pick(screen, R.id.nd_from, "YYC");
        pick(screen, R.id.nd_to, "YYZ");
        check(screen, R.id.nd_checkbox);
        check(screen, R.id.nd_returnBox);
        // The return date is always one day after the outbound. For example, 3 gives an outbound
        // in 3 days and a return in 4, and -1 gives an outbound yesterday and a return today.
        pickDate(screen, R.id.nd_date, secondFromToday);
        pickDate(screen, R.id.nd_dateRet, secondFromToday + 1);
        // Saving starts the check service, and that intent is the one runStartedService consumes
        // next.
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
        // A fare class with no price is expected as "---" rather than being left out.
        assertTrue(oneWay.contains("Plus Fare      : ---"));
        assertEquals("245.50 CAD", shown(widgetId, R.id.priceview_0));
        // One-way routes are expected with a ">>" arrow, and round trips with "<>" (see the
        // round-trip check below).
        assertTrue(shown(widgetId, R.id.alertview_0).startsWith("Calgary  >> Toronto "));

        List<String> roundTrip = result(1);
        assertTrue(roundTrip.get(2).startsWith("RT Flight Date: "));
        assertTrue(roundTrip.contains("RT Economy Fare   : 268.40 CAD"));
        // The expected 513.90 is 245.50 plus the return economy fare of 268.40 listed in result1,
        // so the widget shows the round-trip total.
        assertEquals("513.90 CAD", shown(widgetId, R.id.priceview_1));
        assertTrue(shown(widgetId, R.id.alertview_1).startsWith("Calgary <>Toronto "));
        // The date view must hold a three-letter month, a two-digit day, a four-digit year and a
        // 12-hour time with AM/PM and no space.
        assertTrue(shown(widgetId, R.id.dateview).matches("\\w{3} \\d\\d, \\d{4} \\d\\d:\\d\\d[AP]M"));
        // No price target was typed, so no low-fare alert is expected.
        assertTrue(shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    @Test
    public void aRouteWithoutFlightsAndARefusedSearchAreShown() throws Exception {
        // Route 1 uses LAS as its destination and route 2 an outbound date of yesterday. The test
        // expects "No Flight" for the first and "Connection Error" for the second.
        int widgetId = savedTwoRoutes("LAS", -1);
        runStartedService();
        assertEquals("No Flight", shown(widgetId, R.id.priceview_0));
        // A route with no flights ends its result file with " NF", including the leading space.
        assertEquals(" NF", result(0).get(result(0).size() - 1));
        assertEquals("Connection Error", shown(widgetId, R.id.priceview_1));
        assertEquals("NE", result(1).get(0));
    }

    /** The booking page refuses the first attempt: the retry's fare is shown and the refused request's timeout is stopped. */
    @Test
    public void aRefusedFirstAttemptIsRetried() throws Exception {
        // Writing "1" makes the first booking-page request fail. Afterwards the file is expected
        // to read "0", showing that the one refused attempt was used up before the retry got the
        // fare.
        Path outage = Paths.get("stubs/outage.txt");
        try {
            int widgetId = saved(0, "0");
            Files.write(outage, List.of("1"));
            runStartedService();
            assertEquals(List.of("0"), Files.readAllLines(outage));
            assertEquals("245.50 CAD", shown(widgetId, R.id.priceview_0));
            assertTrue(result(0).contains("Economy Fare   : 245.50 CAD"));
            // The timeout runs on its own thread and may still be unwinding, so this waits up to
            // 20 × 100 ms = 2 s before asserting it has ended.
            for (int wait = 0; timeoutRunning() && wait < 20; wait++) {
                Thread.sleep(100);
            }
            assertFalse(timeoutRunning());
        } finally {
            Files.deleteIfExists(outage);
        }
    }

    /** Whether a request's timeout thread still waits to mark a fetch timed out and failed. */
    static boolean timeoutRunning() {
        // Scans every live thread's stack. Any frame of a nested class named TimeoutTask means a
        // timeout is still waiting.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().endsWith("$TimeoutTask")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void aFareAtTheTargetRaisesTheAlert() throws Exception {
        // The target is 250 and the fare is 245.50. Since 245.50 is at or below 250, an alert is
        // expected, as notification id 0.
        saved(0, "250");
        runStartedService();
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification alert = shadowOf(notifications).getNotification(0);
        assertEquals("WEST - Low Fare Alert!", alert.extras.getString(Notification.EXTRA_TITLE));
        // The alert's content intent must open kind 0's configuration screen, whose result button
        // then reads the alert text.
        Intent touch = shadowOf(alert.contentIntent).getSavedIntent();
        assertEquals(WidgetCfgActivity0.class.getName(), touch.getComponent().getClassName());
        Activity screen = start(touch).get();
        assertEquals("LOW FARE ALERT!", ((Button) screen.findViewById(R.id.st_result)).getText().toString());
    }

    /** Each status line is stored by one check and shown by the next; the stand-in re-reads stubs/status.txt on each request. */
    @Test
    public void theStatusLineAndLocationReachTheWidget() throws Exception {
        Path status = Paths.get("stubs/status.txt");
        // Keeps the original bytes so that the finally block can write them back.
        byte[] given = Files.readAllBytes(status);
        try {
            int widgetId = saved(0, "0");
            // The same check intent is run again and again. Per the class comment, each run stores
            // a status line and shows the one stored before, so two runs come first before
            // anything stored is checked.
            Intent check = shadowOf(app()).getNextStartedService();
            runService(check);
            runService(check);
            assertEquals("245.50 CAD", shown(widgetId, R.id.priceview_0));
            assertTrue(shown(widgetId, R.id.dateview).matches("\\w{3} \\d\\d, \\d{4} \\d\\d:\\d\\d[AP]M"));
            // The reads use null and true defaults, so the assertions prove each value was
            // actually written: the location as the strings "51.05" and "-114.07", and error as
            // false.
            assertEquals("false", prefs("services").getString("tester", null));
            assertEquals("51.05", prefs("services").getString("LAT", null));
            assertEquals("-114.07", prefs("services").getString("LNG", null));
            assertFalse(prefs("services").getBoolean("error", true));

            Files.write(status, List.of("1 true Sale today;Book now true"));
            runService(check);
            assertEquals("true", prefs("services").getString("tester", null));

            Files.write(status, List.of("2 false Sale today;Book now true"));
            runService(check);
            // The text before ';' is expected in the alert view and the text after it in the price
            // view.
            assertEquals("Sale today", shown(widgetId, R.id.alertview_0));
            assertEquals("Book now", shown(widgetId, R.id.priceview_0));

            Files.write(status, List.of("-1 false Sale today;Book now true"));
            runService(check);
            assertEquals("App update available", shown(widgetId, R.id.dateview));
            assertEquals("245.50 CAD", shown(widgetId, R.id.priceview_0));

            // A second run with the unchanged "-1" line shows a different date-view message than
            // the first, so the shown text depends on more than the current line.
            runService(check);
            assertEquals("Err found. Fixing soon", shown(widgetId, R.id.dateview));
        } finally {
            Files.write(status, given);
        }
    }

    @Test
    public void theAlarmAndTheHostsUpdateRunTheCheck() throws Exception {
        int widgetId = saved(3, "0");
        // Clears the service started by the save, so that getNextStartedService below returns the
        // one started by the host's update.
        shadowOf(app()).clearStartedServices();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        // Runs the intent held by the scheduled alarm's PendingIntent, as the alarm firing would.
        runService(shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent());
        assertEquals("245.50 CAD", shown(widgetId, R.id.priceview_0));

        // Sends the host's update broadcast to the provider bound to this kind-3 widget.
        shadowOf(widgets()).getAppWidgetProviderFor(widgetId).onReceive(app(),
                new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
        assertArrayEquals(new int[] {widgetId}, shadowOf(app()).getNextStartedService().getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
        // After the update there is still exactly one alarm, so rescheduling replaces the alarm
        // rather than adding another. saved() sets no repeat time, and the expected interval is 4
        // × 60 × 60 × 1000 = 14,400,000 ms.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(4 * 60 * 60 * 1000L, alarms.peekNextScheduledAlarm().interval);
    }
}
