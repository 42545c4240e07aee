/*
 * Configures a home-screen fare-monitor widget for two routes, with the st fields holding route 0
 * and the nd fields route 1, and persists them to the "settings" preferences. onCreate refuses to
 * continue when a valid widget id arrives while a widget is already recorded, or when ad blocking
 * is detected; in either case it shows a blocking dialog whose OK finishes the activity. Otherwise
 * onCreate sets the "control" flag serviceLock, loads an interstitial ad, fills the views from
 * stored settings and binds the spinner listeners. Pickers and listeners then update the fields,
 * and save_done validates them, commits everything, clears serviceLock, refreshes and schedules
 * the widget through MyWidgetProvider1 and returns RESULT_OK. onBackPressed and onStop (unless
 * ResViewActive is set) release serviceLock, onRestart takes it again, and onDestroy deletes the
 * widget id unless save_done succeeded.
 */
package com.pelvitec.monitorwestjetfares;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Screen state lives in the fields below, written by onCreate, the pickers and the spinner
 * listeners and read back by save_done. The exceptions are the check boxes, price targets and
 * repeat-day text, which save_done reads straight from their views.
 */
public class WidgetCfgActivity1 extends Activity {

    /**
     * Buttons that open the departure and return date pickers for each route; their text is set
     * from the matching day, month and year fields.
     */
    Button stDateButton;
    Button stDateReturnButton;
    Button ndDateButton;
    Button ndDateReturnButton;

    /**
     * Open the check-time and repeat-interval pickers and show the current choice as text.
     */
    Button checkTimeButton;
    Button repeatTimeButton;

    /**
     * Open ResultActivity for route 0 or 1; onCreate restores their text, size, colour and style
     * from stored settings.
     */
    Button stResultButton;
    Button ndResultButton;

    /**
     * Departure date of route 0 with a 1-based month (1 to 12); the Calendar and DatePicker calls
     * subtract 1 because both count months from 0.
     */
    int stDay;
    int stMonth;
    int stYear;

    /**
     * Return date of route 0 in the same 1-based form; save_done compares it with the departure
     * only when the route's return box is ticked.
     */
    int stReturnDay;
    int stReturnMonth;
    int stReturnYear;

    /**
     * Today's date, taken in onCreate and used as the default for any date not yet stored.
     */
    int currentYear;
    int currentMonth;
    int currentDay;

    /**
     * Departure date of route 1, 1-based month as for route 0.
     */
    int ndDay;
    int ndMonth;
    int ndYear;

    /**
     * Return date of route 1, checked only when route 1 is enabled and its return box is ticked.
     */
    int ndReturnDay;
    int ndReturnMonth;
    int ndReturnYear;

    /**
     * Spinner positions of route 0, stored as "from0" and "to0" and passed to
     * FareUtils.currencyName; if they are equal on an enabled route, save_done refuses to save.
     */
    int stFromIndex;
    int stToIndex;

    /**
     * Displayed airport names, set only by the spinner listeners, so save_done stores whatever the
     * listeners last recorded.
     */
    String stFromName;
    String stToName;

    /**
     * Currency text derived from each route's origin position.
     */
    String stCurrency;
    String ndCurrency;

    /**
     * Spinner positions of route 1, stored as "from1" and "to1".
     */
    int ndFromIndex;
    int ndToIndex;

    String ndFromName;
    String ndToName;

    /**
     * Scratch value read only within onCreate while restoring each spinner selection.
     */
    int spinnerIndex;
    Spinner stFromSpinner;
    Spinner stToSpinner;
    TextView stCurrencyView;

    Spinner ndFromSpinner;
    Spinner ndToSpinner;
    TextView ndCurrencyView;

    /**
     * Repeat interval from the 24-hour picker; save_done rejects hours below 4 when the repeat-day
     * count is 0.
     */
    int repeatHour;
    int repeatMinute;

    /**
     * Check time as a 24-hour hour (0 to 23) and minute, fed back to the time picker when it
     * opens.
     */
    int checkHour;
    int checkMinute;

    /**
     * 12-hour display pieces built from checkHour and checkMinute and stored, so onCreate can show
     * the button text without recomputing it.
     */
    String checkHourText;
    String checkMinuteText;
    String checkAmPm;

    Toast toast;
    /**
     * Starts invalid; onCreate replaces it from the launching intent or from the stored "widgetId"
     * control value.
     */
    int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    /**
     * Set true only when save_done succeeds; while it is false, onDestroy deletes widgetId and
     * reports RESULT_CANCELED.
     */
    Boolean finished = false;

    /**
     * Once set it stays true for the rest of the activity, even if the user later picks the
     * original time again.
     */
    Boolean checkTimeChanged = false;
    /**
     * Value of the control key "widget_exist": -1 when no widget has been recorded, and 1 once
     * save_done has set up a new widget.
     */
    int widgetExists;

