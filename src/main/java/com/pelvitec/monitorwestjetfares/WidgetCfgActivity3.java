/*
 * Configures up to four fare-watch routes (numbered 0 to 3 and prefixed st, nd, rd and th in
 * fields) for a home-screen widget and writes them to the "settings" preferences. onCreate first
 * runs a one-widget check and an ad-blocking check; only if neither raises a dialog does it set
 * "serviceLock" to true in the "control" preferences, load saved values into the views and bind
 * the spinner listeners. Spinner listeners and picker dialogs write the shared fields, and
 * save_done validates those fields and commits them together with the text boxes and checkboxes.
 * serviceLock is cleared again by save_done, onBackPressed and onStop, and set again by onRestart.
 * An interstitial ad loaded in onCreate is shown on save or back, and closing it finishes the
 * activity.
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
 * The route prefix maps to a key suffix: st to 0, nd to 1, rd to 2 and th to 3. This suffix
 * appears in every preference key, in the "route" extra and in the result-button keys.
 */
public class WidgetCfgActivity3 extends Activity {

	// Global variables; some will be accessed in 4 routing listeners
	int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	/**
	 * widgetExists holds "widget_exist" from the control preferences, or -1 when that key is
	 * absent. The index fields are spinner positions, stored as from0..from3 and to0..to3, and
	 * they also pick the currency.
	 */
	int widgetExists, stFromIndex,ndFromIndex,rdFromIndex,thFromIndex,stToIndex,ndToIndex,rdToIndex, thToIndex;
	Spinner stFromSpinner, stToSpinner, ndFromSpinner, ndToSpinner, rdFromSpinner, rdToSpinner, thFromSpinner, thToSpinner;
	TextView stCurrencyView,ndCurrencyView,rdCurrencyView,thCurrencyView;
	Button stDateButton, stReturnDateButton, ndDateButton, ndReturnDateButton, rdDateButton, rdReturnDateButton, thDateButton, thReturnDateButton;
	Button stResultButton, ndResultButton, rdResultButton, thResultButton, repeatTimeButton, checkTimeButton;
	Toast toast;
	/**
	 * checkHour is 0 to 23 and comes from the picker's 24-hour value. repeatHour and repeatMinute
	 * are the update interval, not a time of day. pickedValue is only a scratch variable used
	 * while restoring spinners.
	 */
	int pickedValue,currentYear,currentMonth,currentDay,checkHour,checkMinute,repeatHour,repeatMinute;
	String stFromName, stToName, ndFromName, ndToName, rdFromName, rdToName, thFromName, thToName;
	/**
	 * The three check-time strings are the formatted pieces shown on checkTimeButton. They are
	 * saved as is, so the next onCreate can show them without reformatting.
	 */
	String stCurrency, ndCurrency, rdCurrency, thCurrency, checkHourText, checkMinuteText, checkAmPmText;
	/**
	 * All month fields are 1-based (1 = January). DatePicker and Calendar use 0-based months, so
	 * each conversion adds or subtracts 1.
	 */
	int stDepartYear,stDepartMonth,stDepartDay,stReturnYear,stReturnMonth,stReturnDay,ndDepartYear,ndDepartMonth,ndDepartDay,ndReturnYear,ndReturnMonth,ndReturnDay;
	int rdDepartYear,rdDepartMonth,rdDepartDay,rdReturnYear,rdReturnMonth,rdReturnDay,thDepartYear,thDepartMonth,thDepartDay,thReturnYear,thReturnMonth,thReturnDay;
	/**
	 * onDestroy reads this flag. If it is still false, the widget id is deleted and
	 * RESULT_CANCELED is set.
	 */
	Boolean saved = false; // true once settings are saved
	InterstitialAd interstitialAd;
	/**
	 * Holds the most recently created dialog, so onDestroy can cancel it if it is still showing.
	 * onCreate assigns a placeholder first, so the field is not null once onCreate has run.
	 */
	AlertDialog alertDialog;
	/**
	 * Becomes true once the check-time dialog changes the hour or minute, and never goes back to
	 * false during this activity. It is passed to scheduleUpdates.
	 */
	Boolean timeChanged = false;
	
