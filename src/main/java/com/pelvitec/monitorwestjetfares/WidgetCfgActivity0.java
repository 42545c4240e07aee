/*
 * Lets the user configure the single fare-monitoring home screen widget: origin and destination
 * airports, departure and return dates, a price target, a daily check time and a repeat interval.
 * onCreate first refuses to run if a widget already exists or ad blocking is detected; otherwise
 * it sets the "serviceLock" flag in the "control" preferences and fills the form from the
 * "settings" preferences. The pickers and spinner listeners only update fields, and save_done
 * validates, commits "settings", releases the lock and asks MyWidgetProvider0 to refresh and
 * schedule the widget. onStop, onRestart and onBackPressed keep "serviceLock" in step with whether
 * this screen is in front, and onDestroy deletes the widget id unless a save set keepWidget.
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
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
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

public class WidgetCfgActivity0 extends Activity {
	
	/**
	 * Spinners and buttons are bound in onCreate only when no blocking alert was raised, so later
	 * handlers assume that path ran.
	 */
	Spinner fromSpinner, toSpinner;
    TextView currencyView;
    Button resultButton, departureDateButton, returnDateButton,checkTimeButton,repeatTimeButton;
	/**
	 * widgetId starts at 0, which is AppWidgetManager.INVALID_APPWIDGET_ID; fromIndex and toIndex
	 * are spinner positions that are saved as "from0" and "to0".
	 */
	int widgetId=0, fromIndex, toIndex, spinnerIndex;
	int currentYear, currentMonth, currentDay;
	int departureDay,departureMonth,departureYear;
	int returnDay,returnMonth,returnYear;
	/**
	 * widgetExist holds "widget_exist" from the control preferences, with -1 meaning no widget has
	 * been saved yet; the check and repeat hours and minutes are kept in 24-hour form.
	 */
	int widgetExist, checkHour,checkMinute,repeatHour,repeatMinute;
    String fromName, toName, checkHourText, checkMinuteText,checkAmPm,currencyCode;
    Toast statusToast;
    /**
     * keepWidget stops onDestroy from deleting the widget id once a save succeeded, and
     * timeChanged tells scheduleUpdates whether the daily check time was edited.
     */
    Boolean keepWidget=false,timeChanged=false;
    /**
     * One dialog reference is shared by every alert and picker, so it always points at the most
     * recently created one; onDestroy cancels it if still showing.
     */
    AlertDialog alertDialog;
    InterstitialAd interstitialAd;
    
    //Spinner listeners
    void initFromSpinner(){
    	// parent.getChildAt(0) is the view showing the current selection, so only that text is
    	// resized on each change.
    	fromSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
	        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	            ((TextView)parent.getChildAt(0)).setTextSize(16);
	            fromIndex = position;
	            fromName = fromSpinner.getSelectedItem().toString();
	            // The currency follows the origin airport, so it is recomputed from fromIndex
	            // whenever the origin changes.
	            currencyCode=FareUtils.currencyName(fromIndex);
	            currencyView.setText(currencyCode);
	        }
	        @Override
	        public void onNothingSelected(AdapterView<?> parent) {}
	    });
    }
    void initToSpinner(){
    	// Unlike the origin listener, a destination change leaves the currency alone.
    	toSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
	        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	            ((TextView)parent.getChildAt(0)).setTextSize(16);
	            toIndex = position;
	            toName = toSpinner.getSelectedItem().toString();
	        }
	        @Override
	        public void onNothingSelected(AdapterView<?> parent) {}
	    });
    }
    //BACK BUTTON
    @Override
    public void onBackPressed() {
    	// Leaving by back releases the lock taken in onCreate without saving any edits.
    	SharedPreferences sharedPref = getSharedPreferences("control",Context.MODE_PRIVATE);	
		SharedPreferences.Editor editor = sharedPref.edit();
			editor.putBoolean("serviceLock",false);
			editor.commit();
    	// With no saved widget, the id in hand is about to be deleted by onDestroy because
    	// keepWidget is false, so the launcher's widget is marked disabled and the user is told to
    	// remove it.
    	if(widgetExist!= -1){
    		 statusToast = Toast.makeText(getApplicationContext(),"fare monitor activated...", Toast.LENGTH_SHORT);
		 statusToast.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL, 0, 0);
		 statusToast.show();}
    	else{
    		RemoteViews views = new RemoteViews(getPackageName(),R.layout.widget_layout0);
            views.setTextViewText(R.id.dateview,"DISABLED");
            views.setTextViewText(R.id.alertview_0,"Remove this now");
            views.setTextViewText(R.id.priceview_0,"to avoid error!");
    		AppWidgetManager.getInstance(this).updateAppWidget(widgetId, views);
    	}
    	// When an interstitial is ready it is shown instead of finishing; the AdListener set in
    	// onCreate calls finish when it is closed.
    	if (interstitialAd.isLoaded()) {
		     interstitialAd.show();
        	return;
        }
        else super.onBackPressed();
    }
    
    //ON CREATE
    @Override
    protected void onCreate(Bundle icicle) {
        // A window feature must be requested before content is added, so this precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(icicle);
        setContentView(R.layout.widgetcfg0);
        Pattern p1 = Pattern.compile("127\\.0\\.0\\.1.+admob");
    	Pattern p2 = Pattern.compile("127\\.0\\.0\\.1.+googlead");
    	Pattern p3 = Pattern.compile("127\\.0\\.0\\.1.+gstatic");
    	Pattern p4 = Pattern.compile("127\\.0\\.0\\.1.+doubleclick");
    	// Set by any of the three blocking checks; when true the form is left unbound and the user
    	// can only dismiss the dialog, which finishes the activity.
    	Boolean alertActive=false;
        alertDialog = new AlertDialog.Builder(WidgetCfgActivity0.this).create();
        SharedPreferences settingsPref = getSharedPreferences("settings",Context.MODE_PRIVATE);
		SharedPreferences servicesPref = getSharedPreferences("services",Context.MODE_PRIVATE);
        SharedPreferences sharedPref = getSharedPreferences("control",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();   	
    	
        //Admob stuff
        final Location location = new Location("flp");
        // "400" is the stored default when no coordinates are saved, and a latitude of 400 below
        // means the ad request is built without a location.
        final double latitude=FareUtils.parseDoubleOrZero(servicesPref.getString("LAT", "400"));
		final double longitude=FareUtils.parseDoubleOrZero(servicesPref.getString("LNG", "400"));
		location.setLatitude(latitude);
		location.setLongitude(longitude);
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        final AdRequest adReq;
    	if(latitude==400) {
    		adReq=new AdRequest.Builder().build();}
    	else adReq=new AdRequest.Builder().setLocation(location).build();
    	interstitialAd.setAdListener(new AdListener() {
    		@Override
    		public void onAdClosed() {
    			finish();
    		}
    	});
        	
        
        // Read before the widget id so the "only one widget" check can use it.
        widgetExist= sharedPref.getInt("widget_exist",-1);
        Bundle extras = getIntent().getExtras();
		// Launched from the launcher, the id comes from the intent extras; otherwise a nonzero
		// "widgetId" saved in control preferences is used, and if none is saved widgetId stays 0
		// (invalid).
		if(extras != null) {
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,AppWidgetManager.INVALID_APPWIDGET_ID);
			} 
		else{
			if(sharedPref.getInt("widgetId", 0)!=0) widgetId=sharedPref.getInt("widgetId", 0);
		     }  
		// A valid new id while a widget already exists means the user is adding a second widget,
		// which is refused; reopening the existing widget without an id in the extras skips this
		// branch.
		if(widgetId != AppWidgetManager.INVALID_APPWIDGET_ID && widgetExist!= -1 ){
		 alertActive=true;
		 AlertDialog.Builder builder = new AlertDialog.Builder(WidgetCfgActivity0.this);
			builder.setTitle("Only One Widget Allowed!")
			.setMessage("Only one widget is allowed at a time. Please remove the current one.")
			.setCancelable(false)
			.setPositiveButton("OK",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				 dialog.cancel();
				 finish();
				}
			});
			alertDialog= builder.create();    	
	        alertDialog.show();}
		else{
		    // The "tester" flag in services preferences chooses which check runs: scanning
		    // installed packages for known ad blockers, or scanning the hosts file; only one of
		    // the two runs per launch.
		    if(servicesPref.getString("tester", "false").contentEquals("true")){
				List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);
				for(int i=0; i<packages.size(); i++) {
					PackageInfo packageInfo = packages.get(i);
					// Packages without a version name are skipped before their names are compared.
					if(packageInfo.versionName == null) {
						continue;
					}
					// The first matching package raises a single alert and stops the scan.
					if(packageInfo.packageName.contentEquals("de.resolution.blockit")
								|| packageInfo.packageName.contains("org.adaway")
								|| packageInfo.packageName.contentEquals("org.adblockplus.android")){
							alertActive=true;
						        AlertDialog.Builder builder = new AlertDialog.Builder(WidgetCfgActivity0.this);
							    builder.setTitle("Ads blocking suspected!")
								.setMessage("Please uninstall Ad blocking Apps to continue using this App.")
								.setCancelable(false)
								.setPositiveButton("OK",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
									 dialog.cancel();
									 finish();
									}
								});
								alertDialog= builder.create();    	
						        alertDialog.show();
							break;}
					}
			}
		    //Hosts files check for ADS	
		    else{
			    String line;
			    try{
					// Any failure opening or reading the hosts file is swallowed, so an unreadable
					// file raises no alert.
					BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream("/etc/hosts")));
					    while ((line = br.readLine()) != null){
					    	Matcher m1 = p1.matcher(line);
					    	Matcher m2 = p2.matcher(line);
					    	Matcher m3 = p3.matcher(line);
					    	Matcher m4 = p4.matcher(line);
					    	// The scan stops at the first matching line so only one dialog is
					    	// shown.
					    	if(m1.find() || m2.find() || m3.find() || m4.find()){
					    		alertActive=true;
							    AlertDialog.Builder builder = new AlertDialog.Builder(WidgetCfgActivity0.this);
								builder.setTitle("Ads blocking suspected!")
								.setMessage("Please remove admob, googlead, gstatic and doubleclick from the hosts file to continue using this App.")
								.setCancelable(false)
								.setPositiveButton("OK",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
										 dialog.cancel();
										 finish();
										}
								});
								alertDialog= builder.create();    	
							    alertDialog.show();
							    break;
					    	}
					    }
					    br.close();
			    }catch(Exception e){}
		    }
		    	// The lock keeps the background service inactive while the user edits; it is
		    	// released by onStop, onBackPressed or a successful save.
		    	if(!alertActive){
		    	//Keep service inactive until closing activity
		    	editor.putBoolean("serviceLock",true);
				editor.commit();
		    	interstitialAd.loadAd(adReq);
		    	if(widgetExist!= -1){
		    		 statusToast = Toast.makeText(getApplicationContext(),"fare monitor suspended...", Toast.LENGTH_SHORT);
		    		 statusToast.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL, 0, 0);
		    	     statusToast.show();}
		    	
		    	//Set up option menu
		    	EditText priceTView = (EditText) findViewById(R.id.st_price_target);
		    	CheckBox checkView = (CheckBox) findViewById(R.id.st_checkbox);
		    	CheckBox returnView = (CheckBox) findViewById(R.id.st_returnBox);
		    	fromSpinner = (Spinner) findViewById(R.id.st_from);
		    	toSpinner = (Spinner) findViewById(R.id.st_to);
		    	currencyView = (TextView) findViewById(R.id.st_currency);
		    	
		    	
		    	//Fill Spinners
		    	spinnerIndex = settingsPref.getInt("from0", 0);
		    	fromIndex=spinnerIndex;
		    	fromSpinner.setSelection(spinnerIndex);
		    	spinnerIndex = settingsPref.getInt("to0", 0);
		    	toIndex=spinnerIndex;
		    	toSpinner.setSelection(spinnerIndex);
		    	// Computed directly so the currency is correct even before the origin listener
		    	// first fires.
		    	currencyCode=FareUtils.currencyName(fromIndex);
		    	currencyView.setText(currencyCode);
		    	
		    	//Set up selection button
		    	resultButton = (Button) findViewById(R.id.st_result);
		    	
		    	//Check and resume settings
		    	checkView.setChecked(settingsPref.getBoolean("Enable_0", false));
		    	returnView.setChecked(settingsPref.getBoolean("Return_0", false));
		    	// Float.toString gives at least one decimal, and the regex drops the point and
		    	// everything after it, e.g. 150.5 becomes "150.5" then "150", and the default 0
		    	// becomes "0".
		    	priceTView.setText(Float.toString((settingsPref.getFloat("PriceTr_0", 0f))).replaceFirst("\\.\\S*$", ""));
		    	// The result button's text and style are persisted so a changed label survives
		    	// restarts; st_showdetail puts them back to these defaults.
		    	resultButton.setText(settingsPref.getString("ButText0", "View Fare Check Details"));
		    	resultButton.setTextSize(settingsPref.getInt("ButTextSize0", 16));
		    	resultButton.setTextColor(settingsPref.getInt("ButTextColor0", 0xFF000000));
		    	resultButton.setTypeface(Typeface.DEFAULT, settingsPref.getInt("ButTextStyle0",Typeface.ITALIC));
		    	
		    	//Date settings	
		    	final Calendar c = Calendar.getInstance();
				currentYear = c.get(Calendar.YEAR);
				// Calendar months run 0 to 11, while this class stores months as 1 to 12.
				currentMonth =  c.get(Calendar.MONTH)+1;
				currentDay =  c.get(Calendar.DAY_OF_MONTH);
				departureDateButton = (Button) findViewById(R.id.st_date);
				returnDateButton = (Button) findViewById(R.id.st_dateRet);
				checkTimeButton = (Button) findViewById(R.id.pr_check_time);
				repeatTimeButton = (Button) findViewById(R.id.repeat_time);
				EditText repeat_day= (EditText) findViewById(R.id.repeat_day);
				
				//Repeat setting
				checkHour=settingsPref.getInt("hour", 0);
				checkMinute=settingsPref.getInt("minute", 0);
				// These strings are only for display; the hour and minute ints above are what the
				// picker and the scheduler use.
				checkHourText=settingsPref.getString("checkhour_str_ui", "12");
				checkMinuteText=settingsPref.getString("checkmin_str_ui", "00");
				checkAmPm=settingsPref.getString("checkampm_ui", "am");
				checkTimeButton.setText(checkHourText + ":" + checkMinuteText+ " "+checkAmPm);
				repeatHour=settingsPref.getInt("repeat_hour", 4);
				repeatMinute=settingsPref.getInt("repeat_min", 0);
				repeat_day.setText(Integer.toString(settingsPref.getInt("repeat_day", 0)));
				repeatTimeButton.setText(repeatHour+" hours "+repeatMinute+" minutes");
				//Departure Dates
				departureDay = settingsPref.getInt("day0", currentDay);
				departureMonth= settingsPref.getInt("month0", currentMonth);
				departureYear = settingsPref.getInt("year0", currentYear);
				returnDay = settingsPref.getInt("dayRet0", currentDay);
		    	returnMonth = settingsPref.getInt("monthRet0", currentMonth);
		    	returnYear= settingsPref.getInt("yearRet0", currentYear);
				departureDateButton.setText(departureDay+" "+FareUtils.monthAbbreviation(departureMonth)+" "+departureYear);
				returnDateButton.setText(returnDay+" "+FareUtils.monthAbbreviation(returnMonth)+" "+returnYear);
				//Spinner listeners
				initFromSpinner();
				initToSpinner();
			    } 
		}
      }
	  
    // ON DESTROY
    @Override
    protected void onDestroy(){
       // Without a successful save the widget id is released and the result is cancelled, so the
       // launcher does not keep a half-configured widget.
       if(!keepWidget) {
		   (new AppWidgetHost(this, 1)).deleteAppWidgetId(widgetId);
		   setResult(RESULT_CANCELED);
	   }
	   if(alertDialog.isShowing()) alertDialog.cancel();
	   super.onDestroy();	
    }
    
    //Release service lock unless the result view is active
    @Override
    protected void onStop(){
    	// If "ResViewActive" in control preferences is true the lock is kept while another screen
    	// is on top; otherwise stopping releases it.
    	SharedPreferences sharedPref = getSharedPreferences("control",Context.MODE_PRIVATE);
    	if(!sharedPref.getBoolean("ResViewActive", false)){
    		SharedPreferences.Editor editor = sharedPref.edit();	
    		editor.putBoolean("serviceLock",false);
			editor.commit();
    	}
    	super.onStop();
    }
    
    //Lock the service again when the screen comes back
    @Override
    protected void onRestart(){
    	// Coming back to the form takes the lock again, undoing the release done by onStop.
    	super.onRestart();
    	SharedPreferences.Editor editor = getSharedPreferences("control",Context.MODE_PRIVATE).edit();
    	editor.putBoolean("serviceLock",true);
    	editor.commit();
    }
    // RESET CHECK TIME
    public void pr_check_time_picker(View view) {
    	// The picker opens in 12-hour mode but hands back 24-hour values, which are stored as
    	// checkHour and checkMinute.
    	final TimePicker time_picker = new TimePicker(WidgetCfgActivity0.this);
		time_picker.setIs24HourView(false);
		time_picker.setCurrentHour(checkHour);
		time_picker.setCurrentMinute(checkMinute);
		
		AlertDialog.Builder builder=new AlertDialog.Builder(WidgetCfgActivity0.this);
		builder.setTitle("Set update time")
		        .setNegativeButton(android.R.string.cancel,null)
		        .setView(time_picker)
		        .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
    	   	   	    public void onClick(DialogInterface dialog,int which) {
    	   	   	    	// A Calendar is used only to derive AM or PM from the chosen hour; its
    	   	   	    	// date part is ignored.
    	   	   	    	Calendar cal = Calendar.getInstance();
    	   	   	    	cal.set(Calendar.HOUR_OF_DAY,time_picker.getCurrentHour());
    	   	   	    	cal.set(Calendar.MINUTE,time_picker.getCurrentMinute());
    	   	   	    	// timeChanged stays true once set, even if the user later picks the
    	   	   	    	// original time again.
    	   	   	    	if(checkHour!=time_picker.getCurrentHour() || checkMinute!=time_picker.getCurrentMinute()) timeChanged=true;
    	   	   	    	checkHour=time_picker.getCurrentHour();
    	   	   	    	checkMinute=time_picker.getCurrentMinute();   	   	   	    	
    	   	   	    	checkMinuteText = FareUtils.toTwoDigits(checkMinute);
    	   	   	    	// Conversion to 12-hour text: hour 0 gives "12 AM", hour 9 gives "9 AM",
    	   	   	    	// hour 12 gives "12 PM", hour 13 gives "1 PM".
    	   	   	    	if( cal.get(Calendar.AM_PM) == Calendar.AM){
    	   	   	    		checkAmPm="AM";
    	   	   	    		checkHourText = (checkHour==0) ? "12" : Integer.toString(checkHour);
    	   	   	    	}else if( cal.get(Calendar.AM_PM) == Calendar.PM){
    	   	   	    		checkAmPm="PM";
    	   	   	    		checkHourText=(checkHour==12)? "12" : Integer.toString(checkHour-12);
    	   	   	    	}
    	   	   	    	checkTimeButton.setText(checkHourText + ":" + checkMinuteText+ " "+checkAmPm);
    	   	   	    }
    	   		});
		alertDialog= builder.create();    	
	    alertDialog.show();    	
		}  
    
    // RESET REPEAT TIME
    public void repeat_time_picker(View view) {
    	// The repeat interval is picked as hours and minutes on a 24-hour clock, so one dialog
    	// allows at most 23:59; whole days come from the repeat_day field.
    	final TimePicker time_picker = new TimePicker(WidgetCfgActivity0.this);
		time_picker.setIs24HourView(true);
		time_picker.setCurrentHour(repeatHour);
		time_picker.setCurrentMinute(repeatMinute);
		
		AlertDialog.Builder builder=new AlertDialog.Builder(WidgetCfgActivity0.this);
		builder.setTitle("Minimium 4 hours")
		        .setNegativeButton(android.R.string.cancel,null)
		        .setView(time_picker)
		        .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
    	   	   	    public void onClick(DialogInterface dialog,int which) {
    	   	   	    	// No limit is enforced here; save_done rejects an interval under 4 hours
    	   	   	    	// when repeat days is 0.
    	   	   	    	repeatHour=time_picker.getCurrentHour();
    	   	   	    	repeatMinute=time_picker.getCurrentMinute();   	   	   	    	
    	   	   	    	repeatTimeButton.setText(repeatHour+ " hours " + repeatMinute+" minutes");
    	   	   	    }
    	   		});
		alertDialog= builder.create();    	
	    alertDialog.show();    	
		}      


	 //SAVE BUTTON
	   public void save_done(View view) {
        //Retrieve setup parameters
	   SharedPreferences settingsPref = getSharedPreferences("settings",Context.MODE_PRIVATE);
	   // A blank or unparsable day count becomes 0 through parseIntOrZero.
	   EditText repeat_day= (EditText) findViewById(R.id.repeat_day);
	   int repeatDays=FareUtils.parseIntOrZero(repeat_day.getText().toString());
	   EditText priceTView = (EditText) findViewById(R.id.st_price_target);
	   CheckBox checkView = (CheckBox) findViewById(R.id.st_checkbox);
	   CheckBox returnView = (CheckBox) findViewById(R.id.st_returnBox);
	   Boolean routeEnabled = checkView.isChecked();
	   Boolean returnEnabled = returnView.isChecked();
	   // All values are queued on this editor but committed only if every check below passes, so a
	   // rejected save leaves stored settings untouched.
	   SharedPreferences.Editor editor = settingsPref.edit();	
	   editor.putInt("from0", fromIndex);
	   editor.putInt("to0", toIndex);  
	   editor.putString("curr0", currencyCode);
	   editor.putString("from0_name", fromName);
	   editor.putString("to0_name", toName);
	   editor.putString("checkhour_str_ui", checkHourText);
	   editor.putString("checkmin_str_ui", checkMinuteText);
	   editor.putString("checkampm_ui", checkAmPm);
	   editor.putInt("hour", checkHour);
	   editor.putInt("minute", checkMinute);	   
	   editor.putInt("repeat_hour", repeatHour);
	   editor.putInt("repeat_min", repeatMinute);
	   editor.putInt("repeat_day", repeatDays);
	   editor.putInt("day0", departureDay);
	   editor.putInt("month0", departureMonth);
	   // Two-digit and month-name strings are stored next to the ints, e.g. day 5 and month 3 are
	   // stored as "05", "03" and FareUtils.monthAbbreviation(3).
	   editor.putString("day0_dd", FareUtils.toTwoDigits(departureDay));
	   editor.putString("month0_dd", FareUtils.toTwoDigits(departureMonth));
	   editor.putString("month0_str", FareUtils.monthAbbreviation(departureMonth));
	   editor.putInt("year0", departureYear);
	   editor.putInt("dayRet0", returnDay);
	   editor.putInt("monthRet0", returnMonth);
	   editor.putString("dayRet0_dd", FareUtils.toTwoDigits(returnDay));
	   editor.putString("monthRet0_dd", FareUtils.toTwoDigits(returnMonth));
	   editor.putString("monthRet0_str", FareUtils.monthAbbreviation(returnMonth));
	   editor.putInt("yearRet0", returnYear);
	   // Both calendars take the current time of day. departureDate is created first, so a return
	   // on the departure date never counts as earlier.
	   final Calendar departureDate = Calendar.getInstance();
       departureDate.set(Calendar.YEAR, departureYear);
	   departureDate.set(Calendar.MONTH, departureMonth-1);
	   departureDate.set(Calendar.DAY_OF_MONTH, departureDay);
       final Calendar returnDate = Calendar.getInstance();
       returnDate.set(Calendar.YEAR, returnYear);
       returnDate.set(Calendar.MONTH, returnMonth-1);
	   returnDate.set(Calendar.DAY_OF_MONTH, returnDay);
       editor.putBoolean("Enable_0", routeEnabled);
       editor.putBoolean("Return_0", returnEnabled);
       editor.putFloat("PriceTr_0", FareUtils.parseFloatOrZero(priceTView.getText().toString()));
       //Check parameters
       if(!routeEnabled){
    	    AlertDialog.Builder builder = new AlertDialog.Builder(WidgetCfgActivity0.this);
			builder.setTitle("Error!")
			.setMessage("Please enable at least one route.")
			.setCancelable(false)
			.setPositiveButton("OK",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				 dialog.cancel();
				}
			});
			alertDialog= builder.create();
	        alertDialog.show();    	
       }
       else if(routeEnabled && fromIndex==toIndex){
    	    AlertDialog.Builder builder = new AlertDialog.Builder(WidgetCfgActivity0.this);
			builder.setTitle("Error!")
			.setMessage("Origin and Destination airport cannot be the same!")
			.setCancelable(false)
			.setPositiveButton("OK",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				 dialog.cancel();
				}
			});
			alertDialog= builder.create();    	
	        alertDialog.show();    	
       }
       else	if((routeEnabled && returnEnabled) && departureDate.after(returnDate)){
    	    AlertDialog.Builder builder = new AlertDialog.Builder(WidgetCfgActivity0.this);
			builder.setTitle("Error!")
			.setMessage("Return date cannot be earlier than depature date!" )
			.setCancelable(false)
			.setPositiveButton("OK",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				 dialog.cancel();
				}
			});
			alertDialog= builder.create();    	
	        alertDialog.show();    	
       }
       else if(repeatDays==0 && repeatHour<4){
   	   	    AlertDialog.Builder builder = new AlertDialog.Builder(WidgetCfgActivity0.this);
			builder.setTitle("Error!")
			.setMessage("To avoid overloading network server, maximum update frequency is limited to every 4 hours.")
			.setCancelable(false)
			.setPositiveButton("OK",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				 dialog.cancel();
				}
			});
			alertDialog= builder.create();    	
	        alertDialog.show();    
           }
       else{
	   editor.commit();
	   SharedPreferences sharedPref = getSharedPreferences("control",Context.MODE_PRIVATE);
	   // editor now writes to the control preferences; the settings edits were committed above.
	   editor = sharedPref.edit();	
	   editor.putBoolean("serviceLock",false);
	   editor.commit();
	   statusToast = Toast.makeText(getApplicationContext(),"fare monitor activated...", Toast.LENGTH_SHORT);
	   statusToast.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL, 0, 0);
	   statusToast.show();
       //Update widget info
	   Intent resultValue = new Intent();
       // The previously tracked widget is refreshed before the new one is scheduled. If none is
       // tracked, the current widgetId is refreshed.
       MyWidgetProvider0.updateWidget(getApplicationContext(),sharedPref.getInt("currWidgetID",widgetId));
	   // A valid id means a newly placed widget: it is scheduled, recorded as "currWidgetID",
	   // "widget_exist" becomes 0 and the saved "widgetId" is cleared, and RESULT_OK with the id
	   // tells the launcher to keep it.
	   if(widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
		   MyWidgetProvider0.scheduleUpdates(getApplicationContext(),widgetId,true,timeChanged);
		   editor.putInt("currWidgetID",widgetId);
    	   editor.putInt("widget_exist",0);
    	   editor.putInt("widgetId",0);
		   editor.commit();
           resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,widgetId);
           setResult(RESULT_OK,resultValue);
		   keepWidget=true;
           finish();
        }
        else {
			// Reopened without an id, the stored current widget is rescheduled; the false argument
			// is passed instead of true.
			MyWidgetProvider0.scheduleUpdates(getApplicationContext(),sharedPref.getInt("currWidgetID",0),false,timeChanged);
            setResult(RESULT_OK,resultValue);
		    keepWidget=true;
            // If an interstitial is ready, the AdListener's onAdClosed finishes the activity once
            // it closes.
            if (interstitialAd.isLoaded()) {
            	interstitialAd.show();
        	}
    		else finish();	
          }
        } 
      }

    
   // DEPARTURE
	public void showDatePickerDialog_st(View v) {
		final DatePicker date_picker = new DatePicker(WidgetCfgActivity0.this);
		// DatePicker months are 0-based, hence the minus one here and the plus one when reading
		// back.
		date_picker.init(departureYear, departureMonth-1, departureDay, null);

		AlertDialog.Builder builder=new AlertDialog.Builder(WidgetCfgActivity0.this);
		builder.setTitle("Set Departure Date")
		        .setNegativeButton(android.R.string.cancel,null)
		        .setView(date_picker)
		        .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
    	   	   	    public void onClick(DialogInterface dialog,int which) {
    	   	   	    	// Only the fields and the button change here; nothing is stored until
    	   	   	    	// save_done succeeds.
    	   	   	    	departureYear=date_picker.getYear();
    	   	   	    	departureMonth=date_picker.getMonth()+1;
    	   	   	    	departureDay=date_picker.getDayOfMonth();
    	   	   	    	departureDateButton.setText(departureDay+" "+FareUtils.monthAbbreviation(departureMonth)+" "+departureYear);
    	   	   	    }
    	   		});
		alertDialog= builder.create();    	
	    alertDialog.show();    	
		}
	
    // RETURN
	public void showDatePickerReturn_st(View v) {
		final DatePicker date_picker = new DatePicker(WidgetCfgActivity0.this);
		// The return picker is seeded independently, so it can be set earlier than departure until
		// save_done checks it.
		date_picker.init(returnYear, returnMonth-1, returnDay, null);
       
		AlertDialog.Builder builder=new AlertDialog.Builder(WidgetCfgActivity0.this);
		builder.setTitle("Set Return Date")
		        .setNegativeButton(android.R.string.cancel,null)
		        .setView(date_picker)
		        .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
    	   	   	    public void onClick(DialogInterface dialog,int which) {
    	   	   	    	returnYear=date_picker.getYear();
    	   	   	    	returnMonth=date_picker.getMonth()+1;
    	   	   	    	returnDay=date_picker.getDayOfMonth();
    	   	   	    	returnDateButton.setText(returnDay+" "+FareUtils.monthAbbreviation(returnMonth)+" "+returnYear);
    	   	   	    }
    	   		});
		alertDialog= builder.create();    	
	    alertDialog.show();    	
		}
	  
// SHOW RESULT BUTTON
   public void st_showdetail(View view) {
        Intent intent = new Intent(this, ResultActivity.class);
        // Opening the details resets the button to its default look, in the view and in settings
        // preferences, so the reset persists.
        resultButton.setText("View Fare Check Details");
        resultButton.setTypeface(Typeface.DEFAULT, Typeface.ITALIC); 
        resultButton.setTextSize(16);
        resultButton.setTextColor(0xFF000000);
        SharedPreferences sharedPref = getSharedPreferences("settings",Context.MODE_PRIVATE);	
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("ButText0", "View Fare Check Details");
		editor.putInt("ButTextSize0", 16);
		editor.putInt("ButTextColor0", 0xFF000000);
		editor.putInt("ButTextStyle0", Typeface.ITALIC);
		editor.commit();
		Bundle bundle = new Bundle();
		// The result screen is told which route to show; this configuration screen handles route
		// 0.
		bundle.putInt("route", 0);
		intent.putExtras(bundle);
        startActivity(intent);
   }
}
