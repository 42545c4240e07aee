/*
 * Configuration screen for a home-screen widget that watches fares on up to three routes. onCreate
 * reads each route's airports, dates, return flag, price target and enable flag, plus the check
 * time and repeat interval, from the "settings" preferences into on-screen controls. Spinners and
 * picker dialogs then edit fields held by the activity, and save_done checks them, commits them
 * and asks MyWidgetProvider2 to refresh and reschedule. While the screen is open, "serviceLock" in
 * the "control" preferences is held true; saving, going back or stopping clears it, and restarting
 * sets it again. onCreate can refuse to continue with an uncancellable dialog, and finishing may
 * wait until an interstitial ad is closed.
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
 * Each route's state lives in three parallel sets of fields prefixed st, nd and rd. These map to
 * preference key suffixes 0, 1 and 2 and to the "route" extra passed to ResultActivity, so a
 * change to one route usually has to be repeated for the other two.
 */
public class WidgetCfgActivity2 extends Activity {

	/**
	 * Spinner positions are stored as the airport indexes; the origin index also selects the
	 * currency shown next to that route.
	 */
	Spinner stFromSpinner, stToSpinner, ndFromSpinner, ndToSpinner, rdFromSpinner, rdToSpinner;
	Button stResultButton, ndResultButton, rdResultButton;
	TextView stCurrencyView, ndCurrencyView, rdCurrencyView;
	/**
	 * loadedIndex is only a scratch value while onCreate copies saved positions into the index
	 * fields and spinners.
	 */
	int stFromIndex, stToIndex, ndFromIndex, ndToIndex, loadedIndex, rdFromIndex, rdToIndex;
	/**
	 * The airport names are filled in only by the spinner callbacks, and save_done writes them as
	 * they stand. The currency strings are set both in onCreate and by the origin callbacks.
	 */
	String stFromName, stToName, stCurrency, ndFromName, ndToName, ndCurrency,
			rdFromName, rdToName, rdCurrency;
	/**
	 * checkHour and checkMinute are a time of day in 24-hour terms (0 to 23), while repeatHour and
	 * repeatMinute are an interval length, not a clock time.
	 */
	int repeatMinute, repeatHour, checkHour, checkMinute;
	/**
	 * Display strings for the check time, saved alongside the numbers so onCreate can rebuild the
	 * button label without recomputing AM or PM.
	 */
	String checkHourText, checkMinuteText, checkAmPm;

	Button stDateButton, ndDateButton, rdDateButton, checkTimeButton, repeatTimeButton;
	Button stReturnDateButton, ndReturnDateButton, rdReturnDateButton;
	
	/**
	 * existingWidgetState is -1 when "control" has no "widget_exist" entry, and save_done writes 2
	 * on a first-time save; most checks only test it against -1.
	 */
	int widgetId, existingWidgetState;
	/**
	 * Months in all date fields are 1-based (January is 1); pickers and Calendar work 0-based, so
	 * every hand-off subtracts or adds one.
	 */
	int stDay, stMonth, stYear, stReturnDay, stReturnMonth, stReturnYear;
	int ndDay, ndMonth, ndYear, ndReturnDay, ndReturnMonth, ndReturnYear;
	int rdDay, rdMonth, rdYear, rdReturnDay, rdReturnMonth, rdReturnYear;
	int currentDay, currentMonth, currentYear;

	/**
	 * Reused for the short centred status messages; each show replaces the reference.
	 */
	Toast toast;
	
	/**
	 * Set only by a successful save_done; onDestroy deletes the widget ID and reports
	 * RESULT_CANCELED while it is still false.
	 */
	Boolean saved = false;
	/**
	 * Becomes true once the check time is changed in the picker and is never reset, then passed to
	 * scheduleUpdates on save.
	 */
	Boolean timeChanged = false;
	
	/**
	 * Holds the most recently created dialog so onDestroy can cancel whichever one is still on
	 * screen.
	 */
	AlertDialog dialog;
	/**
	 * Loaded in onCreate only when no blocking alert appeared; if it is loaded, leaving goes
	 * through its AdListener instead of finishing directly.
	 */
	InterstitialAd interstitialAd;   //AdMob ads  	

	@Override
	public void onBackPressed() {		  
		  // Leaving by back always releases serviceLock, because no further saving happens from
		  // this screen.
		  SharedPreferences control = getSharedPreferences
		  ("control", Context.MODE_PRIVATE); 			    
		  SharedPreferences.Editor edit_control = control.edit();
		  edit_control.putBoolean("serviceLock", false);
		  edit_control.commit();
	
		  // A recorded widget means the stored settings remain in force, so monitoring carries on
		  // with what was last committed.
		  if(existingWidgetState != -1) {
				toast = Toast.makeText(getApplicationContext(), "fare monitor activated...",
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();  	  
		  }else {
		       // With no recorded widget, backing out leaves a placed widget without
		       // configuration. It is relabelled so the user removes it, and onDestroy then
		       // deletes its ID because saved is still false.
		       RemoteViews rv = new RemoteViews(getPackageName(), R.layout.widget_layout2);
               rv.setTextViewText(R.id.dateview, "DISABLED");
		       rv.setTextViewText(R.id.alertview_0, "Remove this now");
	           rv.setTextViewText(R.id.priceview_0, "to avoid error!");
		       AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
		       widgetManager.updateAppWidget(widgetId, rv); 
		  }
 
		  // If isLoaded() is true, show() is called instead of finishing now. The AdListener callback set in
		  // onCreate then calls finish().
		  if (interstitialAd.isLoaded()) {	 
		      // Showing the ad defers the exit; onAdClosed in onCreate calls finish once the user
		      // dismisses it.
		      interstitialAd.show();
		  } else {
			  super.onBackPressed();  	
		  }		  
	}

	void setupStFromSpinner() {
		// The listener fires on every selection change, including the initial one after layout.
		// That is the only place stFromName is set before save_done reads it.
		stFromSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView parent, View view,
					int position, long id) {
      
				((TextView) parent.getChildAt(0)).setTextSize(16);				
				stFromIndex = position;
				stFromName = stFromSpinner.getSelectedItem().toString();

				// Only origin changes move the currency, so the currency always follows the
				// departure airport index.
				stCurrency = FareUtils.currencyName(stFromIndex);
				stCurrencyView.setText(stCurrency);

			}

			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

	}

