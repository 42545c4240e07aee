/*
 * Runs as a Robolectric test that acts as a home screen host. It finds the receiver
 * MyWidgetProvider plus the kind number, reads the appwidget-provider XML named in that receiver's
 * meta-data, and creates a widget from that XML's initial layout through the shadow
 * AppWidgetManager. It then starts the configure activity with the new widget id, and prints the
 * app's own labelled views from both view trees.
 */
package com.pelvitec.monitorwestjetfares;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The home screen's part, with Robolectric as the phone: places a widget of kind -Dkind through
 * AppWidgetManager, sends the launcher's configure intent to the screen its appwidget-provider
 * names, and prints what the screen and the widget show. A host example, not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreen {
    /**
     * The namespace URI is needed so that the parser can find android:initialLayout and
     * android:configure by attribute name.
     */
    static final String ANDROID = "http://schemas.android.com/apk/res/android";

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager packageManager = context.getPackageManager();
        // Integer.getInteger reads the system property, so -Dkind=2 gives MyWidgetProvider2 and no
        // property gives MyWidgetProvider0. GET_META_DATA is needed because without it the
        // meta-data is not filled in and loadXmlMetaData returns null.
        ActivityInfo provider = packageManager.getReceiverInfo(new ComponentName(context,
                MyWidgetProvider0.class.getPackage().getName() + ".MyWidgetProvider" + Integer.getInteger("kind", 0)),
                PackageManager.GET_META_DATA);
        XmlResourceParser info = provider.loadXmlMetaData(packageManager, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        // Moves the parser to the root start tag, since attribute reads only apply while the
        // parser is on a start tag.
        while (info.next() != XmlResourceParser.START_TAG) {
        }
        // A missing initialLayout reads as resource id 0.
        int widgetId = shadowOf(AppWidgetManager.getInstance(context)).createWidget(
                (Class<? extends AppWidgetProvider>) Class.forName(provider.name),
                info.getAttributeResourceValue(ANDROID, "initialLayout", 0));

        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClassName(context, info.getAttributeValue(ANDROID, "configure"))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // setup() drives the activity through create, start and resume, so its views are filled
        // before they are printed.
        Activity screen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(
                configure.getComponent().getClassName()), configure).setup().get();

        System.out.println("== " + screen.getClass().getSimpleName() + " for widget " + widgetId);
        print(screen.getWindow().getDecorView());
        System.out.println("== widget " + widgetId);
        print(shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widgetId));
    }

    static void print(View view) {
        // Views without an id have View.NO_ID (-1), so the check skips them before
        // getResourcePackageName could fail. It also skips ids from the framework's package.
        if (view.getId() > 0 && view.getResources().getResourcePackageName(view.getId()).equals(view.getContext().getPackageName())) {
            Object shown = view instanceof Spinner ? ((Spinner) view).getSelectedItem()
                    : view instanceof TextView ? ((TextView) view).getText() : "";
            System.out.println(view.getResources().getResourceEntryName(view.getId()) + ": " + shown);
        }
        // A Spinner is a ViewGroup, but its children are adapter item views, so only its selected
        // item is printed above.
        if (view instanceof ViewGroup && !(view instanceof Spinner)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