	/**
	 * These listener classes share information with Global variables in main class
	 */
	void bindStFromListener() {
		// Route 0 origin listener. Each selection updates the index, the display name and the
		// currency, so save_done always reads the latest choice.
		stFromSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {

				((TextView) parent.getChildAt(0)).setTextSize(16);
				// The same position is saved as "from0", compared with stToIndex in save_done, and
				// used for the currency lookup.
				stFromIndex = position;
				stFromName = stFromSpinner.getSelectedItem().toString();

				// Currency depends only on the origin index, which is why the destination
				// listeners leave it alone.
				stCurrency = FareUtils.currencyName(stFromIndex);
				stCurrencyView.setText(stCurrency);
			
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	void bindStToListener() {
		// Route 0 destination listener. It records only the index and name, because currency
		// follows the origin.
		stToSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {

				((TextView) parent.getChildAt(0)).setTextSize(16);
				stToIndex = position;
				stToName = stToSpinner.getSelectedItem().toString();
			
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	void bindNdFromListener() {
		// Same pattern as route 0, writing the route 1 fields and updating ndCurrencyView.
		ndFromSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {

				((TextView) parent.getChildAt(0)).setTextSize(16);
				ndFromIndex = position;
				ndFromName = ndFromSpinner.getSelectedItem().toString();

				ndCurrency = FareUtils.currencyName(ndFromIndex);
				ndCurrencyView.setText(ndCurrency);
			
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	void bindNdToListener() {
		// Route 1 destination listener. It only records the index and name.
		ndToSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {

				((TextView) parent.getChildAt(0)).setTextSize(16);
				ndToIndex = position;
				ndToName = ndToSpinner.getSelectedItem().toString();
			
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	void bindRdFromListener() {
		// Route 2 origin listener. It also refreshes the route 2 currency label.
		rdFromSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {

				((TextView) parent.getChildAt(0)).setTextSize(16);
				rdFromIndex = position;
				rdFromName = rdFromSpinner.getSelectedItem().toString();

				rdCurrency = FareUtils.currencyName(rdFromIndex);
				rdCurrencyView.setText(rdCurrency);
			
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	void bindRdToListener() {
		// Route 2 destination listener. It has no currency side effect.
		rdToSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {

				((TextView) parent.getChildAt(0)).setTextSize(16);
				rdToIndex = position;
				rdToName = rdToSpinner.getSelectedItem().toString();
			
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	void bindThFromListener() {
		// Route 3 origin listener. It updates thCurrency, which save_done writes as "curr3".
		thFromSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {

				((TextView) parent.getChildAt(0)).setTextSize(16);
				thFromIndex = position;
				thFromName = thFromSpinner.getSelectedItem().toString();

				thCurrency = FareUtils.currencyName(thFromIndex);
				thCurrencyView.setText(thCurrency);
			
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	void bindThToListener() {
		// Route 3 destination listener. It records index and name for the equality check in
		// save_done.
		thToSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {

				((TextView) parent.getChildAt(0)).setTextSize(16);
				thToIndex = position;
				thToName = thToSpinner.getSelectedItem().toString();
			
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
	
	/**
	 * Show results details when clicking on results button
	 */
	public void st_showdetail(View view) {
		// Resets the button to its plain italic black look and persists that look under the
		// suffix-0 keys, so onCreate restores the same appearance next time. commit is
		// synchronous, so the values are written before ResultActivity starts. The "route" extra
		// of 0 selects which route the details screen shows.
		Intent intent = new Intent(this, ResultActivity.class);
		stResultButton.setText("View Fare Check Details");
		stResultButton.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
		stResultButton.setTextSize(16);
		stResultButton.setTextColor(Color.BLACK);	
		SharedPreferences pref = getSharedPreferences("settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();	
		editor.putString("ButText0", "View Fare Check Details");
		editor.putInt("ButTextSize0", 16);
		editor.putInt("ButTextColor0", Color.BLACK);
		editor.putInt("ButTextStyle0", Typeface.ITALIC);
		editor.commit();
        Bundle extras = new Bundle();
        extras.putInt("route", 0);
        intent.putExtras(extras);
        startActivity(intent);
	}

	public void nd_showdetail(View view) {
		// Route 1 variant: it writes the suffix-1 button keys and sends route 1.
		Intent intent = new Intent(this, ResultActivity.class);
		ndResultButton.setText("View Fare Check Details");
		ndResultButton.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
		ndResultButton.setTextSize(16);
		ndResultButton.setTextColor(Color.BLACK);
		SharedPreferences pref = getSharedPreferences("settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("ButText1", "View Fare Check Details");
		editor.putInt("ButTextSize1", 16);
		editor.putInt("ButTextColor1", Color.BLACK);
		editor.putInt("ButTextStyle1", Typeface.ITALIC);
		editor.commit();
        Bundle extras = new Bundle();
        extras.putInt("route", 1);
        intent.putExtras(extras);
        startActivity(intent);
	}

	public void rd_showdetail(View view) {
		// Route 2 variant: it writes the suffix-2 button keys and sends route 2.
		Intent intent = new Intent(this, ResultActivity.class);
		rdResultButton.setText("View Fare Check Details");
		rdResultButton.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
		rdResultButton.setTextSize(16);
		rdResultButton.setTextColor(Color.BLACK);
		SharedPreferences pref = getSharedPreferences("settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("ButText2", "View Fare Check Details");
		editor.putInt("ButTextSize2", 16);
		editor.putInt("ButTextColor2", Color.BLACK);
		editor.putInt("ButTextStyle2", Typeface.ITALIC);
		editor.commit();
        Bundle extras = new Bundle();
        extras.putInt("route", 2);
        intent.putExtras(extras);
        startActivity(intent);
	}
	/**
	 * Route 3 variant: it writes the suffix-3 button keys and sends route 3.
	 */
	public void th_showdetail(View view) {
		Intent intent = new Intent(this, ResultActivity.class);
		thResultButton.setText("View Fare Check Details");
		thResultButton.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
		thResultButton.setTextSize(16);
		thResultButton.setTextColor(Color.BLACK);
		SharedPreferences pref = getSharedPreferences("settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("ButText3", "View Fare Check Details");
		editor.putInt("ButTextSize3", 16);
		editor.putInt("ButTextColor3", Color.BLACK);
		editor.putInt("ButTextStyle3", Typeface.ITALIC);
		editor.commit();
        Bundle extras = new Bundle();
        extras.putInt("route", 3);
        intent.putExtras(extras);
        startActivity(intent);
	}

	/**
	 * Set repeat period and daily check time
	 */
	public void repeat_time_picker(View view) {
		// A 24-hour picker is used so the hour field reads directly as a count of hours in the
		// interval. The "4 hours" title is only advice; the 4-hour rule is enforced in save_done,
		// and only when the repeat-day field is 0.
		final TimePicker picker = new TimePicker(this);
		picker.setIs24HourView(true);
		picker.setCurrentHour(repeatHour);
		picker.setCurrentMinute(repeatMinute);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle("Minimium 4 hours")
				.setNegativeButton(android.R.string.cancel, null).setView(picker)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				// Only the OK button writes the fields; Cancel has a null listener and leaves them
				// unchanged. The button text shows the raw numbers, for example "6 hours 30
				// minutes".
				repeatHour = picker.getCurrentHour();
				repeatMinute = picker.getCurrentMinute();
				repeatTimeButton.setText(repeatHour + " hours " + repeatMinute + " minutes");
			}
		});
		alertDialog = dialogBuilder.create();
		alertDialog.show();
	}
	
	public void pr_check_time_picker(View view) {
		// A 12-hour picker is shown, but getCurrentHour still returns 0 to 23, so checkHour stays
		// in 24-hour form.
		final TimePicker picker = new TimePicker(this);
		picker.setIs24HourView(false);
		picker.setCurrentHour(checkHour);
		picker.setCurrentMinute(checkMinute);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle("Set update time")
				.setNegativeButton(android.R.string.cancel, null).setView(picker)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// This Calendar is used only to find AM or PM for the picked hour; its date part
				// is today's and does not matter.
				Calendar c = Calendar.getInstance();
				c.set(Calendar.HOUR_OF_DAY, picker.getCurrentHour());
				c.set(Calendar.MINUTE, picker.getCurrentMinute());
				// The comparison runs before the fields are overwritten. Reopening the dialog and
				// pressing OK with the same time does not set timeChanged.
				if (checkHour != picker.getCurrentHour() || checkMinute != picker.getCurrentMinute()) {
					timeChanged = true;
				}
				checkHour = picker.getCurrentHour();
				checkMinute = picker.getCurrentMinute();
				// The minute is zero-padded so that, for example, 5 is meant to show as "05" on
				// the button.
				checkMinuteText = FareUtils.toTwoDigits(checkMinute);
				// Converts to 12-hour text. For example, hour 0 gives "12" with AM, 9 gives "9"
				// with AM, 12 gives "12" with PM, and 13 gives 13 - 12 = "1" with PM. So 13:05
				// shows as "1:05 PM".
				if (c.get(Calendar.AM_PM) == Calendar.AM) {
					checkAmPmText = "AM";
					checkHourText = checkHour == 0 ? "12" : Integer.toString(checkHour);
				} else if (c.get(Calendar.AM_PM) == Calendar.PM) {
					checkAmPmText = "PM";
					checkHourText = checkHour == 12 ? "12" : Integer.toString(checkHour - 12);
				}
				checkTimeButton.setText(checkHourText + ":" + checkMinuteText + " " + checkAmPmText);
			}
		});
		alertDialog = dialogBuilder.create();
		alertDialog.show();
	}
	
	/**
	 * Exit function screen and save all settings
	 */
	public void save_done(View v) {

		// Flow: read the widgets, stage every value in one editor, build comparable dates, then
		// run the checks in order. The first failing check shows a dialog and returns without
		// committing. Only if all checks pass is the editor committed, the monitor unlocked,
		// updates scheduled and the activity finished.
		SharedPreferences pref = getSharedPreferences("settings", Context.MODE_PRIVATE);
		
		EditText repeatDayText = (EditText) findViewById(R.id.repeat_day);
		// A 0 here, whatever text produced it, makes the 4-hour minimum below apply to repeatHour.
		int repeatDay = FareUtils.parseIntOrZero(repeatDayText.getText().toString());
		
		EditText stPriceTarget = (EditText) findViewById(R.id.st_price_target);
		CheckBox stCheckbox = (CheckBox) findViewById(R.id.st_checkbox);
		CheckBox stReturnBox = (CheckBox) findViewById(R.id.st_returnBox);
		Boolean stEnabled = stCheckbox.isChecked();
		Boolean stReturn = stReturnBox.isChecked();
		EditText ndPriceTarget = (EditText) findViewById(R.id.nd_price_target);
		CheckBox ndCheckbox = (CheckBox) findViewById(R.id.nd_checkbox);
		CheckBox ndReturnBox = (CheckBox) findViewById(R.id.nd_returnBox);
		Boolean ndEnabled = ndCheckbox.isChecked();
		Boolean ndReturn = ndReturnBox.isChecked();
		EditText rdPriceTarget = (EditText) findViewById(R.id.rd_price_target);
		CheckBox rdCheckbox = (CheckBox) findViewById(R.id.rd_checkbox);
		CheckBox rdReturnBox = (CheckBox) findViewById(R.id.rd_returnBox);
		Boolean rdEnabled = rdCheckbox.isChecked();
		Boolean rdReturn = rdReturnBox.isChecked();
		EditText thPriceTarget = (EditText) findViewById(R.id.th_price_target);
		CheckBox thCheckbox = (CheckBox) findViewById(R.id.th_checkbox);
		CheckBox thReturnBox = (CheckBox) findViewById(R.id.th_returnBox);
		Boolean thEnabled = thCheckbox.isChecked();
		Boolean thReturn = thReturnBox.isChecked();
		
		// Edits on this editor are written only by the commit in the success branch. If validation
		// fails, the staged values are dropped and the stored settings stay as they were.
		SharedPreferences.Editor editor = pref.edit();

		editor.putInt("from0",stFromIndex);
		editor.putInt("to0",stToIndex);
		editor.putString("curr0",stCurrency);
		editor.putString("from0_name",stFromName);
		editor.putString("to0_name",stToName);

		editor.putInt("from1",ndFromIndex);
		editor.putInt("to1",ndToIndex);
		editor.putString("curr1",ndCurrency);
		editor.putString("from1_name",ndFromName);
		editor.putString("to1_name",ndToName);

		editor.putInt("from2",rdFromIndex);
		editor.putInt("to2",rdToIndex);
		editor.putString("curr2",rdCurrency);
		editor.putString("from2_name",rdFromName);
		editor.putString("to2_name",rdToName);

		editor.putInt("from3",thFromIndex);
		editor.putInt("to3",thToIndex);
		editor.putString("curr3",thCurrency);
		editor.putString("from3_name",thFromName);
		editor.putString("to3_name",thToName);
		
		editor.putString("checkhour_str_ui",checkHourText);
		editor.putString("checkmin_str_ui",checkMinuteText);
		editor.putString("checkampm_ui",checkAmPmText);
		editor.putInt("hour",checkHour);
		editor.putInt("minute",checkMinute);
		
		editor.putInt("repeat_hour",repeatHour);
		editor.putInt("repeat_min",repeatMinute);
		
		editor.putInt("repeat_day",repeatDay);
	
		// Each date is stored in several forms: the raw int, a two-digit string and a month
		// abbreviation. Months are 1-based, so for example month 3 gives "03".
		editor.putInt("day0",stDepartDay);
		editor.putInt("month0",stDepartMonth);
		editor.putString("day0_dd",FareUtils.toTwoDigits(stDepartDay));
		editor.putString("month0_dd",FareUtils.toTwoDigits(stDepartMonth));
		editor.putString("month0_str",FareUtils.monthAbbreviation(stDepartMonth));
		editor.putInt("year0",stDepartYear);
		editor.putInt("dayRet0",stReturnDay);
		editor.putInt("monthRet0",stReturnMonth);
		editor.putString("dayRet0_dd",FareUtils.toTwoDigits(stReturnDay));
		editor.putString("monthRet0_dd",FareUtils.toTwoDigits(stReturnMonth));
		editor.putString("monthRet0_str",FareUtils.monthAbbreviation(stReturnMonth));
		editor.putInt("yearRet0",stReturnYear);
		editor.putInt("day1",ndDepartDay);
		editor.putInt("month1",ndDepartMonth);
		editor.putString("day1_dd",FareUtils.toTwoDigits(ndDepartDay));
		editor.putString("month1_dd",FareUtils.toTwoDigits(ndDepartMonth));
		editor.putString("month1_str",FareUtils.monthAbbreviation(ndDepartMonth));
		editor.putInt("year1",ndDepartYear);
		editor.putInt("dayRet1",ndReturnDay);
		editor.putInt("monthRet1",ndReturnMonth);
		editor.putString("dayRet1_dd",FareUtils.toTwoDigits(ndReturnDay));
		editor.putString("monthRet1_dd",FareUtils.toTwoDigits(ndReturnMonth));
		editor.putString("monthRet1_str",FareUtils.monthAbbreviation(ndReturnMonth));
		editor.putInt("yearRet1",ndReturnYear);
		editor.putInt("day2",rdDepartDay);
		editor.putInt("month2",rdDepartMonth);
		editor.putString("day2_dd",FareUtils.toTwoDigits(rdDepartDay));
		editor.putString("month2_dd",FareUtils.toTwoDigits(rdDepartMonth));
		editor.putString("month2_str",FareUtils.monthAbbreviation(rdDepartMonth));
		editor.putInt("year2",rdDepartYear);
		editor.putInt("dayRet2",rdReturnDay);
		editor.putInt("monthRet2",rdReturnMonth);
		editor.putString("dayRet2_dd",FareUtils.toTwoDigits(rdReturnDay));
		editor.putString("monthRet2_dd",FareUtils.toTwoDigits(rdReturnMonth));
		editor.putString("monthRet2_str",FareUtils.monthAbbreviation(rdReturnMonth));
		editor.putInt("yearRet2",rdReturnYear);
		editor.putInt("day3",thDepartDay);
		editor.putInt("month3",thDepartMonth);
		editor.putString("day3_dd",FareUtils.toTwoDigits(thDepartDay));
		editor.putString("month3_dd",FareUtils.toTwoDigits(thDepartMonth));
		editor.putString("month3_str",FareUtils.monthAbbreviation(thDepartMonth));
		editor.putInt("year3",thDepartYear);
		editor.putInt("dayRet3",thReturnDay);
		editor.putInt("monthRet3",thReturnMonth);
		editor.putString("dayRet3_dd",FareUtils.toTwoDigits(thReturnDay));
		editor.putString("monthRet3_dd",FareUtils.toTwoDigits(thReturnMonth));
		editor.putString("monthRet3_str",FareUtils.monthAbbreviation(thReturnMonth));
		editor.putInt("yearRet3",thReturnYear);
		
		// Each Calendar starts at the current moment and has only year, month and day replaced.
		// Month subtracts 1 because Calendar.MONTH is 0-based, so 3 becomes March. The return
		// Calendar is created after the depart Calendar, so its time of day is never earlier, and
		// a same-day trip does not count as "after".
		Calendar stDepartDateCal = Calendar.getInstance();
		stDepartDateCal.set(Calendar.YEAR,stDepartYear);
		stDepartDateCal.set(Calendar.MONTH,stDepartMonth-1);
		stDepartDateCal.set(Calendar.DAY_OF_MONTH,stDepartDay);
		Calendar stReturnDateCal = Calendar.getInstance();
		stReturnDateCal.set(Calendar.YEAR,stReturnYear);
		stReturnDateCal.set(Calendar.MONTH,stReturnMonth-1);
		stReturnDateCal.set(Calendar.DAY_OF_MONTH,stReturnDay);
		Calendar ndDepartDateCal = Calendar.getInstance();
		ndDepartDateCal.set(Calendar.YEAR,ndDepartYear);
		ndDepartDateCal.set(Calendar.MONTH,ndDepartMonth-1);
		ndDepartDateCal.set(Calendar.DAY_OF_MONTH,ndDepartDay);
		Calendar ndReturnDateCal = Calendar.getInstance();
		ndReturnDateCal.set(Calendar.YEAR,ndReturnYear);
		ndReturnDateCal.set(Calendar.MONTH,ndReturnMonth-1);
		ndReturnDateCal.set(Calendar.DAY_OF_MONTH,ndReturnDay);
		Calendar rdDepartDateCal = Calendar.getInstance();
		rdDepartDateCal.set(Calendar.YEAR,rdDepartYear);
		rdDepartDateCal.set(Calendar.MONTH,rdDepartMonth-1);
		rdDepartDateCal.set(Calendar.DAY_OF_MONTH,rdDepartDay);
		Calendar rdReturnDateCal = Calendar.getInstance();
		rdReturnDateCal.set(Calendar.YEAR,rdReturnYear);
		rdReturnDateCal.set(Calendar.MONTH,rdReturnMonth-1);
		rdReturnDateCal.set(Calendar.DAY_OF_MONTH,rdReturnDay);
		Calendar thDepartDateCal = Calendar.getInstance();
		thDepartDateCal.set(Calendar.YEAR,thDepartYear);
		thDepartDateCal.set(Calendar.MONTH,thDepartMonth-1);
		thDepartDateCal.set(Calendar.DAY_OF_MONTH,thDepartDay);
		Calendar thReturnDateCal = Calendar.getInstance();
		thReturnDateCal.set(Calendar.YEAR,thReturnYear);
		thReturnDateCal.set(Calendar.MONTH,thReturnMonth-1);
		thReturnDateCal.set(Calendar.DAY_OF_MONTH,thReturnDay);

		// Price targets go through parseFloatOrZero, and onCreate later shows them without their
		// fractional part.
		editor.putBoolean("Enable_0",stEnabled);
		editor.putBoolean("Return_0",stReturn);
		editor.putFloat("PriceTr_0",FareUtils.parseFloatOrZero(stPriceTarget.getText().toString()));
		editor.putBoolean("Enable_1",ndEnabled);
		editor.putBoolean("Return_1",ndReturn);
		editor.putFloat("PriceTr_1",FareUtils.parseFloatOrZero(ndPriceTarget.getText().toString()));
		editor.putBoolean("Enable_2",rdEnabled);
		editor.putBoolean("Return_2",rdReturn);
		editor.putFloat("PriceTr_2",FareUtils.parseFloatOrZero(rdPriceTarget.getText().toString()));
		editor.putBoolean("Enable_3",thEnabled);
		editor.putBoolean("Return_3",thReturn);
		editor.putFloat("PriceTr_3",FareUtils.parseFloatOrZero(thPriceTarget.getText().toString()));

		// Making sure at least one route is enabled
		if (stEnabled == false && ndEnabled == false && rdEnabled == false && thEnabled == false) {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setTitle("Error!")
					.setMessage("Please enable at least one route.")
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			alertDialog = dialogBuilder.create();
			alertDialog.show();
		} else if (stEnabled && stFromIndex == stToIndex || ndEnabled && ndFromIndex == ndToIndex || rdEnabled && rdFromIndex == rdToIndex || thEnabled && thFromIndex == thToIndex) // Making sure origin and destination airport are different
		{
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setTitle("Error!")
					.setMessage("Origin and Destination airport cannot be the same!")
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			alertDialog = dialogBuilder.create();
			alertDialog.show();
		} else if (stEnabled && stReturn && stDepartDateCal.after(stReturnDateCal) 
				|| ndEnabled && ndReturn && ndDepartDateCal.after(ndReturnDateCal) 
			    || rdEnabled && rdReturn && rdDepartDateCal.after(rdReturnDateCal)
			    || thEnabled && thReturn && thDepartDateCal.after(thReturnDateCal)) { // Making sure return date is not earlier than depart date
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setTitle("Error!")
					.setMessage("Return date cannot be earlier than depature date!")
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			alertDialog = dialogBuilder.create();
			alertDialog.show();
		} else if (repeatDay == 0 && repeatHour < 4) { // Making sure update interval is at least 4 hours
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setTitle("Error!")
					.setMessage("To avoid overloading network server, maximum update frequency is limited to every 4 hours.")
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			alertDialog = dialogBuilder.create();
			alertDialog.show();
		} else {
			// The settings are committed before serviceLock is cleared, so the monitor is not
			// released with the old values still stored.
			editor.commit();
			SharedPreferences control = getSharedPreferences("control", Context.MODE_PRIVATE);
			SharedPreferences.Editor controlEditor = control.edit();
			controlEditor.putBoolean("serviceLock", false);
			controlEditor.commit();
			toast = Toast.makeText(getApplicationContext(), "fare monitor activated...", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL,0,0);
			toast.show();
			Intent resultValue = new Intent();
			// Update widget that has been initialized previously
			MyWidgetProvider3.updateWidget(getApplicationContext(), control.getInt("currWidgetID", widgetId));
			// A valid widgetId means this launch came from placing a widget: it is recorded as
			// current, the pending id is reset to 0, and the host gets the id back in the result.
			if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				// The true flag marks a newly placed widget. timeChanged tells scheduleUpdates
				// whether the check time was changed in this session.
				MyWidgetProvider3.scheduleUpdates(getApplicationContext(), widgetId, true, timeChanged);
				controlEditor.putInt("currWidgetID", widgetId);
				controlEditor.putInt("widget_exist", 3);
				// Clearing "widgetId" to 0 stops a later launch without extras from reusing this
				// id in onCreate's fallback.
				controlEditor.putInt("widgetId",0);
				controlEditor.commit();
				// Returning EXTRA_APPWIDGET_ID with RESULT_OK is how a widget configuration
				// activity confirms the placement to the host.
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,widgetId);
				setResult(RESULT_OK, resultValue);
				saved = true;
				finish();
			} else {
				// Reconfiguring an existing widget has no id in the intent, so the stored
				// "currWidgetID" is used, with 0 if it was never recorded.
				MyWidgetProvider3.scheduleUpdates(getApplicationContext(), control.getInt("currWidgetID", 0), false, timeChanged);
				setResult(RESULT_OK, resultValue);
				saved = true;
				// When the ad is shown, finish runs later from the AdListener's onAdClosed.
				// Without a loaded ad the activity finishes at once.
				if (interstitialAd.isLoaded()) {
		          interstitialAd.show();
		        } else {
		        	finish();
		        }
			}
		}

	}
	
	/**
	 * Function to start date pickers
	 */
	public void showDatePickerDialog_st(View v) {
		// picker.init takes a 0-based month, hence the -1. A null change listener means only the
		// OK button writes back.
		final DatePicker picker = new DatePicker(this);
		picker.init(stDepartYear, stDepartMonth - 1, stDepartDay, null);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle("Set Departure Date")
				.setNegativeButton(android.R.string.cancel, null).setView(picker)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				stDepartYear = picker.getYear();
				// getMonth is 0-based, and adding 1 keeps stDepartMonth 1-based. For example,
				// picking March stores 3.
				stDepartMonth = picker.getMonth() + 1;
				stDepartDay = picker.getDayOfMonth();
				stDateButton.setText(stDepartDay+" "+FareUtils.monthAbbreviation(stDepartMonth)+" "+stDepartYear);
			}
		});
		alertDialog = dialogBuilder.create();
		alertDialog.show();
	}

	public void showDatePickerDialog_nd(View v) {
		final DatePicker picker = new DatePicker(this);
		// Route 1 departure picker. It uses the same 0-based and 1-based month conversion as route
		// 0.
		picker.init(ndDepartYear, ndDepartMonth - 1, ndDepartDay, null);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle("Set Departure Date")
				.setNegativeButton(android.R.string.cancel, null).setView(picker)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ndDepartYear = picker.getYear();
				ndDepartMonth = picker.getMonth() + 1;
				ndDepartDay = picker.getDayOfMonth();
				ndDateButton.setText(ndDepartDay+" "+FareUtils.monthAbbreviation(ndDepartMonth)+" "+ndDepartYear);
			}
		});
		alertDialog = dialogBuilder.create();
		alertDialog.show();
	}

	public void showDatePickerDialog_rd(View v) {
		final DatePicker picker = new DatePicker(this);
		// Route 2 departure picker. Only OK changes the rd fields and the button text.
		picker.init(rdDepartYear, rdDepartMonth - 1, rdDepartDay, null);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle("Set Departure Date")
				.setNegativeButton(android.R.string.cancel, null).setView(picker)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				rdDepartYear = picker.getYear();
				rdDepartMonth = picker.getMonth() + 1;
				rdDepartDay = picker.getDayOfMonth();
				rdDateButton.setText(rdDepartDay+" "+FareUtils.monthAbbreviation(rdDepartMonth)+" "+rdDepartYear);
			}
		});
		alertDialog = dialogBuilder.create();
		alertDialog.show();
	}

	public void showDatePickerDialog_th(View v) {
		final DatePicker picker = new DatePicker(this);
		// Route 3 departure picker. It follows the same pattern as the other departure pickers.
		picker.init(thDepartYear, thDepartMonth - 1, thDepartDay, null);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle("Set Departure Date")
				.setNegativeButton(android.R.string.cancel, null).setView(picker)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				thDepartYear = picker.getYear();
				thDepartMonth = picker.getMonth() + 1;
				thDepartDay = picker.getDayOfMonth();
				thDateButton.setText(thDepartDay+" "+FareUtils.monthAbbreviation(thDepartMonth)+" "+thDepartYear);
			}
		});
		alertDialog = dialogBuilder.create();
		alertDialog.show();
	}