	/**
	 * Destination spinner for route 0; it records only the index and name, and no currency.
	 */
	void setupStToSpinner() {
		stToSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView parent, View view,
					int position, long id) {
				((TextView) parent.getChildAt(0)).setTextSize(16);
				stToIndex = position;
				stToName = stToSpinner.getSelectedItem().toString();

			}

			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

	}

	/**
	 * Origin spinner for route 1; same steps as route 0, updating ndCurrencyView.
	 */
	void setupNdFromSpinner() {
		ndFromSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView parent, View view,
					int position, long id) {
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

	/**
	 * Destination spinner for route 1; records ndToIndex and ndToName only.
	 */
	void setupNdToSpinner() {
		ndToSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView parent, View view,
					int position, long id) {
				((TextView) parent.getChildAt(0)).setTextSize(16);
				ndToIndex = position;
				ndToName = ndToSpinner.getSelectedItem().toString();

			}

			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	/**
	 * Origin spinner for route 2; same steps as route 0, updating rdCurrencyView.
	 */
	void setupRdFromSpinner() {
		rdFromSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView parent, View view,
					int position, long id) {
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


	/**
	 * Destination spinner for route 2; records rdToIndex and rdToName only.
	 */
	void setupRdToSpinner() {
		rdToSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView parent, View view,
					int position, long id) {
				((TextView) parent.getChildAt(0)).setTextSize(16);
				rdToIndex = position;
				rdToName = rdToSpinner.getSelectedItem().toString();
			}

			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	
	/**
	 * Opens the detail view for route 1. First it returns that route's result button to the
	 * default label, 16 size, black italic, both on screen and under the ButText1 to ButTextStyle1
	 * keys, so the next onCreate rebuilds the same default.
	 */
	public void nd_showdetail(View view) {
		
   
	  Intent intent1 = new Intent(this, ResultActivity.class);
	  
	  	 
	  ndResultButton.setText("View Fare Check Details");
	  ndResultButton.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
	  ndResultButton.setTextSize(16);
	  ndResultButton.setTextColor(Color.BLACK);

	  SharedPreferences settings = getSharedPreferences
			  ("settings", Context.MODE_PRIVATE);
	  SharedPreferences.Editor edit_set = settings.edit();
	  edit_set.putString("ButText1", "View Fare Check Details");
	  edit_set.putInt("ButTextSize1", 16);
	  edit_set.putInt("ButTextColor1", Color.BLACK);
	  edit_set.putInt("ButTextStyle1", Typeface.ITALIC);
	  edit_set.commit();
	  
	  Bundle bundle = new Bundle();
	  // The "route" extra tells ResultActivity which suffix to read: 0, 1 or 2.
	  bundle.putInt("route", 1);
	  intent1.putExtras(bundle);
	  startActivity(intent1);	
	}	


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		  // Window features must be requested before setContentView, so this runs first.
		  requestWindowFeature(Window.FEATURE_NO_TITLE);	
		  super.onCreate(savedInstanceState); 

		  setContentView(R.layout.widgetcfg2);
		  
		  // An empty dialog is created up front so onDestroy can call isShowing on it even when no
		  // real dialog was ever shown.
		  dialog = new AlertDialog.Builder(this).create();	

		  // alertActive becomes true when a blocking dialog is shown. In that case, the whole setup
		  // below, including serviceLock and the ad load, is skipped.
		  Boolean alertActive = false;
		  SharedPreferences control = getSharedPreferences
		  ("control", Context.MODE_PRIVATE); 
	      SharedPreferences settings = getSharedPreferences
          ("settings", Context.MODE_PRIVATE);
		  SharedPreferences service = getSharedPreferences
		  ("services", Context.MODE_PRIVATE); 

		  // Each pattern matches a loopback mapping followed later on the same line by one
		  // ad-network name fragment. Any of the four matching counts as blocking.
		  Pattern admob = Pattern.compile("127\\.0\\.0\\.1.+admob");
		  Pattern googlead = Pattern.compile("127\\.0\\.0\\.1.+googlead");
		  Pattern gstatic = Pattern.compile("127\\.0\\.0\\.1.+gstatic");
		  Pattern dclick = Pattern.compile("127\\.0\\.0\\.1.+doubleclick");   
		  
		  SharedPreferences.Editor edit_control = control.edit();   
		  
		  // The saved coordinates are attached to the ad request only when a latitude other than
		  // 400 was read.
		  Location location = new Location("flp");
		  
		  // When LAT or LNG is absent, the default string "400" is parsed instead, and that value
		  // selects the request without a location below.
		  double lat = FareUtils.parseDoubleOrZero(service.getString("LAT", "400"));
		  double lng = FareUtils.parseDoubleOrZero(service.getString("LNG", "400"));	
	      location.setLatitude(lat);
          location.setLongitude(lng);
		    
	      // Create interstitial.
	      interstitialAd = new InterstitialAd(this);
	      // Set ad unit ID for interstitial. AdMob
	      interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
              AdRequest adRequest = null;
          if (lat == 400.0) {
	      // Create ad request.
	           adRequest = new AdRequest.Builder().build();        
	      } else {
	     	   adRequest = new AdRequest.Builder().setLocation(location).build(); 	    	 
	      }
	      // This listener is the only path that finishes the activity after an ad is shown, from
	      // both onBackPressed and save_done.
	      interstitialAd.setAdListener(new AdListener() {
     	    @Override
	        public void onAdClosed() {    	   
	    	    finish();    	    	 
	        }
		  });
 
         // -1 means no widget has been recorded yet.
         existingWidgetState = control.getInt("widget_exist", -1);
	  
		  // Launched by the widget host, the extras carry the new widget's ID. Without extras, a
		  // pending nonzero "widgetId" from "control" is used; otherwise the field keeps its
		  // default 0, which equals INVALID_APPWIDGET_ID and marks an edit of the existing widget.
		  Bundle extras = getIntent().getExtras();
		  if (extras != null) {
		      widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 
		    		               AppWidgetManager.INVALID_APPWIDGET_ID);
		  }else {
			  if (control.getInt("widgetId", 0) != 0) {
			     widgetId = control.getInt("widgetId", 0); 
			  }
		  }
		  
		  // A valid widgetId combined with an already recorded widget means a second widget is
		  // being added. The activity refuses, and finish() runs only from the OK button because
		  // the dialog cannot be cancelled.
		  if(widgetId != AppWidgetManager.INVALID_APPWIDGET_ID && existingWidgetState != -1) {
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
			  // When the "tester" flag is the string "true", the check looks for three ad-blocking
			  // package names among installed apps instead of reading the hosts file.
			  if (service.getString("tester", "false").contentEquals("true") == true) {
				  
				    // Flag 0 asks for basic package info only, which is all the name comparison
				    // needs.
				    List<PackageInfo> packList = getPackageManager().getInstalledPackages(0); //get list of installed apps      
				    for(int i=0; i < packList.size(); i++) {
				        PackageInfo packInfo = packList.get(i);      
				        // One name is matched by substring, so any package whose name contains it
				        // also counts; the other two must match exactly.
				        if((packInfo.versionName !=null) && (packInfo.packageName.contentEquals("de.resolution.blockit") || packInfo.packageName.contains("org.adaway") || packInfo.packageName.contentEquals("org.adblockplus.android")))   
				        {
				               alertActive=true;
				               AlertDialog.Builder builder = new AlertDialog.Builder(this);
				               builder.setTitle("Ads blocking suspected!")
				                       .setMessage("Please uninstall Ad blocking Apps to continue using this App.")
				                       .setCancelable(false) 
				                       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				                    	     public void onClick(DialogInterface dialog, int id) {
				                    	   		    dialog.cancel();
				                    	   	        finish();
				                    	     }
				                       });
				               dialog = builder.create();
				               dialog.show();            
				               // Stops at the first hit so only one dialog is created and assigned
				               // to the dialog field.
				               break;
				        }
				    }				  
			  }else {
				 // Any read failure, such as a missing or unreadable hosts file, is swallowed, and
				 // alertActive stays false. If an exception occurs mid-read, input is not closed.
				 try {
		     	    // Reads the system hosts file line by line.
		     	    BufferedReader input = new BufferedReader(new InputStreamReader(new FileInputStream("/etc/hosts")));
			    	String line;
		    		while((line = input.readLine()) != null) {			    		
			    	     Matcher m = admob.matcher(line);
			    	     Matcher g = googlead.matcher(line);
			    	     Matcher s = gstatic.matcher(line);
			    	     Matcher d = dclick.matcher(line);
			    	
			    	     if(m.find() || g.find() || s.find() || d.find()){
			    		     alertActive = true;
					    	 
			    		     AlertDialog.Builder builder = new AlertDialog.Builder(this);
			    	    	 builder.setTitle("Ads blocking suspected!")
			    	             .setMessage("Please remove admob, googlead, gstatic and doubleclick from the hosts file to continue using this App.")
			    	             .setCancelable(false) 
			    	             .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			    	            	 public void onClick(DialogInterface dialog, int id) {
			    	            		 dialog.cancel();
			    	            		 finish();
			    	             	} 
			    	            	   
			    	             });
			    	    	 dialog = builder.create();
			    	    	 dialog.show(); 			    	    	 
			    	    	 // The first matching line is enough; the remaining lines are not
			    	    	 // read.
			    	    	 break;
			             }
		    		}
		    		// Reached only when the loop ends normally or breaks; the reader is closed
		    		// here.
		    		input.close();	    		    
			     }catch (Exception e) {					
		    	
			     }				  
			  }
		  }

          if (!alertActive) {			  
        	    // Set true while the screen is open, and cleared by save, back or onStop as
        	    // described above.
        	    edit_control.putBoolean("serviceLock", true);
                edit_control.commit();
            	 
                // Begin load interstitial ad
                interstitialAd.loadAd(adRequest);
   
          // With a widget already configured, opening this screen pauses monitoring until the user
          // saves or leaves.
          if(existingWidgetState != -1) {
	  		toast = Toast.makeText(getApplicationContext(), "fare monitor suspended...",
  				    Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();  	  
          }

		  // These controls are read again by ID in save_done, so their state on screen is what
		  // gets saved.
		  final EditText stPriceTarget = (EditText) findViewById(R.id.st_price_target);
		  final CheckBox stCheckbox = (CheckBox) findViewById(R.id.st_checkbox);
		  final CheckBox stReturnBox = (CheckBox) findViewById(R.id.st_returnBox);
	      final EditText ndPriceTarget = (EditText) findViewById(R.id.nd_price_target);
		  final CheckBox ndCheckbox = (CheckBox) findViewById(R.id.nd_checkbox);
		  final CheckBox ndReturnBox = (CheckBox) findViewById(R.id.nd_returnBox);
		  final EditText rdPriceTarget = (EditText) findViewById(R.id.rd_price_target);
		  final CheckBox rdCheckbox = (CheckBox) findViewById(R.id.rd_checkbox);
		  final CheckBox rdReturnBox = (CheckBox) findViewById(R.id.rd_returnBox);
	
		  stFromSpinner = (Spinner) findViewById(R.id.st_from);
		  stToSpinner = (Spinner) findViewById(R.id.st_to);
          stCurrencyView = (TextView) findViewById(R.id.st_currency);
		  ndFromSpinner = (Spinner) findViewById(R.id.nd_from);
		  ndToSpinner = (Spinner) findViewById(R.id.nd_to);
          ndCurrencyView = (TextView) findViewById(R.id.nd_currency);
	      rdFromSpinner = (Spinner) findViewById(R.id.rd_from);
		  rdToSpinner = (Spinner) findViewById(R.id.rd_to);
		  rdCurrencyView = (TextView) findViewById(R.id.rd_currency);

		  
		  // Saved positions default to 0 when missing. Setting the index fields directly keeps
		  // save_done correct even before any spinner callback runs.
		  loadedIndex = settings.getInt("from0", 0); 
		  stFromIndex = loadedIndex;
	  	  stFromSpinner.setSelection(loadedIndex);
	  	  loadedIndex = settings.getInt("to0", 0);
		  stToIndex = loadedIndex;
		  stToSpinner.setSelection(loadedIndex);
		  // The currency is derived from the restored origin index rather than read back from
		  // "curr0".
		  stCurrency = FareUtils.currencyName(stFromIndex);
          stCurrencyView.setText(stCurrency);	
	  	  loadedIndex =  settings.getInt("from1", 0);
		  ndFromIndex = loadedIndex;
		  ndFromSpinner.setSelection(loadedIndex);
		  loadedIndex = settings.getInt("to1", 0);
		  ndToIndex = loadedIndex;
		  ndToSpinner.setSelection(loadedIndex);
		  ndCurrency = FareUtils.currencyName(ndFromIndex);
          ndCurrencyView.setText(ndCurrency);   
	  	  loadedIndex =  settings.getInt("from2", 0);
		  rdFromIndex = loadedIndex;
		  rdFromSpinner.setSelection(loadedIndex);
		  loadedIndex = settings.getInt("to2", 0);
		  rdToIndex = loadedIndex;
		  rdToSpinner.setSelection(loadedIndex);
		  rdCurrency = FareUtils.currencyName(rdFromIndex);
		  rdCurrencyView.setText(rdCurrency);   		  
		  
          stResultButton =(Button) findViewById(R.id.st_result);   
          ndResultButton =(Button) findViewById(R.id.nd_result);
          rdResultButton =(Button) findViewById(R.id.rd_result);
          // Load the initial description of the result button.
	  	  stCheckbox.setChecked(settings.getBoolean("Enable_0", false));
	  	  stReturnBox.setChecked(settings.getBoolean("Return_0", false));
          // The stored float is shown without its fraction: 250.0 becomes "250" and 99.5 becomes
          // "99", because everything from the first dot onward is removed.
          stPriceTarget.setText(Float.toString(settings.getFloat("PriceTr_0",0)).replaceFirst("\\.\\S*$", "")); 	  
          // The result button's look is restored from settings, defaulting to the same label and
          // style that st_showdetail resets it to.
          stResultButton.setText(settings.getString("ButText0", "View Fare Check Details"));
          stResultButton.setTextSize(settings.getInt("ButTextSize0", 16));
          stResultButton.setTextColor(settings.getInt("ButTextColor0", Color.BLACK));
          stResultButton.setTypeface(Typeface.DEFAULT, settings.getInt("ButTextStyle0", Typeface.ITALIC));

          ndCheckbox.setChecked(settings.getBoolean("Enable_1", false));
          ndReturnBox.setChecked(settings.getBoolean("Return_1", false));          
          ndPriceTarget.setText(Float.toString(settings.getFloat("PriceTr_1",0)).replaceFirst("\\.\\S*$", "")); 	  
          ndResultButton.setText(settings.getString("ButText1", "View Fare Check Details"));
          ndResultButton.setTextSize(settings.getInt("ButTextSize1", 16));
          ndResultButton.setTextColor(settings.getInt("ButTextColor1", Color.BLACK));
          ndResultButton.setTypeface(Typeface.DEFAULT, settings.getInt("ButTextStyle1", Typeface.ITALIC));  
      
          rdCheckbox.setChecked(settings.getBoolean("Enable_2", false));
          rdReturnBox.setChecked(settings.getBoolean("Return_2", false));   
	      rdPriceTarget.setText(Float.toString(settings.getFloat("PriceTr_2",0)).replaceFirst("\\.\\S*$", "")); 	  
          rdResultButton.setText(settings.getString("ButText2", "View Fare Check Details"));
          rdResultButton.setTextSize(settings.getInt("ButTextSize2", 16));
          rdResultButton.setTextColor(settings.getInt("ButTextColor2", Color.BLACK));
          rdResultButton.setTypeface(Typeface.DEFAULT, settings.getInt("ButTextStyle2", Typeface.ITALIC));  

          // Today's date is the default for any route date that has never been saved.
          Calendar c = Calendar.getInstance();      
          currentYear = c.get(Calendar.YEAR);
          // Calendar months are 0-based, so January reads 0 and is stored as 1 to match the
          // 1-based fields.
          currentMonth = c.get(Calendar.MONTH)+1;
          currentDay = c.get(Calendar.DAY_OF_MONTH);

		  stDateButton = (Button) findViewById(R.id.st_date);
		  stReturnDateButton = (Button) findViewById(R.id.st_dateRet);
		  ndDateButton = (Button) findViewById(R.id.nd_date);
		  ndReturnDateButton = (Button) findViewById(R.id.nd_dateRet);
		  rdDateButton = (Button) findViewById(R.id.rd_date);
		  rdReturnDateButton = (Button) findViewById(R.id.rd_dateRet);

		  checkTimeButton = (Button) findViewById(R.id.pr_check_time);
		  repeatTimeButton = (Button) findViewById(R.id.repeat_time);

		  final EditText repeatDay = (EditText) findViewById(R.id.repeat_day);
	
		  // Defaults give a check time of hour 0, minute 0, labelled "12:00 am" until the picker
		  // produces its own text.
		  checkHour = settings.getInt("hour", 0);
		  checkMinute = settings.getInt("minute", 0);
		  checkHourText = settings.getString("checkhour_str_ui", "12");
		  checkMinuteText = settings.getString("checkmin_str_ui", "00");
		  checkAmPm = settings.getString("checkampm_ui", "am");	
		  // The label is rebuilt from the saved strings, not from checkHour and checkMinute.
		  checkTimeButton.setText(checkHourText+':'+checkMinuteText+" "+checkAmPm);
		  
		  // A repeat interval of 4 hours is the default, the smallest that passes save_done when
		  // the day count is 0.
		  repeatHour = settings.getInt("repeat_hour", 4);
		  repeatMinute = settings.getInt("repeat_min", 0);
		  // The day count is shown as plain text and parsed back in save_done.
		  repeatDay.setText(Integer.toString(settings.getInt("repeat_day", 0)));
		  repeatTimeButton.setText(repeatHour+" hours "+repeatMinute+" minutes");
		  
		  // Departure and return dates fall back to today separately, so a route with no saved
		  // dates shows today for both.
		  stDay = settings.getInt("day0", currentDay);
          stMonth = settings.getInt("month0", currentMonth);
          stYear = settings.getInt("year0", currentYear);   
	      stReturnDay = settings.getInt("dayRet0", currentDay);
          stReturnMonth = settings.getInt("monthRet0", currentMonth);
          stReturnYear = settings.getInt("yearRet0", currentYear);
          // The button shows day, month abbreviation and year, for example 5, 3 and 2025 as "5 "
          // plus the month-3 abbreviation plus " 2025".
          stDateButton.setText(stDay+" "+ FareUtils.monthAbbreviation(stMonth)+" "+ stYear);
          stReturnDateButton.setText(stReturnDay+" "+ FareUtils.monthAbbreviation(stReturnMonth)+" "+ stReturnYear);


		  ndDay = settings.getInt("day1", currentDay);
          ndMonth = settings.getInt("month1", currentMonth);
          ndYear = settings.getInt("year1", currentYear);          
          ndReturnDay = settings.getInt("dayRet1", currentDay);
          ndReturnMonth = settings.getInt("monthRet1", currentMonth);
          ndReturnYear = settings.getInt("yearRet1", currentYear);                                      
          ndDateButton.setText(ndDay+" "+ FareUtils.monthAbbreviation(ndMonth)+" "+ ndYear);
          ndReturnDateButton.setText(ndReturnDay+" "+ FareUtils.monthAbbreviation(ndReturnMonth)+" "+ ndReturnYear);
          
		  rdDay = settings.getInt("day2", currentDay);
          rdMonth = settings.getInt("month2", currentMonth);
          rdYear = settings.getInt("year2", currentYear);          
          rdReturnDay = settings.getInt("dayRet2", currentDay);
          rdReturnMonth = settings.getInt("monthRet2", currentMonth);
          rdReturnYear = settings.getInt("yearRet2", currentYear);                                      
          rdDateButton.setText(rdDay+" "+ FareUtils.monthAbbreviation(rdMonth)+" "+ rdYear);
          rdReturnDateButton.setText(rdReturnDay+" "+ FareUtils.monthAbbreviation(rdReturnMonth)+" "+ rdReturnYear);
		  

		  
		  // Listeners are attached after the restored selections are set, so the initial callbacks
		  // report the restored positions.
		  setupStFromSpinner();
		  setupStToSpinner();
		  setupNdFromSpinner();
		  setupNdToSpinner();
		  setupRdFromSpinner();  
		  setupRdToSpinner();		  
	 }
	  
	}

    @Override
	protected void onDestroy() {  
      // Any exit without a successful save releases the widget ID through an AppWidgetHost and
      // reports RESULT_CANCELED.
      if(!saved) {    	
    	// If they didn't save, clean up created widget ID.
           final AppWidgetHost host = new AppWidgetHost(this, 1);
           host.deleteAppWidgetId(widgetId);
    	   setResult(RESULT_CANCELED);
      }
      // Cancels a dialog still showing so it is not left attached to a destroyed activity.
      if (dialog.isShowing()) {
  		 dialog.cancel();
	  }
      super.onDestroy();	
	}

    @Override
    protected void onStop() {
    	
    	// Stopping normally releases serviceLock, so monitoring resumes while the screen is
    	// hidden.
    	SharedPreferences control = getSharedPreferences("control", Context.MODE_PRIVATE);  	
    	// When "ResViewActive" is true, the lock is kept across this stop, which covers moving to
    	// a screen that sets that flag.
    	if (!control.getBoolean("ResViewActive", false)) {
        SharedPreferences.Editor edit_control = control.edit();	  	
        edit_control.putBoolean("serviceLock", false);
        edit_control.commit();
    	}	    
    	super.onStop();
    }

    @Override
    protected void onRestart() {
    	// Returning to this screen takes the lock again, undoing what onStop released.
    	super.onRestart();
    	// Coming back to the screen suspends monitoring again, as onCreate does.
    	SharedPreferences.Editor edit_control = getSharedPreferences("control", Context.MODE_PRIVATE).edit();
    	edit_control.putBoolean("serviceLock", true);
    	edit_control.commit();
    }


	public void pr_check_time_picker(View v) {

	  // A 12-hour picker, seeded with the current check time in 24-hour form.
	  final TimePicker timePicker = new TimePicker(this);
	  timePicker.setIs24HourView(false);
	  timePicker.setCurrentHour(checkHour);
	  timePicker.setCurrentMinute(checkMinute);

	  AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
	  alertDialog
	     .setTitle("Set update time")
	     .setNegativeButton(android.R.string.cancel, null)
	     .setView(timePicker)
	     .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

	       public void onClick(DialogInterface arg0, int arg1) {

	         Calendar calendar = Calendar.getInstance();
	         // The chosen hour is set as HOUR_OF_DAY so AM_PM can be read back from the Calendar
	         // instead of computed by hand.
	         calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
		     calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
		     
            // Comparing with the old values before overwriting them; only a real change sets the
            // flag, and it stays set for the rest of the session.
            if(   (checkHour != timePicker.getCurrentHour()) || (checkMinute != timePicker.getCurrentMinute()) ){
	  	          timeChanged = true; 
	        } 
		     
		     checkHour = timePicker.getCurrentHour();
	         checkMinute = timePicker.getCurrentMinute();
	         
	         // The minute becomes two-digit text for the label.
	         checkMinuteText = FareUtils.toTwoDigits(checkMinute);
		     // In the AM half, hour 0 shows as "12" (midnight) and hours 1 to 11 show as
		     // themselves.
		     if(calendar.get(Calendar.AM_PM)==Calendar.AM) {
		       	 checkAmPm = "AM";
			     checkHourText = (checkHour==0) ? "12" : Integer.toString(checkHour);
	         } else if (calendar.get(Calendar.AM_PM)==Calendar.PM) {
		       	 checkAmPm = "PM";
			     // In the PM half, hour 12 stays "12" (noon) and later hours drop 12, so hour 13
			     // shows as "1" and 23 as "11".
			     checkHourText = (checkHour==12) ? "12" : Integer.toString(checkHour-12);  		       	       	
	         }
		     checkTimeButton.setText(checkHourText+':'+checkMinuteText+" "+checkAmPm);  

	       }});

	  // Cancel leaves every check-time field unchanged; only OK writes them.
	  dialog = alertDialog.create();
	  dialog.show(); 
	}

	/**
	 * Opens the detail view for route 2 after returning its result button and the ButText2 to
	 * ButTextStyle2 keys to the default look.
	 */
	public void rd_showdetail(View view) {

	  Intent intent2 = new Intent(this, ResultActivity.class);
	  
	  rdResultButton.setText("View Fare Check Details");
	  rdResultButton.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
	  rdResultButton.setTextSize(16);
	  rdResultButton.setTextColor(Color.BLACK);
	  	  
	  SharedPreferences settings = getSharedPreferences
			  ("settings", Context.MODE_PRIVATE);
	  SharedPreferences.Editor edit_set = settings.edit();
	  edit_set.putString("ButText2", "View Fare Check Details");
	  edit_set.putInt("ButTextSize2", 16);
	  edit_set.putInt("ButTextColor2", Color.BLACK);
	  edit_set.putInt("ButTextStyle2", Typeface.ITALIC);
	  edit_set.commit();
	  
	  Bundle bundle = new Bundle();
	  bundle.putInt("route", 2);
	  intent2.putExtras(bundle);
	  startActivity(intent2);	
	}	

	/**
	 * Picks the repeat interval by reusing a time picker: the hour wheel gives whole hours and the
	 * minute wheel the extra minutes.
	 */
	public void repeat_time_picker(View v) {

	  final TimePicker timePicker = new TimePicker(this);
	  // A 24-hour view allows 0 to 23 hours, so intervals of a day or more come from the separate
	  // day count field.
	  timePicker.setIs24HourView(true);
	  timePicker.setCurrentHour(repeatHour);
	  timePicker.setCurrentMinute(repeatMinute);

	  AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
	  alertDialog
	     .setTitle("Minimium 4 hours")
	     .setNegativeButton(android.R.string.cancel, null)
	     .setView(timePicker)
	     .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

	       public void onClick(DialogInterface arg0, int arg1) {

		     // No minimum is enforced here; the 4-hour rule is checked only in save_done.
		     repeatHour = timePicker.getCurrentHour();
		     repeatMinute = timePicker.getCurrentMinute(); 

	         repeatTimeButton.setText(repeatHour+" hours "+repeatMinute+" minutes"); 	

	       }});

	  dialog = alertDialog.create();
	  dialog.show(); 								
	}
	
	/**
	 * Reads every control and field into one editor, then runs four checks in order. The first
	 * failing check shows an error dialog and nothing is committed; if all pass, the settings are
	 * committed and the widget is refreshed.
	 */
	public void save_done(View v) {
		
	  SharedPreferences settings = getSharedPreferences
	     ("settings", Context.MODE_PRIVATE);
	  
      EditText repeatDayText = (EditText) findViewById(R.id.repeat_day);
      String repeatDayStr = repeatDayText.getText().toString();
      // Text that does not parse as a whole number is stored as 0.
      int repeat_day = FareUtils.parseIntOrZero(repeatDayStr);
   
	  EditText st_price = (EditText) findViewById(R.id.st_price_target);
      CheckBox st_Checkbox = (CheckBox) findViewById(R.id.st_checkbox);
      CheckBox st_ReturnBox = (CheckBox) findViewById(R.id.st_returnBox);
   
      Boolean st_enabled = st_Checkbox.isChecked();
      Boolean st_return = st_ReturnBox.isChecked();
      
      EditText nd_price = (EditText) findViewById(R.id.nd_price_target);
      CheckBox nd_Checkbox = (CheckBox) findViewById(R.id.nd_checkbox);
      CheckBox nd_ReturnBox = (CheckBox) findViewById(R.id.nd_returnBox);		  

      Boolean nd_enabled = nd_Checkbox.isChecked();
      Boolean nd_return = nd_ReturnBox.isChecked();	  	

      EditText rd_price = (EditText) findViewById(R.id.rd_price_target);
      CheckBox rd_Checkbox = (CheckBox) findViewById(R.id.rd_checkbox);
      CheckBox rd_ReturnBox = (CheckBox) findViewById(R.id.rd_returnBox);
   
      Boolean rd_enabled = rd_Checkbox.isChecked();
      Boolean rd_return = rd_ReturnBox.isChecked();	
	  
	  // Editor changes stay pending until commit, so every error branch below drops them and the
	  // saved settings stay as they were.
	  SharedPreferences.Editor edit_set = settings.edit();
      
      // Origin and destination indexes with their names and currency, per route suffix.
      edit_set.putInt("from0", stFromIndex);
	  edit_set.putInt("to0", stToIndex);
	  edit_set.putString("curr0", stCurrency); 
	  // A name can still be null here if its spinner never reported a selection.
	  edit_set.putString("from0_name", stFromName); 
	  edit_set.putString("to0_name", stToName);
  
	  edit_set.putInt("from1", ndFromIndex);
	  edit_set.putInt("to1", ndToIndex);
	  edit_set.putString("curr1", ndCurrency); 
	  edit_set.putString("from1_name", ndFromName); 
	  edit_set.putString("to1_name", ndToName); 

	  edit_set.putInt("from2", rdFromIndex);
	  edit_set.putInt("to2", rdToIndex);
	  edit_set.putString("curr2", rdCurrency); 
	  edit_set.putString("from2_name", rdFromName); 
	  edit_set.putString("to2_name", rdToName); 		  
		  
      // The label strings are saved so onCreate can show the same check-time text later.
      edit_set.putString("checkhour_str_ui", checkHourText);
	  edit_set.putString("checkmin_str_ui", checkMinuteText);
	  edit_set.putString("checkampm_ui", checkAmPm);
	
	  // checkHour is stored in 24-hour form, as the picker returns it.
	  edit_set.putInt("hour", checkHour);
	  edit_set.putInt("minute", checkMinute);
	  edit_set.putInt("repeat_hour", repeatHour);
      edit_set.putInt("repeat_min", repeatMinute);               
	  edit_set.putInt("repeat_day", repeat_day);
	  
	  // Alongside the raw numbers, each date gets two-digit day and month strings and a month
	  // abbreviation.
	  edit_set.putInt("day0", stDay);
      edit_set.putInt("month0", stMonth);
      edit_set.putString("day0_dd", FareUtils.toTwoDigits(stDay));
      edit_set.putString("month0_dd", FareUtils.toTwoDigits(stMonth)); 
      edit_set.putString("month0_str", FareUtils.monthAbbreviation(stMonth));       
      edit_set.putInt("year0", stYear);
      
	  edit_set.putInt("dayRet0", stReturnDay);
      edit_set.putInt("monthRet0", stReturnMonth);
      edit_set.putString("dayRet0_dd", FareUtils.toTwoDigits(stReturnDay));
      edit_set.putString("monthRet0_dd", FareUtils.toTwoDigits(stReturnMonth)); 
      edit_set.putString("monthRet0_str", FareUtils.monthAbbreviation(stReturnMonth)); 
      edit_set.putInt("yearRet0", stReturnYear);
      
	  edit_set.putInt("day1", ndDay);
      edit_set.putInt("month1", ndMonth);
      edit_set.putString("day1_dd", FareUtils.toTwoDigits(ndDay));
      edit_set.putString("month1_dd", FareUtils.toTwoDigits(ndMonth));
      edit_set.putString("month1_str", FareUtils.monthAbbreviation(ndMonth));             
      edit_set.putInt("year1", ndYear);                
      
      edit_set.putInt("dayRet1", ndReturnDay);
      edit_set.putInt("monthRet1", ndReturnMonth);
      edit_set.putString("dayRet1_dd", FareUtils.toTwoDigits(ndReturnDay));
      edit_set.putString("monthRet1_dd", FareUtils.toTwoDigits(ndReturnMonth)); 
      edit_set.putString("monthRet1_str", FareUtils.monthAbbreviation(ndReturnMonth)); 
      edit_set.putInt("yearRet1", ndReturnYear);
      
	  edit_set.putInt("day2", rdDay);
      edit_set.putInt("month2", rdMonth);
      edit_set.putString("day2_dd", FareUtils.toTwoDigits(rdDay));
      edit_set.putString("month2_dd", FareUtils.toTwoDigits(rdMonth));
      edit_set.putString("month2_str", FareUtils.monthAbbreviation(rdMonth));             
      edit_set.putInt("year2", rdYear);                
      
      edit_set.putInt("dayRet2", rdReturnDay);
      edit_set.putInt("monthRet2", rdReturnMonth);
      edit_set.putString("dayRet2_dd", FareUtils.toTwoDigits(rdReturnDay));
      edit_set.putString("monthRet2_dd", FareUtils.toTwoDigits(rdReturnMonth)); 
      edit_set.putString("monthRet2_str", FareUtils.monthAbbreviation(rdReturnMonth)); 
      edit_set.putInt("yearRet2", rdReturnYear);
      
      // Each Calendar starts at the current moment and only year, month and day are replaced. The
      // departure one is created first, so when both dates are equal it is never after the return
      // one and the return check passes.
      Calendar stDepartDateCal = Calendar.getInstance(); 
      stDepartDateCal.set(Calendar.YEAR, stYear);
      stDepartDateCal.set(Calendar.MONTH, stMonth-1);
      stDepartDateCal.set(Calendar.DAY_OF_MONTH, stDay);
      
      Calendar stReturnDateCal = Calendar.getInstance(); 
      stReturnDateCal.set(Calendar.YEAR, stReturnYear);
      stReturnDateCal.set(Calendar.MONTH, stReturnMonth-1);
      stReturnDateCal.set(Calendar.DAY_OF_MONTH, stReturnDay);
      
      Calendar ndDepartDateCal = Calendar.getInstance(); 
      ndDepartDateCal.set(Calendar.YEAR, ndYear);
      ndDepartDateCal.set(Calendar.MONTH, ndMonth-1);
      ndDepartDateCal.set(Calendar.DAY_OF_MONTH, ndDay);
      
      Calendar ndReturnDateCal = Calendar.getInstance(); 
      ndReturnDateCal.set(Calendar.YEAR, ndReturnYear);
      ndReturnDateCal.set(Calendar.MONTH, ndReturnMonth-1);
      ndReturnDateCal.set(Calendar.DAY_OF_MONTH, ndReturnDay);
      
      Calendar rdDepartDateCal = Calendar.getInstance(); 
      rdDepartDateCal.set(Calendar.YEAR, rdYear);
      rdDepartDateCal.set(Calendar.MONTH, rdMonth-1);
      rdDepartDateCal.set(Calendar.DAY_OF_MONTH, rdDay);
      
      Calendar rdReturnDateCal = Calendar.getInstance(); 
      rdReturnDateCal.set(Calendar.YEAR, rdReturnYear);
      rdReturnDateCal.set(Calendar.MONTH, rdReturnMonth-1);
      rdReturnDateCal.set(Calendar.DAY_OF_MONTH, rdReturnDay);
      
      // Enable and return flags plus the price target for each route.
      edit_set.putBoolean("Enable_0", st_enabled);
      edit_set.putBoolean("Return_0", st_return);
      // Unparseable or empty price text is stored as 0.
      edit_set.putFloat("PriceTr_0", FareUtils.parseFloatOrZero(st_price.getText().toString())); 
      
      edit_set.putBoolean("Enable_1", nd_enabled);
      edit_set.putBoolean("Return_1", nd_return);
      edit_set.putFloat("PriceTr_1", FareUtils.parseFloatOrZero(nd_price.getText().toString())); 
      
      edit_set.putBoolean("Enable_2", rd_enabled);
      edit_set.putBoolean("Return_2", rd_return);
      edit_set.putFloat("PriceTr_2", FareUtils.parseFloatOrZero(rd_price.getText().toString())); 
      
	  // First check: at least one route must be enabled.
	  if((st_enabled == false) && (nd_enabled==false) && (rd_enabled==false)) {    	
		  AlertDialog.Builder builder = new AlertDialog.Builder(this);
	      builder.setTitle("Error!")
	             .setMessage("Please enable at least one route.")
	             .setCancelable(false) 
	             .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	            	  public void onClick(DialogInterface dialog, int id) {
	            	  	    dialog.cancel();
	            	  }
	             });
	      dialog = builder.create();
		  dialog.show(); 	     
	      
	  } else if( ((st_enabled == true) && (stFromIndex == stToIndex)) 
			    || ((nd_enabled==true) && (ndFromIndex == ndToIndex)) 
			    || ((rd_enabled==true) && (rdFromIndex == rdToIndex)) ) {
		  AlertDialog.Builder builder = new AlertDialog.Builder(this);
	      builder.setTitle("Error!")
	             .setMessage("Origin and Destination airport cannot be the same!")
	             .setCancelable(false) 
	             .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                 public void onClick(DialogInterface dialog, int id) {
	                     dialog.cancel();
	                 }
	             });
	      dialog = builder.create();
		  dialog.show(); 	     
	      
	  } else if( ((st_enabled==true) && (st_return==true) && stDepartDateCal.after(stReturnDateCal)) 
			    || ((nd_enabled==true) && (nd_return==true) && ndDepartDateCal.after(ndReturnDateCal)) 
			    || ((rd_enabled==true) && (rd_return==true) && rdDepartDateCal.after(rdReturnDateCal)) )    {
		  AlertDialog.Builder builder = new AlertDialog.Builder(this);
	      builder.setTitle("Error!")
	             .setMessage("Return date cannot be earlier than depature date!")
	             .setCancelable(false) 
	             .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                 public void onClick(DialogInterface dialog, int id) {
	                     dialog.cancel();
	                 }
	             });
	      dialog = builder.create();
		  dialog.show(); 	     
 
	  } else if( (repeat_day==0) && (repeatHour < 4)) {    	
		  AlertDialog.Builder builder = new AlertDialog.Builder(this);
	      builder.setTitle("Error!")
	             .setMessage("To avoid overloading network server, maximum update frequency is limited to every 4 hours.")
	             .setCancelable(false) 
	             .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	            	  public void onClick(DialogInterface dialog, int id) {
	            	  	    dialog.cancel();
	            	  }
	             });
	      dialog = builder.create();
		  dialog.show(); 	     
	      
	  } else { 

		 // All checks passed; this commit is the only write of the collected settings.
		 edit_set.commit();	
	     
         SharedPreferences control = getSharedPreferences
                 ("control", Context.MODE_PRIVATE);
    	 SharedPreferences.Editor edit_control = control.edit();
		 // Saving releases the lock at once so the monitor can run with the new settings.
		 edit_control.putBoolean("serviceLock", false);
		 edit_control.commit();		 
		 
		 toast = Toast.makeText(getApplicationContext(), "fare monitor activated...",
			      Toast.LENGTH_SHORT);
		 toast.setGravity(Gravity.CENTER, 0, 0);
 	     toast.show();
 	     
	     Intent resultValue = new Intent(); 
          // Refreshes the widget recorded as current, falling back to widgetId when no
          // "currWidgetID" is stored yet.
          MyWidgetProvider2.updateWidget(getApplicationContext(), control.getInt("currWidgetID", widgetId));
	     // A valid widgetId means this is the first configuration of a new widget. That widget
	     // ID is recorded, the widget is marked as existing with state 2, and the pending
	     // "widgetId" is reset to 0. RESULT_OK with the ID lets the host keep the widget.
	     if(widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
	       // Use widgetId to schedule updates
	      	 MyWidgetProvider2.scheduleUpdates(getApplicationContext(), widgetId, true, timeChanged);
	      	 edit_control.putInt("currWidgetID", widgetId);
	      	 edit_control.putInt("widget_exist", 2);
             // Clearing the pending ID stops a later launch without extras from picking up this
             // widget ID, because onCreate only reads nonzero values.
             edit_control.putInt("widgetId", 0);
	      	 edit_control.commit();
	      	 // The host needs EXTRA_APPWIDGET_ID in the result to keep the newly placed widget.
	      	 resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
             setResult(RESULT_OK, resultValue);  
             // saved must be true before finish so onDestroy keeps the widget ID.
             saved = true;
             finish(); 
	     } else {
	      	 // An invalid widgetId means the existing widget is being re-edited. Its stored ID is
	      	 // rescheduled, and the exit may be deferred through the ad, as in onBackPressed.
	      	 MyWidgetProvider2.scheduleUpdates(getApplicationContext(), control.getInt("currWidgetID", 0), false, timeChanged);
             // No widget ID is put in the result here, since this path edits an existing widget
             // rather than adding one.
             setResult(RESULT_OK, resultValue);  
             saved = true; 
     	     // If the ad is shown, finish waits for onAdClosed.
     	     if (interstitialAd.isLoaded()) {
     	         interstitialAd.show();
     	     } else {  
     	    	 finish();
             }
         }
      } 
	}
	
	

	/**
	 * Route 1 departure date picker. The 1-based month is turned into the picker's 0-based month,
	 * and OK adds one back.
	 */
	public void showDatePickerDialog_nd(View v) {

	  final DatePicker  datePicker = new DatePicker(this);
	  // A null listener means changes are only read when OK is pressed.
	  datePicker.init(ndYear, ndMonth-1, ndDay, null);

	  AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
	  alertDialog
	     .setTitle("Set Departure Date")
	     .setNegativeButton(android.R.string.cancel, null)
	     .setView(datePicker)
	     .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

	       public void onClick(DialogInterface arg0, int arg1) {
             // Only OK updates the fields and the button label; cancel keeps the previous date.
             ndYear = datePicker.getYear();
             ndMonth = datePicker.getMonth()+1;
             ndDay = datePicker.getDayOfMonth();
             ndDateButton.setText(ndDay+" "+FareUtils.monthAbbreviation(ndMonth)+" "+ndYear);   

	       }});

	  // Stored in the dialog field so onDestroy can cancel it.
	  dialog = alertDialog.create();
	  dialog.show(); 	
	   	
	} 


	/**
	 * Route 2 departure date picker, with the same conversion and OK-only update as route 1.
	 */
	public void showDatePickerDialog_rd(View v) {

		  final DatePicker  datePicker = new DatePicker(this);
		  datePicker.init(rdYear, rdMonth-1, rdDay, null);

		  AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		  alertDialog
		     .setTitle("Set Departure Date")
		     .setNegativeButton(android.R.string.cancel, null)
		     .setView(datePicker)
		     .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

		       public void onClick(DialogInterface arg0, int arg1) {
	             // Writes back the chosen date as a 1-based month.
	             rdYear = datePicker.getYear();
	             rdMonth = datePicker.getMonth()+1;
	             rdDay = datePicker.getDayOfMonth();
	             rdDateButton.setText(rdDay+" "+FareUtils.monthAbbreviation(rdMonth)+" "+rdYear);   

		       }});

		  dialog = alertDialog.create();
		  dialog.show(); 			
	
	} 

	/**
	 * Route 0 departure date picker, with the same conversion and OK-only update.
	 */
	public void showDatePickerDialog_st(View v) {

	  final DatePicker  datePicker = new DatePicker(this);
	  datePicker.init(stYear, stMonth-1, stDay, null);

	  AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
	  alertDialog
	     .setTitle("Set Departure Date")
	     .setNegativeButton(android.R.string.cancel, null)
	     .setView(datePicker)
	     .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

	       public void onClick(DialogInterface arg0, int arg1) {
             // Writes back the chosen date as a 1-based month.
             stYear = datePicker.getYear();
             stMonth = datePicker.getMonth()+1;
             stDay = datePicker.getDayOfMonth();
		     stDateButton.setText(stDay+" "+FareUtils.monthAbbreviation(stMonth)+" "+stYear);   

	       }});

	  dialog = alertDialog.create();
	  dialog.show(); 			
	
	} 
 
	/**
	 * Route 1 return date picker, seeded from the return fields and written back only on OK.
	 */
	public void showDatePickerReturn_nd(View v) {

	  final DatePicker  datePicker = new DatePicker(this);
	  datePicker.init(ndReturnYear, ndReturnMonth-1, ndReturnDay, null);

	  AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
	  alertDialog
	     .setTitle("Set Return Date")
	     .setNegativeButton(android.R.string.cancel, null)
	     .setView(datePicker)
	     .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

	       public void onClick(DialogInterface arg0, int arg1) {
             // The picker's 0-based month gets one added back before storing.
             ndReturnYear = datePicker.getYear();
             ndReturnMonth = datePicker.getMonth()+1;
             ndReturnDay = datePicker.getDayOfMonth();
		     ndReturnDateButton.setText(ndReturnDay+" "+FareUtils.monthAbbreviation(ndReturnMonth)+" "+ndReturnYear);

	       }});

	  dialog = alertDialog.create();
	  dialog.show(); 					  
	} 


	/**
	 * Route 2 return date picker, seeded from the return fields and written back only on OK.
	 */
	public void showDatePickerReturn_rd(View v) {

	  final DatePicker  datePicker = new DatePicker(this);
	  datePicker.init(rdReturnYear, rdReturnMonth-1, rdReturnDay, null);

	  AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
	  alertDialog
	     .setTitle("Set Return Date")
	     .setNegativeButton(android.R.string.cancel, null)
	     .setView(datePicker)
	     .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

	       public void onClick(DialogInterface arg0, int arg1) {
             // The picker's 0-based month gets one added back before storing.
             rdReturnYear = datePicker.getYear();
             rdReturnMonth = datePicker.getMonth()+1;
             rdReturnDay = datePicker.getDayOfMonth();
		     rdReturnDateButton.setText(rdReturnDay+" "+FareUtils.monthAbbreviation(rdReturnMonth)+" "+rdReturnYear);

	       }});

	  dialog = alertDialog.create();
	  dialog.show(); 							
	
	} 
	
	/**
	 * Route 0 return date picker, seeded from the return fields and written back only on OK.
	 */
	public void showDatePickerReturn_st(View v) {

	  final DatePicker  datePicker = new DatePicker(this);
	  datePicker.init(stReturnYear, stReturnMonth-1, stReturnDay, null);

	  AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
	  alertDialog
	     .setTitle("Set Return Date")
	     .setNegativeButton(android.R.string.cancel, null)
	     .setView(datePicker)
	     .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

	       public void onClick(DialogInterface arg0, int arg1) {
             // The picker's 0-based month gets one added back before storing.
             stReturnYear = datePicker.getYear();
             stReturnMonth = datePicker.getMonth()+1;
             stReturnDay = datePicker.getDayOfMonth();
		     stReturnDateButton.setText(stReturnDay+" "+FareUtils.monthAbbreviation(stReturnMonth)+" "+stReturnYear);

	       }});

	  dialog = alertDialog.create();
	  dialog.show();                           
	
	}
	
	/**
	 * Opens the detail view for route 0 after returning its result button and the ButText0 to
	 * ButTextStyle0 keys to the default look.
	 */
	public void st_showdetail(View view) {
 	   
		  Intent intent0 = new Intent(this, ResultActivity.class);
		  
		  stResultButton.setText("View Fare Check Details");
		  stResultButton.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
		  stResultButton.setTextSize(16);
		  stResultButton.setTextColor(Color.BLACK);
		  
		  SharedPreferences settings = getSharedPreferences
				  ("settings", Context.MODE_PRIVATE);
		  SharedPreferences.Editor edit_set = settings.edit();
		  edit_set.putString("ButText0", "View Fare Check Details");
		  edit_set.putInt("ButTextSize0", 16);
		  edit_set.putInt("ButTextColor0", Color.BLACK);
		  edit_set.putInt("ButTextStyle0", Typeface.ITALIC);
		  edit_set.commit();

		  Bundle bundle = new Bundle();
		  // Route 0 is passed as the extra, matching the 0 suffix of this route's keys.
		  bundle.putInt("route", 0);
		  intent0.putExtras(bundle);
		  startActivity(intent0);	
	
	}	

}
