package com.pelvitec.monitorwestjetfares;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Plays the home screen's and the phone's parts for the tests, as HomeScreen does for the start. */
class Phone {
    /**
     * These three arrays are indexed by widget kind 0 to 3 and must stay in the same order.
     */
    static final Class<?>[] PROVIDERS = {MyWidgetProvider0.class, MyWidgetProvider1.class, MyWidgetProvider2.class, MyWidgetProvider3.class};
    static final Class<?>[] SCREENS = {WidgetCfgActivity0.class, WidgetCfgActivity1.class, WidgetCfgActivity2.class, WidgetCfgActivity3.class};
    static final int[] LAYOUTS = {R.layout.widget_layout0, R.layout.widget_layout1, R.layout.widget_layout2, R.layout.widget_layout3};

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs(String name) {
        return app().getSharedPreferences(name, 0);
    }

    static AppWidgetManager widgets() {
        return AppWidgetManager.getInstance(app());
    }

    /** Places a widget of the kind: the host binds it and calls its provider's onUpdate. */
    @SuppressWarnings("unchecked")
    static int place(int kind) {
        return shadowOf(widgets()).createWidget((Class<? extends AppWidgetProvider>) PROVIDERS[kind], LAYOUTS[kind]);
    }

    /** The launcher's configure intent for a new widget, or the widget's own click when widgetId is null. */
    static ActivityController<Activity> open(int kind, Integer widgetId) {
        // The action is ACTION_APPWIDGET_CONFIGURE in both cases; only the id extra differs.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app(), SCREENS[kind]);
        if (widgetId != null) {
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        }
        return start(intent);
    }

    /** Starts the activity an intent that the app sent names. */
    @SuppressWarnings("unchecked")
    static ActivityController<Activity> start(Intent intent) {
        try {
            // setup() runs create, start and resume, so the screen's start-up checks have run when
            // this returns.
            return Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Selects the airport with this code in a spinner, as a tap would. */
    static void pick(Activity screen, int spinnerId, String code) {
        String[] airports = app().getResources().getStringArray(R.array.airports);
        int index = 0;
        // With no entry ending in "(code)", the index runs past the array and throws
        // ArrayIndexOutOfBoundsException.
        while (!airports[index].endsWith("(" + code + ")")) {
            index++;
        }
        ((Spinner) screen.findViewById(spinnerId)).setSelection(index);
        // Idling the main looper lets selection listeners, such as the currency update, run before
        // the next step.
        idle();
    }

    static void type(Activity screen, int viewId, String text) {
        ((EditText) screen.findViewById(viewId)).setText(text);
    }

    static void check(Activity screen, int checkBoxId) {
        ((CheckBox) screen.findViewById(checkBoxId)).setChecked(true);
    }

    /** Taps a picker's button and confirms the time picked in its dialog. */
    static void pickTime(Activity screen, int buttonId, int hour, int minute) {
        click(screen, buttonId);
        TimePicker picker = (TimePicker) shadowOf(dialog()).getView();
        picker.setHour(hour);
        picker.setMinute(minute);
        confirm();
    }

    /** Taps a date button and confirms the date picked in its dialog, days from today. */
    static void pickDate(Activity screen, int buttonId, int daysFromToday) {
        click(screen, buttonId);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, daysFromToday);
        ((DatePicker) shadowOf(dialog()).getView()).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        confirm();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String dialogMessage() {
        return shadowOf(dialog()).getMessage().toString();
    }

    static void confirm() {
        // Only the positive button is pressed, so dialogs with a single OK button close through
        // here too.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps the screen's Save button. */
    static void save(Activity screen) {
        ArrayList<View> found = new ArrayList<>();
        // Views are matched by text containing "Save", case ignored, and the first one found is
        // tapped.
        screen.getWindow().getDecorView().findViewsWithText(found, "Save", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle();
    }

    /** Places a widget of the kind and saves its first route, Calgary to Toronto, from its screen. */
    static int saved(int kind, String priceTarget) {
        int widgetId = place(kind);
        Activity screen = open(kind, widgetId).get();
        pick(screen, R.id.st_from, "YYC");
        pick(screen, R.id.st_to, "YYZ");
        check(screen, R.id.st_checkbox);
        type(screen, R.id.st_price_target, priceTarget);
        save(screen);
        return widgetId;
    }

    static void click(Activity screen, int viewId) {
        screen.findViewById(viewId).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the service for the next intent that the app started. */
    static void runStartedService() {
        runService(shadowOf(app()).getNextStartedService());
    }

    static void runService(Intent intent) {
        // handleIntent() runs the service's work on this thread, so results are written when this
        // returns.
        Robolectric.buildIntentService(UpdateWidgetService.class, intent).create().handleIntent();
    }

    static String shown(int widgetId, int viewId) {
        // The view the host last drew for the widget.
        View view = shadowOf(widgets()).getViewFor(widgetId);
        return ((TextView) view.findViewById(viewId)).getText().toString();
    }

    static List<String> result(int route) throws Exception {
        // File result<route> in the app's files dir holds one line per result row; route is
        // 0-based.
        return Files.readAllLines(new File(app().getFilesDir(), "result" + route).toPath());
    }
}
