/*
 * Walks a widget through the home screen with Phone's helpers: placing, tapping, configuring,
 * saving, reopening, going back and deleting. Tests share the app's "control", "settings" and
 * "services" preferences, its files directory and the shadow alarm manager. The test that loops
 * over every kind therefore clears these itself between passes. Checks are made on stored
 * preference keys, the started service intent, the scheduled alarm's time and interval, dialogs,
 * toasts and whether the screen is finishing.
 */
package com.pelvitec.monitorwestjetfares;

import static com.pelvitec.monitorwestjetfares.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** The widget's life from the home screen: placing, configuring, saving, reopening and removing it. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * Each array holds one view id per route, indexed 0 to 3. The first test uses the widget kind
     * as the index, so kind 2 is configured on its rd_ fields.
     */
    static final int[] CHECKS = {R.id.st_checkbox, R.id.nd_checkbox, R.id.rd_checkbox, R.id.th_checkbox};
    static final int[] FROMS = {R.id.st_from, R.id.nd_from, R.id.rd_from, R.id.th_from};
    static final int[] TOS = {R.id.st_to, R.id.nd_to, R.id.rd_to, R.id.th_to};
    static final int[] CURRENCIES = {R.id.st_currency, R.id.nd_currency, R.id.rd_currency, R.id.th_currency};
    static final int[] PRICES = {R.id.st_price_target, R.id.nd_price_target, R.id.rd_price_target, R.id.th_price_target};
    static final int[] DATES = {R.id.st_date, R.id.nd_date, R.id.rd_date, R.id.th_date};
    static final int[] RETURNS = {R.id.st_returnBox, R.id.nd_returnBox, R.id.rd_returnBox, R.id.th_returnBox};
    static final int[] RETURN_DATES = {R.id.st_dateRet, R.id.nd_dateRet, R.id.rd_dateRet, R.id.th_dateRet};

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void eachKindIsPlacedConfiguredAndSavedOnItsLastRoute() {
        // All four kinds run in one test method, so each pass clears the control and settings
        // preferences and the alarms left by the pass before.
        for (int kind = 0; kind < 4; kind++) {
            prefs("control").edit().clear().commit();
            prefs("settings").edit().clear().commit();
            ShadowAlarmManager.reset();

            int widgetId = place(kind);
            // A new widget's onUpdate must record its id under "widgetId", and its click must open
            // that kind's configuration screen.
            assertEquals(widgetId, prefs("control").getInt("widgetId", 0));
            shadowOf(widgets()).getViewFor(widgetId).performClick();
            assertEquals(SCREENS[kind].getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

            Activity screen = open(kind, widgetId).get();
            // serviceLock is set while a configuration screen is open, and it is checked again
            // after saving.
            assertTrue(prefs("control").getBoolean("serviceLock", false));
            assertEquals(153, ((Spinner) screen.findViewById(FROMS[kind])).getCount());
            // The currency follows the origin: LAS to YYC gives USD, and YYC to LAS gives CAD.
            pick(screen, FROMS[kind], "LAS");
            pick(screen, TOS[kind], "YYC");
            assertEquals("US Dollar (USD)", ((TextView) screen.findViewById(CURRENCIES[kind])).getText().toString());
            pick(screen, FROMS[kind], "YYC");
            pick(screen, TOS[kind], "LAS");
            assertEquals("Canadian Dollar (CAD)", ((TextView) screen.findViewById(CURRENCIES[kind])).getText().toString());
            check(screen, CHECKS[kind]);
            check(screen, RETURNS[kind]);
            type(screen, PRICES[kind], "350");
            pickDate(screen, DATES[kind], 10);
            pickDate(screen, RETURN_DATES[kind], 17);
            pickTime(screen, R.id.pr_check_time, 19, 45);
            // The picked 19:45 is shown in 12-hour form as "7:45 PM".
            assertEquals("7:45 PM", ((TextView) screen.findViewById(R.id.pr_check_time)).getText().toString());
            pickTime(screen, R.id.repeat_time, 6, 30);
            // A repeat of 1 day plus 6:30 must give ((24 + 6) × 60 + 30) × 60 × 1000 = 109,800,000
            // ms, checked on the alarm below.
            type(screen, R.id.repeat_day, "1");
            save(screen);

            String route = Integer.toString(kind);
            Calendar departure = Calendar.getInstance();
            departure.add(Calendar.DAY_OF_MONTH, 10);
            assertEquals("Calgary (YYC)", prefs("settings").getString("from" + route + "_name", null));
            assertEquals("Las Vegas (LAS)", prefs("settings").getString("to" + route + "_name", null));
            assertEquals("Canadian Dollar (CAD)", prefs("settings").getString("curr" + route, null));
            assertTrue(prefs("settings").getBoolean("Enable_" + route, false));
            assertTrue(prefs("settings").getBoolean("Return_" + route, false));
            assertEquals(350f, prefs("settings").getFloat("PriceTr_" + route, 0), 0);
            assertEquals(departure.get(Calendar.DAY_OF_MONTH), prefs("settings").getInt("day" + route, 0));
            // Calendar months count from 0, so the stored month is expected to be one higher.
            assertEquals(departure.get(Calendar.MONTH) + 1, prefs("settings").getInt("month" + route, 0));

            Intent check = shadowOf(app()).getNextStartedService();
            assertEquals(UpdateWidgetService.class.getName(), check.getComponent().getClassName());
            assertArrayEquals(new int[] {widgetId}, check.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
            ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.triggerAtTime);
            assertEquals(19, at.get(Calendar.HOUR_OF_DAY));
            assertEquals(45, at.get(Calendar.MINUTE));
            assertEquals(((24 + 6) * 60 + 30) * 60 * 1000L, alarm.interval);
            // After saving, widget_exist holds the kind, which the providers' onUpdate compares
            // against, and currWidgetID holds the widget's id.
            assertEquals(kind, prefs("control").getInt("widget_exist", -1));
            assertEquals(widgetId, prefs("control").getInt("currWidgetID", 0));
            // Saving releases serviceLock, then finishes the screen with RESULT_OK.
            assertFalse(prefs("control").getBoolean("serviceLock", true));
            assertTrue(screen.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        }
    }

    @Test
    public void badSavesAreRefusedAndNothingIsStored() {
        // The refusals are listed in the order the fault index triggers them. Fault 0 leaves no
        // route enabled, and fault 1 uses YYC at both ends. Fault 2 puts the return on day 4,
        // before the outbound on day 5, and fault 3 asks for a repeat of 3:59, under 4 hours.
        String[] refusals = {"Please enable at least one route.", "Origin and Destination airport cannot be the same!",
                "Return date cannot be earlier than depature date!",
                "To avoid overloading network server, maximum update frequency is limited to every 4 hours."};
        for (int fault = 0; fault < refusals.length; fault++) {
            // A new widget is placed for each fault. After each refusal, the settings preferences
            // must stay empty, no service must be started and the screen must stay open.
            Activity screen = open(0, place(0)).get();
            pick(screen, R.id.st_from, "YYC");
            pick(screen, R.id.st_to, fault == 1 ? "YYC" : "YYZ");
            if (fault != 0) {
                check(screen, R.id.st_checkbox);
            }
            if (fault == 2) {
                check(screen, R.id.st_returnBox);
                pickDate(screen, R.id.st_date, 5);
                pickDate(screen, R.id.st_dateRet, 4);
            }
            if (fault == 3) {
                pickTime(screen, R.id.repeat_time, 3, 59);
            }
            save(screen);
            assertEquals(refusals[fault], dialogMessage());
            assertTrue(prefs("settings").getAll().isEmpty());
            assertEquals(-1, prefs("control").getInt("widget_exist", -1));
            assertNull(shadowOf(app()).getNextStartedService());
            assertFalse(screen.isFinishing());
        }
    }

    @Test
    public void aSecondWidgetIsRefused() {
        // A saved kind-2 widget exists, so opening a kind-0 widget's screen must show the refusal
        // dialog. Confirming it closes that screen and leaves the kind-2 state untouched.
        int first = saved(2, "0");
        int second = place(0);
        Activity screen = open(0, second).get();
        assertEquals("Only One Widget Allowed!", shadowOf(dialog()).getTitle().toString());
        confirm();
        assertTrue(screen.isFinishing());
        assertEquals(first, prefs("control").getInt("currWidgetID", 0));
        assertEquals(2, prefs("control").getInt("widget_exist", -1));
    }

    @Test
    public void aKnownAdBlockerStopsTheScreenWhenTesterIsSet() {
        // Setting tester to "true" enables the ad-blocker check, and a known ad-blocking package
        // is then installed so that the check finds it.
        prefs("services").edit().putString("tester", "true").commit();
        PackageInfo blocker = new PackageInfo();
        blocker.packageName = "org.adaway";
        blocker.versionName = "4.0";
        shadowOf(app().getPackageManager()).installPackage(blocker);
        Activity screen = open(1, place(1)).get();
        assertEquals("Ads blocking suspected!", shadowOf(dialog()).getTitle().toString());
        // The refusal leaves serviceLock false, so the check service is not held back.
        assertFalse(prefs("control").getBoolean("serviceLock", false));
        confirm();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backDisablesANewWidgetAndResumesAnExistingOne() {
        // Going back on a widget that was never saved must mark it "DISABLED" and release
        // serviceLock.
        int fresh = place(3);
        Activity screen = open(3, fresh).get();
        screen.onBackPressed();
        assertEquals("DISABLED", shown(fresh, R.id.dateview));
        assertFalse(prefs("control").getBoolean("serviceLock", true));
        assertTrue(screen.isFinishing());

        saved(1, "0");
        // Reopening a saved widget's screen without a widget id suspends monitoring with a toast.
        // Going back resumes it with a second toast.
        screen = open(1, null).get();
        assertEquals("fare monitor suspended...", ShadowToast.getTextOfLatestToast());
        screen.onBackPressed();
        assertEquals("fare monitor activated...", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs("control").getBoolean("serviceLock", true));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void tappingTheWidgetReopensItsScreenAndSuspendsMonitoring() throws Exception {
        int widgetId = saved(0, "0");
        // The alarm's intent is captured before the tap, so it can be run while the reopened
        // screen holds serviceLock.
        Intent scheduled = shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent();
        shadowOf(widgets()).getViewFor(widgetId).performClick();
        Intent tap = shadowOf(app()).getNextStartedActivity();
        Activity screen = start(tap).get();
        assertTrue(prefs("control").getBoolean("serviceLock", false));
        assertEquals("Calgary (YYC)", ((Spinner) screen.findViewById(R.id.st_from)).getSelectedItem());

        runService(scheduled);
        // While serviceLock is held, the scheduled check must write no result file.
        assertFalse(new File(app().getFilesDir(), "result0").exists());
        screen.onBackPressed();
        assertFalse(prefs("control").getBoolean("serviceLock", true));
    }

    @Test
    public void removingTheWidgetCleansUp() throws Exception {
        // A target of 9999 is above the fare, so the check raises one alert, which the delete must
        // then clear.
        int widgetId = saved(0, "9999");
        runStartedService();
        assertEquals(1, shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).size());

        // The delete broadcast must cancel every alarm, empty both preference files, delete
        // result0, remove the notification and stop the check service.
        shadowOf(widgets()).getAppWidgetProviderFor(widgetId).onReceive(app(),
                new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertTrue(prefs("control").getAll().isEmpty());
        assertTrue(prefs("settings").getAll().isEmpty());
        assertFalse(new File(app().getFilesDir(), "result0").exists());
        assertEquals(0, shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).size());
        assertEquals(UpdateWidgetService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }
}