	public void showDatePickerReturn_st(View v) {
		final DatePicker picker = new DatePicker(this);
		// Return-date picker for route 0. save_done compares this value against the departure date
		// only when Return_0 is checked.
		picker.init(stReturnYear, stReturnMonth - 1, stReturnDay, null);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle("Set Return Date")
				.setNegativeButton(android.R.string.cancel, null).setView(picker)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				stReturnYear = picker.getYear();
				stReturnMonth = picker.getMonth() + 1;
				stReturnDay = picker.getDayOfMonth();
				stReturnDateButton.setText(stReturnDay+" "+FareUtils.monthAbbreviation(stReturnMonth)+" "+stReturnYear);
			}
		});
		alertDialog = dialogBuilder.create();
		alertDialog.show();
	}

	public void showDatePickerReturn_nd(View v) {
		final DatePicker picker = new DatePicker(this);
		// Return-date picker for route 1. It uses the same month conversion as the departure
		// pickers.
		picker.init(ndReturnYear, ndReturnMonth - 1, ndReturnDay, null);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle("Set Return Date")
				.setNegativeButton(android.R.string.cancel, null).setView(picker)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ndReturnYear = picker.getYear();
				ndReturnMonth = picker.getMonth() + 1;
				ndReturnDay = picker.getDayOfMonth();
				ndReturnDateButton.setText(ndReturnDay+" "+FareUtils.monthAbbreviation(ndReturnMonth)+" "+ndReturnYear);
			}
		});
		alertDialog = dialogBuilder.create();
		alertDialog.show();
	}

	public void showDatePickerReturn_rd(View v) {
		final DatePicker picker = new DatePicker(this);
		// Return-date picker for route 2. Cancel leaves the stored return date unchanged.
		picker.init(rdReturnYear, rdReturnMonth - 1, rdReturnDay, null);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle("Set Return Date")
				.setNegativeButton(android.R.string.cancel, null).setView(picker)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				rdReturnYear = picker.getYear();
				rdReturnMonth = picker.getMonth() + 1;
				rdReturnDay = picker.getDayOfMonth();
				rdReturnDateButton.setText(rdReturnDay+" "+FareUtils.monthAbbreviation(rdReturnMonth)+" "+rdReturnYear);
			}
		});
		alertDialog = dialogBuilder.create();
		alertDialog.show();
	}

	public void showDatePickerReturn_th(View v) {
		final DatePicker picker = new DatePicker(this);
		// Return-date picker for route 3. OK updates the fields and the date button text.
		picker.init(thReturnYear, thReturnMonth - 1, thReturnDay, null);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle("Set Return Date")
				.setNegativeButton(android.R.string.cancel, null).setView(picker)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				thReturnYear = picker.getYear();
				thReturnMonth = picker.getMonth() + 1;
				thReturnDay = picker.getDayOfMonth();
				thReturnDateButton.setText(thReturnDay+" "+FareUtils.monthAbbreviation(thReturnMonth)+" "+thReturnYear);
			}
		});
		alertDialog = dialogBuilder.create();
		alertDialog.show();
	}
	
	/**
	 * Stop fare monitoring while setting is going on
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before setContentView, as Android requires window
		// features to be set before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.widgetcfg3);
		// This placeholder lets onDestroy call isShowing even when no real dialog was ever
		// created.
		alertDialog = new AlertDialog.Builder(this).create();
		// Initial steps to detect ad blocking
		Boolean alertActive = false;
		SharedPreferences control = getSharedPreferences("control", Context.MODE_PRIVATE);
		SharedPreferences pref = getSharedPreferences("settings", Context.MODE_PRIVATE);
		SharedPreferences services = getSharedPreferences("services", Context.MODE_PRIVATE);
		Pattern p1 = Pattern.compile("127\\.0\\.0\\.1.+admob");
		Pattern p2 = Pattern.compile("127\\.0\\.0\\.1.+googlead");
		Pattern p3 = Pattern.compile("127\\.0\\.0\\.1.+gstatic");
		Pattern p4 = Pattern.compile("127\\.0\\.0\\.1.+doubleclick");
		SharedPreferences.Editor editor = control.edit();
		Location location = new Location("flp");
		// "400" is the default when no coordinate is stored, and the lat == 400 test below treats
		// that as "no location". Real latitudes lie within ±90, so a stored value cannot be
		// mistaken for it.
		double lat = FareUtils.parseDoubleOrZero(services.getString("LAT", "400"));
		double lng = FareUtils.parseDoubleOrZero(services.getString("LNG", "400"));
		location.setLatitude(lat);
		location.setLongitude(lng);
		// Prepare interstitial ad and wait until fare monitor routes are set
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		AdRequest adRequest;
		if (lat == 400) {
			adRequest = new AdRequest.Builder().build();
		} else {
			adRequest = new AdRequest.Builder().setLocation(location).build();
		}
		// Every path that shows the interstitial relies on this callback to close the activity.
		interstitialAd.setAdListener(new AdListener() {
			public void onAdClosed() {
				finish();
			}
		});
		widgetExists = control.getInt("widget_exist", -1);
		// Get widget ID from intent
		Bundle extras = getIntent().getExtras();
		// A placement launch brings the id in the extras. Without extras, a non-zero pending
		// "widgetId" from the control preferences is used. Otherwise the field keeps
		// INVALID_APPWIDGET_ID.
		if (extras != null) {
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		} else if (control.getInt("widgetId", 0) != 0) {
		    widgetId = control.getInt("widgetId", 0);
		}
		// Exit with warning if multi-widget is detected
		if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID && widgetExists != -1) {
			alertActive = true;
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setTitle("Only One Widget Allowed!")
					.setMessage("Only one widget is allowed at a time. Please remove the current one.")
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					finish();
				}
			});
			alertDialog = dialogBuilder.create();
			alertDialog.show();
		} else if (services.getString("tester","false").contentEquals("true")) { // Look for installed ad blocking apps
			List<PackageInfo> pInfo = getPackageManager()
			.getInstalledPackages(0);
			for(int i=0;i< pInfo.size();i++) {
				PackageInfo pi = pInfo.get(i);
				// A package counts only if its versionName is non-null. Two names must match
				// exactly and one may appear as a substring. The loop stops at the first hit, so
				// only one dialog is shown.
				if (pi.versionName != null && (pi.packageName.contentEquals("de.resolution.blockit") || pi.packageName.contains("org.adaway") || pi.packageName.contentEquals("org.adblockplus.android"))) {
					alertActive = true;		
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
					dialogBuilder.setTitle("Ads blocking suspected!")
							.setMessage("Please uninstall Ad blocking Apps to continue using this App.")
							.setCancelable(false)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							finish();
						}
					});
					alertDialog = dialogBuilder.create();
					alertDialog.show();
					break;
				}
			}
		} else {
		// Any exception while reading the hosts file is swallowed, so a missing or unreadable file
		// raises no alert and setup continues.
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("/etc/hosts")));
			String line = null;
		    while ((line = reader.readLine())!= null) {
		    	Matcher m1 = p1.matcher(line);
		        Matcher m2 = p2.matcher(line);
		        Matcher m3 = p3.matcher(line);
		        Matcher m4 = p4.matcher(line);
		        if (m1.find() || m2.find() || m3.find() || m4.find()) {
		        	alertActive = true;
		        	AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
					dialogBuilder.setTitle("Ads blocking suspected!")
							.setMessage("Please remove admob, googlead, gstatic and doubleclick from the hosts file to continue using this App.")
							.setCancelable(false)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							finish();
						}
					});
					alertDialog = dialogBuilder.create();
					alertDialog.show();
					// The first matching line is enough; the remaining lines are not read.
					break;
		        }
		    }
		    reader.close();
		} catch (Exception ex) {	    
		} 
		}
				
		// When any dialog was raised, nothing below runs: the monitor is not locked, no ad is
		// loaded, and the views keep their layout defaults until the dialog finishes the activity.
		if (!alertActive) {
		// Stop the current monitor
		editor.putBoolean("serviceLock", true);
		// serviceLock = true is the suspension flag that save_done, onBackPressed and onStop later
		// clear.
		editor.commit(); 
		// The ad is requested here so it has time to load before the user saves or presses back.
		interstitialAd.loadAd(adRequest);
		// The "suspended" toast is shown only when a widget is already recorded.
		if (widgetExists != -1) {
			toast = Toast.makeText(getApplicationContext(), "fare monitor suspended...", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL,0,0);
	    	toast.show();		
		}		
		EditText stPriceTarget = (EditText) findViewById(R.id.st_price_target);
		CheckBox stCheckbox = (CheckBox) findViewById(R.id.st_checkbox);
		CheckBox stReturnBox = (CheckBox) findViewById(R.id.st_returnBox);
		EditText ndPriceTarget = (EditText) findViewById(R.id.nd_price_target);
		CheckBox ndCheckbox = (CheckBox) findViewById(R.id.nd_checkbox);
		CheckBox ndReturnBox = (CheckBox) findViewById(R.id.nd_returnBox);
		EditText rdPriceTarget = (EditText) findViewById(R.id.rd_price_target);
		CheckBox rdCheckbox = (CheckBox) findViewById(R.id.rd_checkbox);
		CheckBox rdReturnBox = (CheckBox) findViewById(R.id.rd_returnBox);
		EditText thPriceTarget = (EditText) findViewById(R.id.th_price_target);
		CheckBox thCheckbox = (CheckBox) findViewById(R.id.th_checkbox);
		CheckBox thReturnBox = (CheckBox) findViewById(R.id.th_returnBox);
		
		stFromSpinner = (Spinner)findViewById(R.id.st_from);
		stToSpinner = (Spinner)findViewById(R.id.st_to);
		stCurrencyView = (TextView)findViewById(R.id.st_currency);
		ndFromSpinner = (Spinner)findViewById(R.id.nd_from);
		ndToSpinner = (Spinner)findViewById(R.id.nd_to);
		ndCurrencyView = (TextView)findViewById(R.id.nd_currency);
		rdFromSpinner = (Spinner)findViewById(R.id.rd_from);
		rdToSpinner = (Spinner)findViewById(R.id.rd_to);
		rdCurrencyView = (TextView)findViewById(R.id.rd_currency);
		thFromSpinner = (Spinner)findViewById(R.id.th_from);
		thToSpinner = (Spinner)findViewById(R.id.th_to);
		thCurrencyView = (TextView)findViewById(R.id.th_currency);
		
		// Saved spinner positions default to 0. The index fields are set directly here, because
		// the listeners are bound only at the end of onCreate.
		pickedValue = pref.getInt("from0",0);
		stFromIndex = pickedValue;
		stFromSpinner.setSelection(pickedValue);
		pickedValue = pref.getInt("to0",0);
		stToIndex = pickedValue;
		stToSpinner.setSelection(pickedValue);
		stCurrency = FareUtils.currencyName(stFromIndex);
		stCurrencyView.setText(stCurrency);

		pickedValue = pref.getInt("from1",0);
		ndFromIndex = pickedValue;
		ndFromSpinner.setSelection(pickedValue);
		pickedValue = pref.getInt("to1",0);
		ndToIndex = pickedValue;
		ndToSpinner.setSelection(pickedValue);
		ndCurrency = FareUtils.currencyName(ndFromIndex);
		ndCurrencyView.setText(ndCurrency);

		pickedValue = pref.getInt("from2",0);
		rdFromIndex = pickedValue;
		rdFromSpinner.setSelection(pickedValue);
		pickedValue = pref.getInt("to2",0);
		rdToIndex = pickedValue;
		rdToSpinner.setSelection(pickedValue);
		rdCurrency = FareUtils.currencyName(rdFromIndex);
		rdCurrencyView.setText(rdCurrency);

		pickedValue = pref.getInt("from3",0);
		thFromIndex = pickedValue;
		thFromSpinner.setSelection(pickedValue);
		pickedValue = pref.getInt("to3",0);
		thToIndex = pickedValue;
		thToSpinner.setSelection(pickedValue);
		thCurrency = FareUtils.currencyName(thFromIndex);
		thCurrencyView.setText(thCurrency);

		stResultButton = (Button) findViewById(R.id.st_result);	
		ndResultButton = (Button) findViewById(R.id.nd_result);	
		rdResultButton = (Button) findViewById(R.id.rd_result);	
		thResultButton = (Button) findViewById(R.id.th_result);	

		stCheckbox.setChecked(pref.getBoolean("Enable_0", false));
		stReturnBox.setChecked(pref.getBoolean("Return_0", false));
		// Float.toString always includes a decimal point, and the regex removes it and every
		// non-space character after it. For example, 250.0 becomes "250", 199.5 becomes "199", and
		// the default 0 shows as "0".
		stPriceTarget.setText(Float.toString(pref.getFloat("PriceTr_0", 0)).replaceFirst("\\.\\S*$", ""));
		// Restores the button appearance from the suffix-0 keys. Each default here equals what
		// st_showdetail writes.
		stResultButton.setText(pref.getString("ButText0","View Fare Check Details"));
		stResultButton.setTextSize(pref.getInt("ButTextSize0",16));
		stResultButton.setTextColor(pref.getInt("ButTextColor0",Color.BLACK));
		stResultButton.setTypeface(Typeface.DEFAULT, pref.getInt("ButTextStyle0",Typeface.ITALIC));
		
		ndCheckbox.setChecked(pref.getBoolean("Enable_1", false));
		ndReturnBox.setChecked(pref.getBoolean("Return_1", false));
		ndPriceTarget.setText(Float.toString(pref.getFloat("PriceTr_1", 0)).replaceFirst("\\.\\S*$", ""));
		ndResultButton.setText(pref.getString("ButText1","View Fare Check Details"));
		ndResultButton.setTextSize(pref.getInt("ButTextSize1",16));
		ndResultButton.setTextColor(pref.getInt("ButTextColor1",Color.BLACK));
		ndResultButton.setTypeface(Typeface.DEFAULT, pref.getInt("ButTextStyle1",Typeface.ITALIC));

		rdCheckbox.setChecked(pref.getBoolean("Enable_2", false));
		rdReturnBox.setChecked(pref.getBoolean("Return_2", false));
		rdPriceTarget.setText(Float.toString(pref.getFloat("PriceTr_2", 0)).replaceFirst("\\.\\S*$", ""));
		rdResultButton.setText(pref.getString("ButText2","View Fare Check Details"));
		rdResultButton.setTextSize(pref.getInt("ButTextSize2",16));
		rdResultButton.setTextColor(pref.getInt("ButTextColor2",Color.BLACK));
		rdResultButton.setTypeface(Typeface.DEFAULT, pref.getInt("ButTextStyle2",Typeface.ITALIC));
		
		thCheckbox.setChecked(pref.getBoolean("Enable_3", false));
		thReturnBox.setChecked(pref.getBoolean("Return_3", false));
		thPriceTarget.setText(Float.toString(pref.getFloat("PriceTr_3", 0)).replaceFirst("\\.\\S*$", ""));
		thResultButton.setText(pref.getString("ButText3","View Fare Check Details"));
		thResultButton.setTextSize(pref.getInt("ButTextSize3",16));
		thResultButton.setTextColor(pref.getInt("ButTextColor3",Color.BLACK));
		thResultButton.setTypeface(Typeface.DEFAULT, pref.getInt("ButTextStyle3",Typeface.ITALIC));
		
		// Today's date, with the month converted to 1-based, is the default for any route date
		// that has not been saved yet.
		Calendar cal = Calendar.getInstance();
		currentYear = cal.get(Calendar.YEAR);
		currentMonth = cal.get(Calendar.MONTH) + 1;
		currentDay = cal.get(Calendar.DATE);
		
		stDateButton = (Button)findViewById(R.id.st_date);
		stReturnDateButton = (Button)findViewById(R.id.st_dateRet);
		ndDateButton = (Button)findViewById(R.id.nd_date);
		ndReturnDateButton = (Button)findViewById(R.id.nd_dateRet);
		rdDateButton = (Button)findViewById(R.id.rd_date);
		rdReturnDateButton = (Button)findViewById(R.id.rd_dateRet);
		thDateButton = (Button)findViewById(R.id.th_date);
		thReturnDateButton = (Button)findViewById(R.id.th_dateRet);
		
		checkTimeButton = (Button)findViewById(R.id.pr_check_time);
		repeatTimeButton = (Button)findViewById(R.id.repeat_time);
		EditText repeatDayText = (EditText) findViewById(R.id.repeat_day);
		
		// These defaults apply before the first save. The stored hour and minute are 0, and the
		// button shows "12:00 am" in lower case, while the picker writes "AM" and "PM".
		checkHour = pref.getInt("hour", 0);
		checkMinute = pref.getInt("minute", 0);
		checkHourText = pref.getString("checkhour_str_ui", "12");
		checkMinuteText = pref.getString("checkmin_str_ui", "00");
		checkAmPmText = pref.getString("checkampm_ui", "am");
		checkTimeButton.setText(checkHourText+":"+checkMinuteText+" "+checkAmPmText);
		
		// The defaults of 4 hours, 0 minutes and 0 days pass save_done's 4-hour rule as they are.
		repeatHour = pref.getInt("repeat_hour", 4);
		repeatMinute = pref.getInt("repeat_min", 0);
		repeatDayText.setText(Integer.toString(pref.getInt("repeat_day", 0)));
		repeatTimeButton.setText(repeatHour+ " hours " + repeatMinute + " minutes");
		
		// Route dates are restored in 1-based form and formatted as day, month abbreviation and
		// year, for example "12 Mar 2025", matching what the pickers write.
		stDepartDay = pref.getInt("day0",currentDay);
		stDepartMonth = pref.getInt("month0",currentMonth);
		stDepartYear = pref.getInt("year0",currentYear);
		stReturnDay = pref.getInt("dayRet0",currentDay);
		stReturnMonth = pref.getInt("monthRet0",currentMonth);
		stReturnYear = pref.getInt("yearRet0",currentYear);
		stDateButton.setText(stDepartDay+" "+FareUtils.monthAbbreviation(stDepartMonth)+" "+stDepartYear);
		stReturnDateButton.setText(stReturnDay+" "+FareUtils.monthAbbreviation(stReturnMonth)+" "+stReturnYear);
		
		ndDepartDay = pref.getInt("day1",currentDay);
		ndDepartMonth = pref.getInt("month1",currentMonth);
		ndDepartYear = pref.getInt("year1",currentYear);
		ndReturnDay = pref.getInt("dayRet1",currentDay);
		ndReturnMonth = pref.getInt("monthRet1",currentMonth);
		ndReturnYear = pref.getInt("yearRet1",currentYear);
		ndDateButton.setText(ndDepartDay+" "+FareUtils.monthAbbreviation(ndDepartMonth)+" "+ndDepartYear);
		ndReturnDateButton.setText(ndReturnDay+" "+FareUtils.monthAbbreviation(ndReturnMonth)+" "+ndReturnYear);
		
		rdDepartDay = pref.getInt("day2",currentDay);
		rdDepartMonth = pref.getInt("month2",currentMonth);
		rdDepartYear = pref.getInt("year2",currentYear);
		rdReturnDay = pref.getInt("dayRet2",currentDay);
		rdReturnMonth = pref.getInt("monthRet2",currentMonth);
		rdReturnYear = pref.getInt("yearRet2",currentYear);
		rdDateButton.setText(rdDepartDay+" "+FareUtils.monthAbbreviation(rdDepartMonth)+" "+rdDepartYear);
		rdReturnDateButton.setText(rdReturnDay+" "+FareUtils.monthAbbreviation(rdReturnMonth)+" "+rdReturnYear);
		
		thDepartDay = pref.getInt("day3",currentDay);
		thDepartMonth = pref.getInt("month3",currentMonth);
		thDepartYear = pref.getInt("year3",currentYear);
		thReturnDay = pref.getInt("dayRet3",currentDay);
		thReturnMonth = pref.getInt("monthRet3",currentMonth);
		thReturnYear = pref.getInt("yearRet3",currentYear);
		thDateButton.setText(thDepartDay+" "+FareUtils.monthAbbreviation(thDepartMonth)+" "+thDepartYear);
		thReturnDateButton.setText(thReturnDay+" "+FareUtils.monthAbbreviation(thReturnMonth)+" "+thReturnYear);

		// Binding comes last, after setSelection has restored the saved positions, so the
		// listeners start from the same values as the fields.
		bindStFromListener();
		bindStToListener();
		bindNdFromListener();
		bindNdToListener();
		bindRdFromListener();
		bindRdToListener();
		bindThFromListener();
		bindThToListener();	
		
		 }
	}

	@Override
	public void onBackPressed() {
		// Leaving by back always clears serviceLock, because the settings were not changed and
		// monitoring should resume.
		SharedPreferences control = getSharedPreferences("control", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = control.edit();
		editor.putBoolean("serviceLock",false);
	 	editor.commit();
		// With no recorded widget, the widget id is given "DISABLED" text through RemoteViews.
		// This is because the configuration was abandoned and the widget has no settings to use.
		if (widgetExists != -1) {
			toast = Toast.makeText(getApplicationContext(), "fare monitor activated...", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL,0,0);
	    	toast.show();	
		} else {  // Disable cancelled widget
			RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_layout3);
			views.setTextViewText(R.id.dateview,"DISABLED");
			views.setTextViewText(R.id.alertview_0,"Remove this now");
			views.setTextViewText(R.id.priceview_0,"to avoid error!");
			AppWidgetManager manager = AppWidgetManager.getInstance(this);
			manager.updateAppWidget(widgetId, views);
		}
		// If the ad is shown, super.onBackPressed is not called and onAdClosed finishes the
		// activity instead.
		if (interstitialAd.isLoaded()) {
          interstitialAd.show();
        } else {
        	super.onBackPressed();
        }
	}
	
	@Override
	protected void onDestroy() {
		// If save_done never succeeded, the widget id is released from host id 1 and the result is
		// set to RESULT_CANCELED, so the host does not keep an unconfigured widget.
		if (!saved) {
    	    AppWidgetHost appWidgetHost = new AppWidgetHost(this, 1);
            appWidgetHost.deleteAppWidgetId(widgetId);
		    setResult(RESULT_CANCELED);
		}
		// Cancelling a dialog that is still showing ties it off before the activity window goes
		// away.
		if (alertDialog.isShowing()) {
		    alertDialog.cancel();
		}
		super.onDestroy();
	}
		
	@Override
	protected void onStop() {
		SharedPreferences control = getSharedPreferences("control", Context.MODE_PRIVATE);
		// onStop clears serviceLock unless "ResViewActive" is true in the control preferences;
		// when that flag is set, the lock is left as it is.
		if (!control.getBoolean("ResViewActive",false)) {
		    SharedPreferences.Editor editor = control.edit();
		    editor.putBoolean("serviceLock",false);
	        editor.commit();
		}
		super.onStop();
	}
	
	/**
	 * Coming back to the screen suspends monitoring again, as onCreate does.
	 */
	@Override
	protected void onRestart() {
		// This pairs with onStop: the lock that onStop cleared is set again when the screen
		// returns.
		super.onRestart();
		SharedPreferences.Editor editor = getSharedPreferences("control", Context.MODE_PRIVATE).edit();
		editor.putBoolean("serviceLock",true);
		editor.commit();
	}
	
}