    /**
     * Latest dialog shown. onCreate seeds it with an empty dialog, so onDestroy can call isShowing
     * on it even when no real dialog appeared.
     */
    AlertDialog dialog;
    /**
     * Created in every onCreate but loaded only when no blocking dialog is shown. onBackPressed
     * and the reconfigure path of save_done show it if it has loaded, and closing it finishes the
     * activity.
     */
    InterstitialAd adInterstitial;

    /**
     * Attaches the listener that keeps route 0's origin fields and currency label in step with the
     * spinner; onCreate calls it after the stored selection is set.
     */
    void bindStFromSpinner() {
        stFromSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                ((TextView) parent.getChildAt(0)).setTextSize(16);
                stFromIndex = pos;
                stFromName = stFromSpinner.getSelectedItem().toString();
                // The currency follows the origin only, so changing just the destination leaves it
                // as it was.
                stCurrency = FareUtils.currencyName(stFromIndex);
                stCurrencyView.setText(stCurrency);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Tracks route 0's destination position and name; nothing is derived from the destination.
     */
    void bindStToSpinner() {
        stToSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                ((TextView) parent.getChildAt(0)).setTextSize(16);
                stToIndex = pos;
                stToName = stToSpinner.getSelectedItem().toString();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Route 1 counterpart of bindStFromSpinner, updating ndCurrency and its label.
     */
    void bindNdFromSpinner() {
        ndFromSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                ((TextView) parent.getChildAt(0)).setTextSize(16);
                ndFromIndex = pos;
                ndFromName = ndFromSpinner.getSelectedItem().toString();
                ndCurrency = FareUtils.currencyName(ndFromIndex);
                ndCurrencyView.setText(ndCurrency);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Route 1 counterpart of bindStToSpinner.
     */
    void bindNdToSpinner() {
        ndToSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                ((TextView) parent.getChildAt(0)).setTextSize(16);
                ndToIndex = pos;
                ndToName = ndToSpinner.getSelectedItem().toString();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Resets the route 1 result button to its default italic black 16 sp label, both on screen and
     * in the "ButText1" style keys, so onCreate shows the same defaults next time. It then opens
     * ResultActivity with route 1 in the "route" extra.
     */
    public void nd_showdetail(View view) {
        Intent resIntent = new Intent(this, ResultActivity.class);
        ndResultButton.setText("View Fare Check Details");
        ndResultButton.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
        ndResultButton.setTextSize(16);
        ndResultButton.setTextColor(Color.BLACK);
        SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("ButText1", "View Fare Check Details");
        editor.putInt("ButTextSize1", 16);
        editor.putInt("ButTextColor1", Color.BLACK);
        editor.putInt("ButTextStyle1", Typeface.ITALIC);
        // commit writes synchronously, so the reset is stored before ResultActivity starts.
        editor.commit();
        Bundle basket = new Bundle();
        basket.putInt("route", 1);
        resIntent.putExtras(basket);
        startActivity(resIntent);
    }

    /**
     * Leaving by Back releases serviceLock, then either confirms the existing monitor or marks the
     * widget being configured as disabled. finished stays false here, so onDestroy still deletes
     * widgetId.
     */
    @Override
    public void onBackPressed() {
        SharedPreferences control_prefs = getSharedPreferences("control", Context.MODE_PRIVATE);
        SharedPreferences.Editor control_editor = control_prefs.edit();
        control_editor.putBoolean("serviceLock", false);
        control_editor.commit();

        // widgetExists other than -1 means a widget was set up earlier, so its stored
        // configuration stays active.
        if(widgetExists != -1){
            toast = Toast.makeText(getApplicationContext(), "fare monitor activated...", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            // No widget has been recorded, so the widget for widgetId was never configured; its
            // layout is overwritten with a warning to remove it.
            RemoteViews widgetView = new RemoteViews(getPackageName(), R.layout.widget_layout1);
            widgetView.setTextViewText(R.id.dateview, "DISABLED");
            widgetView.setTextViewText(R.id.alertview_0, "Remove this now");
            widgetView.setTextViewText(R.id.priceview_0, "to avoid error!");
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
            widgetManager.updateAppWidget(widgetId, widgetView);
        }

        // A loaded ad is shown instead of leaving, and the AdListener's onAdClosed then finishes
        // the activity; otherwise the normal Back handling ends it.
        if (adInterstitial.isLoaded()) {
            adInterstitial.show();
        } else {
            super.onBackPressed();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widgetcfg1);
        // Placeholder so dialog is non-null for onDestroy even when no real dialog is ever shown.
        dialog = new AlertDialog.Builder(this).create();
        Boolean alertActive = false;

        // "control" holds cross-component flags (serviceLock, widget_exist, widgetId,
        // currWidgetID, ResViewActive), "settings" holds the route configuration, and "services"
        // supplies the stored location and the tester flag.
        SharedPreferences control_prefs = getSharedPreferences("control", Context.MODE_PRIVATE);
        SharedPreferences.Editor control_editor = control_prefs.edit();
        SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
        SharedPreferences prefs = getSharedPreferences("services", MODE_PRIVATE);

        // Each pattern matches a hosts-file line in which the loopback address is followed by at
        // least one character and then the given host fragment. find() searches anywhere in the
        // line, so text before the address does not prevent a match.
        Pattern pattern = Pattern.compile("127\\.0\\.0\\.1.+admob");
        Pattern pattern1 = Pattern.compile("127\\.0\\.0\\.1.+googlead");
        Pattern pattern2 = Pattern.compile("127\\.0\\.0\\.1.+gstatic");
        Pattern pattern3 = Pattern.compile("127\\.0\\.0\\.1.+doubleclick");

        Location currloc = new Location("flp");
        // A missing LAT or LNG falls back to the text "400", and the latitude is compared with 400
        // below to decide whether the ad request carries a location.
        double latitude = FareUtils.parseDoubleOrZero(prefs.getString("LAT", "400"));
        double longitude = FareUtils.parseDoubleOrZero(prefs.getString("LNG", "400"));
        currloc.setLatitude(latitude);
        currloc.setLongitude(longitude);
        // The ad object is created here, but loadAd runs only later, when no blocking dialog
        // appears.
        adInterstitial = new InterstitialAd(this);
        adInterstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        // 400 is the stored default when no location is known
        AdRequest adRequest = (latitude == 400) ? new AdRequest.Builder().build() : new AdRequest.Builder().setLocation(currloc).build();
        // Closing the interstitial, whether it was shown from onBackPressed or from save_done,
        // ends the activity.
        adInterstitial.setAdListener(new AdListener(){
            @Override
            public void onAdClosed() {
                finish();
            }
        });

        widgetExists = control_prefs.getInt("widget_exist", -1);

        // A widget host launch carries EXTRA_APPWIDGET_ID; extras without that key yield the
        // invalid default. Without extras, the id stored under "widgetId" is used when it is
        // non-zero; otherwise widgetId stays invalid.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        } else {
            if((control_prefs.getInt("widgetId", 0)) != 0) {
                widgetId = control_prefs.getInt("widgetId", 0);
            }
        }

        // A valid id while a widget is already recorded is refused. The dialog's OK finishes the
        // activity, and because finished stays false, onDestroy then deletes that id.
        if(widgetId != AppWidgetManager.INVALID_APPWIDGET_ID && widgetExists != -1) {
            alertActive = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Only One Widget Allowed!")
                    .setMessage("Only one widget is allowed at a time. Please remove the current one.")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            finish();
                        }
                    });
            dialog = builder.create();
            dialog.show();
        } else {
            // With the services flag "tester" set to "true", detection scans the installed
            // packages; otherwise it reads the hosts file. Only one of the two checks runs.
            if (prefs.getString("tester", "false").contentEquals("true")) {
                List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);
                for (int i = 0; i < packs.size(); i++) {
                    PackageInfo p = packs.get(i);
                    // A package counts only if its versionName is non-null and its name equals one
                    // of two names or contains the third; break stops after the first dialog, so
                    // at most one is shown.
                    if (p.versionName != null && (p.packageName.contentEquals("de.resolution.blockit") ||
                            p.packageName.contains("org.adaway") || p.packageName.contentEquals("org.adblockplus.android"))) {
                        alertActive = true;
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle("Ads blocking suspected!")
                                .setMessage("Please uninstall Ad blocking Apps to continue using this App.")
                                .setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface d, int id) {
                                        d.cancel();
                                        finish();
                                    }
                                });
                        dialog = builder.create();
                        dialog.show();
                        break;
                    }
                }
            } else {
                // Reads the hosts file line by line, and the first line matching any of the four
                // patterns shows the dialog and ends the loop. Any exception, for example an
                // unreadable file, is swallowed and leaves alertActive false, so the screen opens
                // normally.
                try {
                    String line;
                    BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("/etc/hosts")));
                    while ((line = reader.readLine()) != null) {
                        Matcher matcher = pattern.matcher(line);
                        Matcher matcher1 = pattern1.matcher(line);
                        Matcher matcher2 = pattern2.matcher(line);
                        Matcher matcher3 = pattern3.matcher(line);
                        if (matcher.find() || matcher1.find() || matcher2.find() || matcher3.find()) {
                            alertActive = true;
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle("Ads blocking suspected!")
                                    .setMessage("Please remove admob, googlead, gstatic and doubleclick" +
                                            " from the hosts file to continue using this App.")
                                    .setCancelable(false)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface d, int id) {
                                            d.cancel();
                                            finish();
                                        }
                                    });
                            dialog = builder.create();
                            dialog.show();
                            break;
                        }
                    }
                    reader.close();
                } catch (Exception e) {
                }
            }
        }

        // alertActive is true whenever a blocking dialog is up. In that case no ad is loaded, no
        // lock is taken, and none of the views or spinner fields below are initialised.
        if(!alertActive) {

            // Suspends monitoring while the screen is open; save_done, onBackPressed and onStop
            // clear the flag again.
            control_editor.putBoolean("serviceLock", true);
            control_editor.commit();
            // The request built earlier includes the location only when a latitude other than 400
            // was stored.
            adInterstitial.loadAd(adRequest);
            if (widgetExists != -1) {
                // Tells the user the existing monitor is paused while its settings are being
                // edited.
                toast = Toast.makeText(getApplicationContext(), "fare monitor suspended...", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }

            EditText stTarget = (EditText) findViewById(R.id.st_price_target);
            CheckBox stCheckbox = (CheckBox) findViewById(R.id.st_checkbox);
            CheckBox stReturnbox = (CheckBox) findViewById(R.id.st_returnBox);
            EditText ndTarget = (EditText) findViewById(R.id.nd_price_target);
            CheckBox ndCheckbox = (CheckBox) findViewById(R.id.nd_checkbox);
            CheckBox ndReturnbox = (CheckBox) findViewById(R.id.nd_returnBox);

            stFromSpinner = (Spinner) findViewById(R.id.st_from);
            stToSpinner = (Spinner) findViewById(R.id.st_to);
            stCurrencyView = (TextView) findViewById(R.id.st_currency);
            ndFromSpinner = (Spinner) findViewById(R.id.nd_from);
            ndToSpinner = (Spinner) findViewById(R.id.nd_to);
            ndCurrencyView = (TextView) findViewById(R.id.nd_currency);

            // Each stored spinner position defaults to 0. The index fields are set directly
            // because the name fields are filled in only by the listeners bound at the end.
            spinnerIndex = settings.getInt("from0", 0);
            stFromIndex = spinnerIndex;
            stFromSpinner.setSelection(spinnerIndex);

            spinnerIndex = settings.getInt("to0", 0);
            stToIndex = spinnerIndex;
            stToSpinner.setSelection(spinnerIndex);

            // Currency labels are set from the restored origin positions without waiting for a
            // listener.
            stCurrency = FareUtils.currencyName(stFromIndex);
            stCurrencyView.setText(stCurrency);

            spinnerIndex = settings.getInt("from1", 0);
            ndFromIndex = spinnerIndex;
            ndFromSpinner.setSelection(spinnerIndex);

            spinnerIndex = settings.getInt("to1", 0);
            ndToIndex = spinnerIndex;
            ndToSpinner.setSelection(spinnerIndex);

            ndCurrency = FareUtils.currencyName(ndFromIndex);
            ndCurrencyView.setText(ndCurrency);

            stResultButton = (Button) findViewById(R.id.st_result);
            ndResultButton = (Button) findViewById(R.id.nd_result);

            stCheckbox.setChecked(settings.getBoolean("Enable_0", false));
            stReturnbox.setChecked(settings.getBoolean("Return_0", false));
            // Float.toString gives text such as "250.0", and the regex removes the first dot and
            // everything after it to the end. So "250.0" and "250.75" both show as "250", and the
            // default 0.0 shows as "0".
            stTarget.setText(Float.toString(settings.getFloat("PriceTr_0", 0.0f)).replaceFirst("\\.\\S*$", ""));
            // Result-button style is stored per route, and the detail handlers reset it to these
            // same defaults.
            stResultButton.setText(settings.getString("ButText0", "View Fare Check Details"));
            stResultButton.setTextSize(settings.getInt("ButTextSize0", 16));
            stResultButton.setTextColor(settings.getInt("ButTextColor0", Color.BLACK));
            stResultButton.setTypeface(Typeface.DEFAULT, settings.getInt("ButTextStyle0", Typeface.ITALIC));
            ndCheckbox.setChecked(settings.getBoolean("Enable_1", false));
            ndReturnbox.setChecked(settings.getBoolean("Return_1", false));
            ndTarget.setText(Float.toString(settings.getFloat("PriceTr_1", 0.0f)).replaceFirst("\\.\\S*$", ""));
            ndResultButton.setText(settings.getString("ButText1", "View Fare Check Details"));
            ndResultButton.setTextSize(settings.getInt("ButTextSize1", 16));
            ndResultButton.setTextColor(settings.getInt("ButTextColor1", Color.BLACK));
            ndResultButton.setTypeface(Typeface.DEFAULT, settings.getInt("ButTextStyle1", Typeface.ITALIC));

            // Calendar.MONTH is 0-based, so one is added to match the 1-based month fields.
            final Calendar c = Calendar.getInstance();
            currentYear    = c.get(Calendar.YEAR);
            currentMonth   = c.get(Calendar.MONTH) + 1;
            currentDay     = c.get(Calendar.DAY_OF_MONTH);

            stDateButton         = findViewById(R.id.st_date);
            stDateReturnButton   = findViewById(R.id.st_dateRet);
            ndDateButton         = findViewById(R.id.nd_date);
            ndDateReturnButton   = findViewById(R.id.nd_dateRet);
            checkTimeButton      = findViewById(R.id.pr_check_time);
            repeatTimeButton     = findViewById(R.id.repeat_time);
            EditText repeatDay   = findViewById(R.id.repeat_day);

            // Check time defaults to hour 0, minute 0, shown as "12:00 am".
            checkHour = settings.getInt("hour", 0);
            checkMinute = settings.getInt("minute", 0);
            checkHourText = settings.getString("checkhour_str_ui", "12");
            checkMinuteText = settings.getString("checkmin_str_ui", "00");
            checkAmPm = settings.getString("checkampm_ui", "am");
            checkTimeButton.setText(checkHourText + ":" + checkMinuteText + " " + checkAmPm);

            // Repeat interval defaults to 4 hours, 0 minutes and 0 days, the smallest value
            // save_done accepts when the day count is 0.
            repeatHour = settings.getInt("repeat_hour", 4);
            repeatMinute = settings.getInt("repeat_min", 0);
            repeatDay.setText(Integer.toString(settings.getInt("repeat_day", 0)));
            repeatTimeButton.setText(repeatHour + " hours " + repeatMinute + " minutes");

            // Each date falls back to today when its key is missing.
            stDay = settings.getInt("day0", currentDay);
            stMonth = settings.getInt("month0", currentMonth);
            stYear = settings.getInt("year0", currentYear);

            stReturnDay = settings.getInt("dayRet0", currentDay);
            stReturnMonth = settings.getInt("monthRet0", currentMonth);
            stReturnYear = settings.getInt("yearRet0", currentYear);

            stDateButton.setText(stDay + " " + FareUtils.monthAbbreviation(stMonth) + " " + stYear);
            stDateReturnButton.setText(stReturnDay + " " + FareUtils.monthAbbreviation(stReturnMonth) + " " + stReturnYear);

            ndDay = settings.getInt("day1", currentDay);
            ndMonth = settings.getInt("month1", currentMonth);
            ndYear = settings.getInt("year1", currentYear);

            ndReturnDay = settings.getInt("dayRet1", currentDay);
            ndReturnMonth = settings.getInt("monthRet1", currentMonth);
            ndReturnYear = settings.getInt("yearRet1", currentYear);

            ndDateButton.setText(ndDay + " " + FareUtils.monthAbbreviation(ndMonth) + " " + ndYear);
            ndDateReturnButton.setText(ndReturnDay + " " + FareUtils.monthAbbreviation(ndReturnMonth) + " "
                    + ndReturnYear);
            // Listeners are attached after setSelection has restored each position.
            bindStFromSpinner();
            bindStToSpinner();
            bindNdFromSpinner();
            bindNdToSpinner();

        }

    }

    /**
     * Cleans up an unconfigured widget and any visible dialog before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (!finished) {
            // Delete the appWidget id that we don't need as we didn't finish
            // the configuration
            AppWidgetHost appWidgetHost = new AppWidgetHost(this, 1);
            appWidgetHost.deleteAppWidgetId(widgetId);
            // RESULT_CANCELED tells the widget host that configuration did not complete.
            setResult(RESULT_CANCELED);
        }
        // A dialog left showing when the activity is destroyed would leak its window, so it is
        // cancelled first.
        if (dialog.isShowing()) {
            dialog.cancel();
        }
        super.onDestroy();
    }

    /**
     * Releases serviceLock when the screen stops, unless the control flag ResViewActive is true,
     * in which case the lock stays in place.
     */
    @Override
    protected void onStop() {
        SharedPreferences control_prefs = getSharedPreferences("control", Context.MODE_PRIVATE);
        Boolean resultActive = control_prefs.getBoolean("ResViewActive", false);
        if(!resultActive) {
            SharedPreferences.Editor control_editor = control_prefs.edit();
            control_editor.putBoolean("serviceLock", false);
            control_editor.commit();
        }
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to the screen suspends monitoring again, as onCreate does.
        SharedPreferences.Editor control_editor = getSharedPreferences("control", Context.MODE_PRIVATE).edit();
        control_editor.putBoolean("serviceLock", true);
        control_editor.commit();
    }

    /**
     * Shows a 12-hour TimePicker seeded with the stored check time. OK updates checkHour,
     * checkMinute and the 12-hour display pieces; Cancel changes nothing.
     */
    public void pr_check_time_picker(View view) {
        final TimePicker timePicker = new TimePicker(this);
        timePicker.setIs24HourView(false);
        timePicker.setCurrentHour(checkHour);
        timePicker.setCurrentMinute(checkMinute);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Set update time")
                .setNegativeButton(android.R.string.cancel, null)
                .setView(timePicker)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // The Calendar is used only to derive AM or PM from the picker's
                                // 24-hour value.
                                final Calendar c = Calendar.getInstance();
                                c.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                                c.set(Calendar.MINUTE, timePicker.getCurrentMinute());

                                // Records any change to the check time. save_done passes the flag
                                // to scheduleUpdates as its last argument.
                                if(checkHour != timePicker.getCurrentHour() || checkMinute != timePicker.getCurrentMinute()) {
                                    checkTimeChanged = true;
                                }
                                checkHour = timePicker.getCurrentHour();
                                checkMinute = timePicker.getCurrentMinute();

                                checkMinuteText = FareUtils.toTwoDigits(checkMinute);

                                // Example: hour 0 gives "12" AM, hour 9 gives "9" AM, hour 12
                                // gives "12" PM and hour 15 gives "3" PM. AM_PM is either AM or
                                // PM, so one of the two branches runs.
                                if (c.get(Calendar.AM_PM) == Calendar.AM) {
                                    checkAmPm = "AM";
                                    checkHourText = (checkHour == 0) ? "12" : Integer.toString(checkHour);
                                } else if (c.get(Calendar.AM_PM) == Calendar.PM) {
                                    checkAmPm = "PM";
                                    checkHourText = (checkHour == 12) ? "12" : Integer.toString(checkHour - 12);
                                }
                                checkTimeButton.setText(checkHourText + ":" + checkMinuteText + " " + checkAmPm);
                            }
                        });
        dialog = builder.create();
        dialog.show();
    }

    /**
     * The 24-hour view allows 0 to 23 hours. OK takes the picked values without checking the
     * minimum in the title, which only save_done enforces, and only when the repeat-day count is
     * 0; Cancel keeps the previous interval.
     */
    public void repeat_time_picker(View view) {
        final TimePicker timePicker = new TimePicker(this);
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(repeatHour);
        timePicker.setCurrentMinute(repeatMinute);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Minimium 4 hours")
                .setNegativeButton(android.R.string.cancel, null).setView(timePicker)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        repeatHour = timePicker.getCurrentHour();
                        repeatMinute = timePicker.getCurrentMinute();
                        repeatTimeButton.setText(repeatHour + " hours " + repeatMinute + " minutes");
                    }
                });
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Collects every field and view value into one editor, then runs four checks in order and
     * shows the dialog of the first one that fails. Nothing is committed until all checks pass, so
     * a rejected save leaves the stored settings unchanged and drops the edits.
     */
    public void save_done(View view) {
        SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);

        EditText repeatDay = (EditText) findViewById(R.id.repeat_day);
        int repeatDayInt = FareUtils.parseIntOrZero(repeatDay.getText().toString());

        EditText stTarget = (EditText) findViewById(R.id.st_price_target);
        CheckBox stCheckbox = (CheckBox) findViewById(R.id.st_checkbox);
        CheckBox stReturnbox = (CheckBox) findViewById(R.id.st_returnBox);
        Boolean stEnabled = stCheckbox.isChecked();
        Boolean stReturn = stReturnbox.isChecked();

        EditText ndTarget = (EditText) findViewById(R.id.nd_price_target);
        CheckBox ndCheckbox = (CheckBox) findViewById(R.id.nd_checkbox);
        CheckBox ndReturnbox = (CheckBox) findViewById(R.id.nd_returnBox);
        Boolean ndEnabled = ndCheckbox.isChecked();
        Boolean ndReturn = ndReturnbox.isChecked();

        SharedPreferences.Editor editor = settings.edit();
        // Keys ending in 0 belong to route 0 and those ending in 1 to route 1, matching what
        // onCreate reads back.
        editor.putInt("from0", stFromIndex);
        editor.putInt("to0", stToIndex);
        editor.putString("curr0", stCurrency);
        editor.putString("from0_name", stFromName);
        editor.putString("to0_name", stToName);
        editor.putInt("from1", ndFromIndex);
        editor.putInt("to1", ndToIndex);
        editor.putString("curr1", ndCurrency);
        editor.putString("from1_name", ndFromName);
        editor.putString("to1_name", ndToName);

        // Both the 24-hour values and the 12-hour display pieces are saved: onCreate shows the
        // pieces and seeds the picker from the values.
        editor.putString("checkhour_str_ui", checkHourText);
        editor.putString("checkmin_str_ui", checkMinuteText);
        editor.putString("checkampm_ui", checkAmPm);
        editor.putInt("hour", checkHour);
        editor.putInt("minute", checkMinute);

        editor.putInt("repeat_hour", repeatHour);
        editor.putInt("repeat_min", repeatMinute);
        editor.putInt("repeat_day", repeatDayInt);

        editor.putInt("day0", stDay);
        editor.putInt("month0", stMonth);
        // Besides the int fields, each date is also stored as FareUtils.toTwoDigits and
        // month-abbreviation strings, which onCreate does not read back.
        editor.putString("day0_dd", FareUtils.toTwoDigits(stDay));
        editor.putString("month0_dd", FareUtils.toTwoDigits(stMonth));
        editor.putString("month0_str", FareUtils.monthAbbreviation(stMonth));
        editor.putInt("year0", stYear);

        editor.putInt("dayRet0", stReturnDay);
        editor.putInt("monthRet0", stReturnMonth);
        editor.putString("dayRet0_dd", FareUtils.toTwoDigits(stReturnDay));
        editor.putString("monthRet0_dd", FareUtils.toTwoDigits(stReturnMonth));
        editor.putString("monthRet0_str", FareUtils.monthAbbreviation(stReturnMonth));
        editor.putInt("yearRet0", stReturnYear);

        editor.putInt("day1", ndDay);
        editor.putInt("month1", ndMonth);
        editor.putString("day1_dd", FareUtils.toTwoDigits(ndDay));
        editor.putString("month1_dd", FareUtils.toTwoDigits(ndMonth));
        editor.putString("month1_str", FareUtils.monthAbbreviation(ndMonth));
        editor.putInt("year1", ndYear);

        editor.putInt("dayRet1", ndReturnDay);
        editor.putInt("monthRet1", ndReturnMonth);
        editor.putString("dayRet1_dd", FareUtils.toTwoDigits(ndReturnDay));
        editor.putString("monthRet1_dd", FareUtils.toTwoDigits(ndReturnMonth));
        editor.putString("monthRet1_str", FareUtils.monthAbbreviation(ndReturnMonth));
        editor.putInt("yearRet1", ndReturnYear);

        // Each Calendar keeps the current time of day. Because a return Calendar is created after its
        // departure Calendar, equal dates give the return a later or equal instant, and after()
        // returns false, so same-day returns pass.
        final Calendar stDepartDateCal = Calendar.getInstance();
        stDepartDateCal.set(Calendar.YEAR, stYear);
        stDepartDateCal.set(Calendar.MONTH,stMonth-1);
        stDepartDateCal.set(Calendar.DAY_OF_MONTH, stDay);

        final Calendar stReturnDateCal = Calendar.getInstance();
        stReturnDateCal.set(Calendar.YEAR, stReturnYear);
        stReturnDateCal.set(Calendar.MONTH,stReturnMonth-1);
        stReturnDateCal.set(Calendar.DAY_OF_MONTH, stReturnDay);

        final Calendar ndDepartDateCal = Calendar.getInstance();
        ndDepartDateCal.set(Calendar.YEAR, ndYear);
        ndDepartDateCal.set(Calendar.MONTH,ndMonth-1);
        ndDepartDateCal.set(Calendar.DAY_OF_MONTH, ndDay);

        final Calendar ndReturnDateCal = Calendar.getInstance();
        ndReturnDateCal.set(Calendar.YEAR, ndReturnYear);
        ndReturnDateCal.set(Calendar.MONTH,ndReturnMonth-1);
        ndReturnDateCal.set(Calendar.DAY_OF_MONTH, ndReturnDay);

        editor.putBoolean("Enable_0", stEnabled);
        editor.putBoolean("Return_0", stReturn);
        editor.putFloat("PriceTr_0", FareUtils.parseFloatOrZero(stTarget.getText().toString()));
        editor.putBoolean("Enable_1", ndEnabled);
        editor.putBoolean("Return_1", ndReturn);
        editor.putFloat("PriceTr_1", FareUtils.parseFloatOrZero(ndTarget.getText().toString()));

        // Check 1: at least one route must be enabled.
        if(!stEnabled && !ndEnabled) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Error!")
                    .setMessage("Please enable at least one route.")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int id) {
                            d.cancel();
                        }
                    });
            dialog = builder.create();
            dialog.show();
        } else if((stEnabled && stFromIndex == stToIndex) || (ndEnabled && ndFromIndex == ndToIndex)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Error!")
                    .setMessage("Origin and Destination airport cannot be the same!")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int id) {
                            d.cancel();
                        }
                    });
            dialog = builder.create();
            dialog.show();
        } else if((stEnabled && stReturn && stDepartDateCal.after(stReturnDateCal)) || (ndEnabled && ndReturn && ndDepartDateCal.after(ndReturnDateCal))) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Error!")
                    .setMessage("Return date cannot be earlier than depature date!")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int id) {
                            d.cancel();
                        }
                    });
            dialog = builder.create();
            dialog.show();
        } else if(repeatDayInt == 0 && repeatHour < 4) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Error!")
                    .setMessage("To avoid overloading network server, maximum update frequency is limited to every 4 hours.")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int id) {
                            d.cancel();
                        }
                    });
            dialog = builder.create();
            dialog.show();
        } else {
            // All checks passed: the settings are committed first, so the new values are stored
            // before serviceLock is released and MyWidgetProvider1 is called.
            editor.commit();
            SharedPreferences control_prefs = getSharedPreferences("control", Context.MODE_PRIVATE);
            SharedPreferences.Editor control_editor = control_prefs.edit();
            control_editor.putBoolean("serviceLock", false);
            control_editor.commit();

            toast = Toast.makeText(getApplicationContext(), "fare monitor activated...", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            // resultValue stays empty on the reconfigure path; only the new-widget path adds the
            // id.
            Intent resultValue = new Intent();
            // Falls back to widgetId when no widget has been recorded yet, so the refresh targets
            // the widget that is about to be set up.
            int currentID = control_prefs.getInt("currWidgetID", widgetId);
            MyWidgetProvider1.updateWidget(getApplicationContext(), currentID);
            // A valid widgetId means a newly added widget. Its updates are scheduled with true, it
            // becomes the recorded widget, the stored fallback "widgetId" is reset to 0, and
            // RESULT_OK with the id completes the host's configuration.
            if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                MyWidgetProvider1.scheduleUpdates(getApplicationContext(), widgetId, true, checkTimeChanged);
                control_editor.putInt("currWidgetID", widgetId);
                control_editor.putInt("widget_exist", 1);
                control_editor.putInt("widgetId", 0);
                control_editor.commit();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                setResult(RESULT_OK, resultValue);
                // finished is set before finish(), so onDestroy keeps the widget id.
                finished = true;
                finish();
            } else {
                // No valid id: the recorded widget (currWidgetID, or 0 if none) is rescheduled
                // with false, and the interstitial, if loaded, is shown before the activity ends.
                MyWidgetProvider1.scheduleUpdates(getApplicationContext(), control_prefs.getInt("currWidgetID", 0), false, checkTimeChanged);
                setResult(RESULT_OK, resultValue);
                // Set before the ad is shown, so onDestroy will not delete widgetId when
                // onAdClosed finishes the activity.
                finished = true;
                if (adInterstitial.isLoaded()) {
                    adInterstitial.show();
                } else {
                    finish();
                }
            }
        }

    }

    /**
     * DatePicker months are 0-based, so the 1-based ndMonth is reduced by one here and the picked
     * month increased by one on OK. Cancel leaves the fields untouched.
     */
    public void showDatePickerDialog_nd(View view) {
        final DatePicker datePickerND = new DatePicker(this);
        datePickerND.init(ndYear, (ndMonth-1), ndDay, null);

        AlertDialog.Builder builderND = new AlertDialog.Builder(this);
        builderND.setTitle("Set Departure Date")
                .setNegativeButton(android.R.string.cancel, null)
                .setView(datePickerND)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                ndYear = datePickerND.getYear();
                                ndMonth = datePickerND.getMonth() + 1;    //returns range 0-11
                                ndDay = datePickerND.getDayOfMonth();
                                ndDateButton.setText(ndDay + " " +
                                        FareUtils.monthAbbreviation(ndMonth) + " " + ndYear);
                            }
                        });
        dialog = builderND.create();
        dialog.show();
    }

    /**
     * Same flow as the route 1 departure picker, writing route 0's departure fields.
     */
    public void showDatePickerDialog_st(View view) {
        final DatePicker datePicker = new DatePicker(this);
        datePicker.init(stYear, (stMonth-1), stDay, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Set Departure Date")
                .setNegativeButton(android.R.string.cancel, null)
                .setView(datePicker)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                stYear = datePicker.getYear();
                                stMonth = datePicker.getMonth() + 1;    //returns range 0-11
                                stDay = datePicker.getDayOfMonth();
                                stDateButton.setText(stDay + " " +
                                        FareUtils.monthAbbreviation(stMonth) + " " + stYear);
                            }
                        });
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Edits route 1's return date; the check against its departure happens only in save_done.
     */
    public void showDatePickerReturn_nd(View view) {
        final DatePicker datePickerND = new DatePicker(this);
        datePickerND.init(ndReturnYear, (ndReturnMonth-1), ndReturnDay, null);

        AlertDialog.Builder builderND = new AlertDialog.Builder(this);
        builderND.setTitle("Set Return Date")
                .setNegativeButton(android.R.string.cancel, null)
                .setView(datePickerND)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                ndReturnYear = datePickerND.getYear();
                                ndReturnMonth = datePickerND.getMonth() + 1;    //returns range 0-11
                                ndReturnDay = datePickerND.getDayOfMonth();
                                ndDateReturnButton.setText(ndReturnDay + " " +
                                        FareUtils.monthAbbreviation(ndReturnMonth) + " " + ndReturnYear);
                            }
                        });
        dialog = builderND.create();
        dialog.show();
    }

    /**
     * Edits route 0's return date with the same month shift and no check until save_done.
     */
    public void showDatePickerReturn_st(View view) {
        final DatePicker datePicker = new DatePicker(this);
        datePicker.init(stReturnYear, (stReturnMonth-1), stReturnDay, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Set Return Date")
                .setNegativeButton(android.R.string.cancel, null)
                .setView(datePicker)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                stReturnYear = datePicker.getYear();
                                stReturnMonth = datePicker.getMonth() + 1;    //returns range 0-11
                                stReturnDay = datePicker.getDayOfMonth();
                                stDateReturnButton.setText(stReturnDay + " " +
                                        FareUtils.monthAbbreviation(stReturnMonth) + " " + stReturnYear);
                            }
                        });
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Route 0 counterpart of nd_showdetail: resets the "ButText0" style keys and opens
     * ResultActivity with route 0.
     */
    public void st_showdetail(View view){
        Intent resIntent = new Intent(this,ResultActivity.class);
        stResultButton.setText("View Fare Check Details");
        stResultButton.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
        stResultButton.setTextSize(16);
        stResultButton.setTextColor(Color.BLACK);
        SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("ButText0", "View Fare Check Details");
        editor.putInt("ButTextSize0", 16);
        editor.putInt("ButTextColor0", Color.BLACK);
        editor.putInt("ButTextStyle0", Typeface.ITALIC);
        editor.commit();
        Bundle basket = new Bundle();
        basket.putInt("route", 0);
        resIntent.putExtras(basket);
        startActivity(resIntent);
    }

}
