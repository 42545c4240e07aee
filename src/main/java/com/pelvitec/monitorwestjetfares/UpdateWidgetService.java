/*
 * Refreshes home-screen fare widgets from a background IntentService. For each widget id in the
 * intent, it reads up to four saved route slots from the "settings" preferences. For each slot it
 * runs fetchFlights to scrape flight options and fares from an airline booking site, writes a text
 * report to that slot's result file, and shows the lowest total price on the widget. fetchFlights
 * fills the shared flightLines list and the fetchFailed flag, which onHandleIntent reads right
 * after each call; the TimeoutTask watchdog also writes timedOut and fetchFailed. A price at or
 * below a slot's threshold restyles that slot's button preferences and posts one notification.
 * Each pass ends by fetching a status line and a location into the "services" preferences, then
 * calls stopSelf.
 */
package com.pelvitec.monitorwestjetfares;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * onHandleIntent runs on the IntentService worker thread, so the blocking HTTP calls and
 * Thread.sleep below do not hold up the UI. The fields are plain instance state that every request
 * and parse step reuses in turn.
 */
public class UpdateWidgetService extends IntentService{

	/**
	 * url and both connection fields are reassigned for each request in sequence, so each
	 * disconnect call acts only on whichever connection was opened most recently.
	 */
	URL url;
	HttpURLConnection httpConnection;
	HttpsURLConnection httpsConnection;	
	BufferedReader reader;
	/**
	 * Collects the flight search JSON; the lines are appended without separators.
	 */
	StringBuilder responseBody;
	/**
	 * line is the current line from whichever reader is active. linePrefix is "" for the first
	 * trip in the search result and "RT " for any later trip, so return-leg lines can be told
	 * apart.
	 */
	String line, linePrefix;
	String requestUrl;
	/**
	 * appId starts empty and is set only when the config script contains an appId entry. It is not
	 * reset between calls, so a value found by an earlier call remains if a later scan finds none.
	 */
	String appId = "", configPath;
	/**
	 * Output of fetchFlights, read by onHandleIntent after each call: blocks of labelled text
	 * lines, one block per flight option.
	 */
	List<String> flightLines;
	/**
	 * Numbers the options within one trip, restarting at 1 for each trip.
	 */
	int flightNumber;
	/**
	 * Reused holders: details holds the whole search response, then an option's adultFare object,
	 * then its flightDetails. item holds a trip, then a price entry, then the duration object.
	 */
	JSONObject item, flightOption, details;
	JSONArray flights, flightOptions, priceDetails;
	int flightIndex, optionIndex, priceIndex;
	/**
	 * Formatted fare texts for the option being parsed, such as "389.00 CAD", or "---" when no
	 * matching price entry exists.
	 */
	String economyFare, flexFare, plusFare;
	Pattern pattern;
	Matcher matcher;
	CookieManager cookieManager;
	/**
	 * fetchFailed is set by every failing branch of fetchFlights and also by TimeoutTask. timedOut
	 * is cleared before each request and checked by the read loops between lines.
	 */
	Boolean fetchFailed, timedOut=false;
	/**
	 * The watchdog for the request in progress. Each request starts a new one and interrupts it
	 * once the response has been handled.
	 */
	Thread timeoutThread;
	
	// Marks the running request as timed out and failed after 50 seconds unless interrupted
	class TimeoutTask implements Runnable
	{
		Thread thread;
		public TimeoutTask(Thread theThread)
		{
			thread=theThread;
		}
		@Override
		public void run()
		{
			// An interrupt during the sleep throws InterruptedException, which the empty catch
			// absorbs, so the flags stay untouched. That is how a request that finishes in time
			// cancels its watchdog.
			try
			{
				// 50000 ms matches the connect and read timeouts set on each connection.
				Thread.sleep(50000);
				// Only the flags change here; the running request is not aborted. The reading
				// loops stop at their next line when they see timedOut.
				timedOut = true;
				fetchFailed = true;
			}
			catch(Exception e)
			{
				
			}
		}	
	}
	
	public UpdateWidgetService() 
	{
		// The name given to IntentService becomes the name of its worker thread.
		super("UpdateWidgetService");
	}
	
	/**
	 * Keeps the smaller value at each step, so [412.5, 389.0, 999999.0] gives 389.0. An empty list
	 * returns Float.MAX_VALUE, but callers check isEmpty first and never pass one.
	 */
	Float findLowest(List<Float> fareList)
	{
		Float lowestFare = Float.MAX_VALUE;
		
		for (Float f : fareList)			
	    		lowestFare = f < lowestFare ? f : lowestFare;
			
		return lowestFare;
	}
	
	/**
	 * Runs a chain of requests. First it loads the mobile booking page, keeps its cookies and
	 * finds the booking config script path. Next it loads that script and extracts appId, then
	 * calls the airport messages endpoint and checks only its status code. After a five-second
	 * pause it runs the flight search and turns the JSON into text lines in flightLines. Any
	 * non-200 status, an empty appId or an exception sets fetchFailed; the caller clears that flag
	 * before the call.
	 */
	void fetchFlights(String departAbbr, String returnAbbr, String departMonth, String departDay, String departYear, String returnMonth, String returnDay, String returnYear, boolean roundTrip, boolean isDebug, String currencyString)
	{
		// A new list on each call, so the caller never sees lines from an earlier fetch. After a
		// failure the list is empty or holds only the lines built before the failure.
		flightLines = new ArrayList <>();
		
		// A new cookie store on each call, so cookies never carry over from one fetch to the next.
		cookieManager = new CookieManager();
		
		try
		{			
			url = new URL("https://www.westjet.com/mobilebook/booking/Booking.html?lang=en&mrd=0");
			
			httpsConnection = (HttpsURLConnection) url.openConnection();
			
			httpsConnection.setRequestMethod("GET");
			httpsConnection.setUseCaches (false);
			
			// Browser-like headers. Because gzip is requested, every body below is read through
			// GZIPInputStream. A reply without a gzip header makes that constructor throw, and the
			// outer catch then marks the fetch as failed.
			httpsConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; U; Android 4.3; en-us; sdk Build/JB_MR2) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");							
			httpsConnection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
			httpsConnection.setRequestProperty("Accept-Language", "en-US,en;q=0.8");
			httpsConnection.setRequestProperty("Accept-Encoding", "gzip");
			httpsConnection.setRequestProperty("Referer", "http://www.westjet.com/mobile/en/home.shtml");
			httpsConnection.setRequestProperty("Connection", "keep-alive");
			httpsConnection.setRequestProperty("Host", "www.westjet.com");			
			
			httpsConnection.setConnectTimeout(50000);
			httpsConnection.setReadTimeout(50000);
			
			// Cleared before the watchdog starts so that a timeout from an earlier request cannot
			// count against this one.
			timedOut=false;		
			
			// The watchdog is given the current thread, but it only sets flags after 50 seconds.
			timeoutThread = new Thread(new TimeoutTask(Thread.currentThread()));
			
			timeoutThread.start();
			
			// getResponseCode blocks until the headers arrive. The timedOut check makes a page
			// that took more than 50 seconds count as a failure even when its status is 200.
			if (httpsConnection.getResponseCode() == 200 && !timedOut)
			{		
				// Each Set-Cookie value is parsed, and only the first cookie parsed from it is
				// kept. Cookies are added with a null URI, and all of them are sent in the Cookie
				// header of the config request.
				if (httpsConnection.getHeaderFields().containsKey("Set-Cookie"))			
				{      				
					for (String s: httpsConnection.getHeaderFields().get("Set-Cookie"))
						cookieManager.getCookieStore().add(null, HttpCookie.parse(s).get(0));				
				}
				
				reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(httpsConnection.getInputStream())));
				
				// Takes the path after any two characters at the start of the src value. For
				// example, script src="../js/booking/config/prod-booking-config-abc.js yields
				// "/js/booking/config/prod-booking-config-abc.js". The [^.]+ part stops at the
				// first dot.
				pattern = Pattern.compile("script src=\"..(/js/booking/config/prod-booking-config-[^.]+.js)");
				
				// Stops at the first matching line, at end of stream, or once the watchdog has
				// fired.
				while ((line = reader.readLine()) != null && !timedOut)
				{
					matcher = pattern.matcher(line);
							
					if (matcher.find())
					{
						configPath = matcher.group(1);
						break;
					}
				}
				
				// The page has been read, so the watchdog for this request is cancelled before the
				// next one starts.
				timeoutThread.interrupt();									
				
				// The config script is requested under the same mobile booking base, using the
				// path captured above.
				url = new URL("https://www.westjet.com/mobilebook" + configPath);		
				
				httpsConnection = (HttpsURLConnection) url.openConnection();
				
				httpsConnection.setRequestMethod("GET");
				
				httpsConnection.setUseCaches (false);
						
				httpsConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; U; Android 4.3; en-us; sdk Build/JB_MR2) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");
				httpsConnection.setRequestProperty("Accept", "*/*");
				httpsConnection.setRequestProperty("Accept-Language", "en-US,en;q=0.8");
				httpsConnection.setRequestProperty("Accept-Encoding", "gzip");
				httpsConnection.setRequestProperty("Referer", "https://www.westjet.com/mobilebook/booking/Booking.html?lang=en&mrd=0"); 
				httpsConnection.setRequestProperty("Connection", "keep-alive");
				httpsConnection.setRequestProperty("Host", "www.westjet.com");
				// Sends back the cookies from the first response, each in its string form, joined
				// with "; ".
				httpsConnection.setRequestProperty("Cookie", TextUtils.join("; ", cookieManager.getCookieStore().getCookies()));
				
				httpsConnection.setConnectTimeout(50000);
				httpsConnection.setReadTimeout(50000);
				
				timedOut=false;
				
				timeoutThread = new Thread(new TimeoutTask(Thread.currentThread()));
				
				timeoutThread.start();
		
				if (httpsConnection.getResponseCode() == 200)
				{
					reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(httpsConnection.getInputStream())));
					
					// Captures the quoted value after an appId key, allowing spaces around the
					// colon. For example, appId : "abc" gives "abc".
					pattern = Pattern.compile("appId\\s*:\\s*\"([^\"]+)\"");  
					
					while ((line = reader.readLine()) != null && !timedOut)
					{
						matcher = pattern.matcher(line);
								
						if (matcher.find())
						{
							appId = matcher.group(1);
							break;
						}
					}
					
					timeoutThread.interrupt();
					
					// Without an appId neither API call can be built, so the fetch is marked
					// failed.
					if (!appId.isEmpty())
					{				
						// The query carries a URL-encoded JSON array holding one origin and
						// destination pair, built from the two airport codes.
						requestUrl = "https://api.booking.p.api.westjet.com/bookingservices/airportdata/airportMessages?appId=" + appId + "&originDestinationList=%5B%7B%22originCity%22%3A%22"+departAbbr+"%22%2C%22destinationCity%22%3A%22"+returnAbbr+"%22%7D%5D";
										
						url = new URL(requestUrl);
				    
						httpsConnection = (HttpsURLConnection) url.openConnection();
						
						httpsConnection.setRequestMethod("GET");
						httpsConnection.setUseCaches (false);
						
						httpsConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; U; Android 4.3; en-us; sdk Build/JB_MR2) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");		
						httpsConnection.setRequestProperty("Accept", "application/json, text/javascript, */*; q=0.01");
						httpsConnection.setRequestProperty("Accept-Language", "en-US,en;q=0.8");
						httpsConnection.setRequestProperty("Accept-Encoding", "gzip");
						httpsConnection.setRequestProperty("Connection", "keep-alive");
						httpsConnection.setRequestProperty("Referer", "https://www.westjet.com/mobilebook/booking/Booking.html?lang=en&mrd=0"); 
						httpsConnection.setRequestProperty("Host", "api.booking.p.api.westjet.com");
						httpsConnection.setRequestProperty("Origin", "https://www.westjet.com");
						
						httpsConnection.setConnectTimeout(50000);
						httpsConnection.setReadTimeout(50000);
						
						timedOut=false;
						
						timeoutThread = new Thread(new TimeoutTask(Thread.currentThread()));
						
						timeoutThread.start();						
						
						// Only the status of the airport messages call matters; its body is never
						// read. A non-200 status stops the chain before the flight search.
						if (httpsConnection.getResponseCode() == 200)
						{
							timeoutThread.interrupt();
							
							// Blocks the worker thread for five seconds between the two API calls.
							Thread.sleep(5000);						
							
							// Dates are built as year-month-day from the passed strings, so month
							// and day must already be two-digit text. A round trip adds a second
							// trip with order 2, the airports swapped and the return date. Both
							// forms request one adult, no children and no infants.
							if (roundTrip)
								requestUrl = "https://api.booking.p.api.westjet.com/bookingservices/flightSearch?appId=" + appId + "&trips=%5B%7B%22order%22%3A1%2C%22departure%22%3A%22"+departAbbr+"%22%2C%22arrival%22%3A%22"+returnAbbr+"%22%2C%22departureDate%22%3A%22" + departYear + "-" + departMonth + "-"+ departDay + "%22%7D%2C%7B%22order%22%3A2%2C%22departure%22%3A%22"+returnAbbr+"%22%2C%22arrival%22%3A%22"+departAbbr+"%22%2C%22departureDate%22%3A%22" + returnYear + "-" + returnMonth + "-"+ returnDay + "%22%7D%5D&guests=%5B%7B%22type%22%3A%22adult%22%2C%22count%22%3A1%7D%2C%7B%22type%22%3A%22child%22%2C%22count%22%3A0%7D%2C%7B%22type%22%3A%22infant%22%2C%22count%22%3A0%7D%5D";
							else														
								requestUrl = "https://api.booking.p.api.westjet.com/bookingservices/flightSearch?appId=" + appId + "&trips=%5B%7B%22order%22%3A1%2C%22departure%22%3A%22"+departAbbr+"%22%2C%22arrival%22%3A%22"+returnAbbr+"%22%2C%22departureDate%22%3A%22" + departYear + "-" + departMonth + "-"+ departDay + "%22%7D%5D&guests=%5B%7B%22type%22%3A%22adult%22%2C%22count%22%3A1%7D%2C%7B%22type%22%3A%22child%22%2C%22count%22%3A0%7D%2C%7B%22type%22%3A%22infant%22%2C%22count%22%3A0%7D%5D";
							
							url = new URL(requestUrl);
													    
							httpsConnection = (HttpsURLConnection) url.openConnection();
						    
							httpsConnection.setRequestMethod("GET");
							httpsConnection.setUseCaches (false);					
							
							httpsConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; U; Android 4.3; en-us; sdk Build/JB_MR2) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");			
							httpsConnection.setRequestProperty("Accept", "application/json, text/javascript, */*; q=0.01");
							httpsConnection.setRequestProperty("Accept-Language", "en-US,en;q=0.8");
							httpsConnection.setRequestProperty("Accept-Encoding", "gzip");
							httpsConnection.setRequestProperty("Connection", "keep-alive");
							httpsConnection.setRequestProperty("Referer", "https://www.westjet.com/mobilebook/booking/Booking.html?lang=en&mrd=0");    
							httpsConnection.setRequestProperty("Host", "api.booking.p.api.westjet.com");
							httpsConnection.setRequestProperty("Origin", "https://www.westjet.com");
		  
							httpsConnection.setConnectTimeout(50000);
							httpsConnection.setReadTimeout(50000);
							
							timedOut=false;
							
							timeoutThread = new Thread(new TimeoutTask(Thread.currentThread()));
							
							timeoutThread.start();								
							
							if (httpsConnection.getResponseCode() == 200)
							{
								// The whole body is read. The lines are joined with no separator,
								// which JSONObject parses as long as no string value spans a line
								// break.
								reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(httpsConnection.getInputStream())));

								responseBody = new StringBuilder();
								
								while ((line = reader.readLine()) != null && !timedOut)
									responseBody.append(line);		
								
								// Reading is finished, so the watchdog is cancelled before
								// parsing, which takes no network time.
								timeoutThread.interrupt();
						
								details = new JSONObject(responseBody.toString());
								
								if (details.has ("flights"))
								{
									// The flights array holds one entry per requested trip: one
									// for a one-way search and two for a round trip.
									flights = details.getJSONArray("flights");
									
									if (flights.length() != 0)
									{
										for (flightIndex = 0; flightIndex < flights.length(); ++flightIndex)
										{
											// Index 0 is the outbound trip. Every later trip gets
											// the "RT " prefix, which onHandleIntent's
											// returnFarePattern depends on.
											linePrefix = (flightIndex == 0) ? "" : "RT ";
										
											flightNumber = 1;
											
											item = flights.getJSONObject(flightIndex);
											
											if (item.has("flightOptions"))
											{
												flightOptions = item.getJSONArray("flightOptions");
												
												if (flightOptions.length() != 0)
												{
													for (optionIndex = 0; optionIndex < flightOptions.length(); ++optionIndex)
													{
														flightOption = flightOptions.getJSONObject(optionIndex);
														
														// adultFare is read with getString and parsed again.
														// Android's JSONObject coerces a nested object to
														// its JSON text, so this works whether the value is
														// an object or a JSON string.
														if (flightOption.has("adultFare"))
														{
															details = new JSONObject(flightOption.getString("adultFare"));
															
															if (details.has ("priceDetails"))
															{
																priceDetails = details.getJSONArray("priceDetails");
																
																// Fares start as "---". A fare type without a price
																// entry keeps that text, which the caller later
																// turns into 999999.
																economyFare = "---";																
																flexFare = "---";
																plusFare = "---";
																
																
																if (priceDetails.length() != 0)
																{
																	for (priceIndex = 0; priceIndex < priceDetails.length(); ++priceIndex)
																	{
																		item = priceDetails.getJSONObject(priceIndex);
																		
																		if (item.has("totalFareAmount") && item.has("fareType"))
																		{
																			// The fare type is matched by substring, so any type
																			// containing "Econo", "Flex" or "Plus" fills that
																			// column. The first "$" is removed and the currency
																			// code is appended: "$389.00" with "CAD" becomes
																			// "389.00 CAD".
																			if (item.getString("fareType").contains("Econo"))
																				economyFare = item.getString("totalFareAmount").replaceFirst("\\$", "") + " " + currencyString;
																			
																			if (item.getString("fareType").contains("Flex"))
																				flexFare = item.getString("totalFareAmount").replaceFirst("\\$", "") + " " + currencyString;
																			
																			if (item.getString("fareType").contains("Plus"))
																				plusFare = item.getString("totalFareAmount").replaceFirst("\\$", "") + " " + currencyString;
																		}
																	}
																}
															}
														}
														
														// Each option with flightDetails adds a block of
														// lines. The block starts with a line holding only
														// the prefix and a space, which acts as a separator
														// in the result file.
														if (flightOption.has("flightDetails"))
														{
															details = new JSONObject(flightOption.getString("flightDetails"));
															flightLines.add(linePrefix+" ");
															flightLines.add(linePrefix+"Flight No.     : "+flightNumber);
															flightLines.add(linePrefix+"Departure      : "+FareUtils.toTwelveHourTime(details.getString("flightSummaryDeparture")));
															flightLines.add(linePrefix+"Arrival            : "+FareUtils.toTwelveHourTime(details.getString("flightSummaryArrival")));
															
															// priceDetails is reused for the segment list. The
															// number of stops is the segment count minus one, so
															// three segments give "2 Stop(s)" and one segment
															// gives "Non-Stop".
															priceDetails =  details.getJSONArray("flightSegments");
															
															if (priceDetails.length()==1)
																flightLines.add(linePrefix+"Transit          : Non-Stop");
															else
																flightLines.add(linePrefix+"Transit          : "+Integer.toString(priceDetails.length()-1)+" Stop(s)");															
      	
															// The duration object supplies hrs and mins strings,
															// which are shown as "5H 40M".
															item =  new JSONObject(details.getString("totalTravelDuration"));
															flightLines.add(linePrefix+"Total Duration : "+item.getString("hrs")+"H "+item.getString("mins")+"M");
															// These labels must stay one word followed by "
															// Fare", spaces and ": ". "Economy Fare   : 389.00
															// CAD" matches outboundFarePattern and yields
															// "389.00". The "RT " form matches only
															// returnFarePattern, because the outbound pattern
															// expects "Fare" right after the first word.
															flightLines.add(linePrefix+"Economy Fare   : "+economyFare);
															flightLines.add(linePrefix+"Flex Fare      : "+flexFare);
															flightLines.add(linePrefix+"Plus Fare      : "+plusFare);
															flightNumber++;
														}
													}
												}
											}
										}
									}
								}
							}
							else
								fetchFailed = true;
						}
						else
							fetchFailed = true;
					}
					else
						fetchFailed = true;
				}
				else
					fetchFailed = true;
					
			}
			else
				fetchFailed = true;								
			
			// Closes the last connection opened on the normal path; on an exception control skips
			// to the catch instead.
			httpsConnection.disconnect();
			
		}
		catch(Exception e)
		{
			// Any exception (network, gzip, JSON or regex) marks the fetch as failed. flightLines
			// keeps whatever lines were added before the exception.
			fetchFailed = true;
			e.printStackTrace();
		}
		finally
		{
			// Cancels the most recent watchdog on every exit path, so it cannot set timedOut and
			// fetchFailed later while the caller is processing this fetch.
			if (timeoutThread != null)
				timeoutThread.interrupt();
		}
	}	
	
	/**
	 * For each widget id, the work runs only when the "control" lock is off. widget_exist picks
	 * the layout and how many slots run: kind 3 handles slots 3, 2, 1 and 0; kind 2 handles 2, 1
	 * and 0; kind 1 handles 1 and 0; kind 0 handles only slot 0. Each slot sets its alert and
	 * price views. The widget is pushed twice: once with "Updating ..." and once with the results.
	 * Preference commits, the notification and the status and location checks follow.
	 */
	@Override
	public void onHandleIntent(Intent intent)
	{	
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());	
		
		RemoteViews views = null;				
		
		String departCityName, returnCityName, departCityAbbr, returnCityAbbr, departYear, departMonth_dd, departMonth_str, departDay_dd, returnYear, returnMonth_dd, returnMonth_str, returnDay_dd, priceString, alertString, currencyString;
		
		Float priceTreshold;
		
		int widgetKind;
		
		int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
		
		Boolean oneWayTrip, alertFlag, fetchSuccess;
		
		SharedPreferences controlPrefs;
		
		// "settings" holds the per-slot route configuration and the button style values written on
		// an alert. "services" holds the status, message and location data written at the end of
		// each pass.
		SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
		
		SharedPreferences appData = getSharedPreferences("services", Context.MODE_PRIVATE);
		
		// The two editors are committed at different points: editor right after the widget update,
		// and appDataEditor after the status and location checks.
		SharedPreferences.Editor appDataEditor = appData.edit();
		
		SharedPreferences.Editor editor = settings.edit();
		
		Date date;		
		
		Float lowestOutFare, lowestRetFare, fullFare;

        for (int widgetId : appWidgetIds)
        {
        	// Read again for each widget. serviceLock defaults to true, so nothing runs until the
        	// flag has been stored as false.
        	controlPrefs = getSharedPreferences("control", Context.MODE_PRIVATE);
        	
        	if (!controlPrefs.getBoolean("serviceLock", true))
        	{
        		// -1 when no kind is stored.
        		widgetKind = controlPrefs.getInt("widget_exist", -1);
     		
        		alertFlag = false;   
        		
        		// These are reset once per widget, not per slot. A slot whose saved names don't
        		// match the patterns reuses the previous slot's values.
        		departCityAbbr = "";
        		returnCityAbbr = "";
        		departCityName = "";
        		returnCityName = "";
        		currencyString = "";
        		
        		// Keeps everything before the first "(". "Toronto (YYZ)" gives "Toronto " with its
        		// trailing space, which is why the report writes "to " with no leading space.
        		Pattern cityNamePattern = Pattern.compile("^([^\\(]+)");
        		
        		// Three capital letters just before a closing parenthesis at the end of the text.
        		// It pulls "YYZ" from "Toronto (YYZ)" and also the currency code from the curr
        		// preferences. The "-" default never matches, which leaves currencyString
        		// unchanged.
        		Pattern codePattern = Pattern.compile("([A-Z][A-Z][A-Z])\\)$");
        		
        		// Captures the first non-space token after the colon, so "Flex Fare      : 412.50
        		// CAD" yields "412.50", and "---" is captured as is.
        		Pattern outboundFarePattern = Pattern.compile("^\\S+\\sFare\\s+:\\s(\\S+)");
        		
        		// Matches only lines with the "RT " prefix, capturing the same token as the
        		// outbound pattern.
        		Pattern returnFarePattern = Pattern.compile("^RT\\s\\S+\\sFare\\s+:\\s(\\S+)");
        		
        		DateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");
        		
        		// KK gives hours 00 to 11, so 12 o'clock prints as "00:"; the first "00:" is later
        		// replaced with "12:". For example, "00:15PM" becomes "12:15PM".
        		DateFormat timeFormat = new SimpleDateFormat("KK:mmaa");
        		
        		// Each kind has its own layout and root view id. Tapping the widget opens the
        		// matching WidgetCfgActivity through a PendingIntent with request code 0.
        		if (widgetKind == 3)
            	{
            		views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_layout3);
            		Intent widgetCfgIntent = new Intent(getApplicationContext(), WidgetCfgActivity3.class);
            		views.setOnClickPendingIntent(R.id.widget_layout3_id, PendingIntent.getActivity(getApplicationContext(), 0, widgetCfgIntent, 0));  
            	}
            	else
            		if (widgetKind == 2)
                	{
                		views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_layout2);
                		Intent widgetCfgIntent = new Intent(getApplicationContext(), WidgetCfgActivity2.class);
                		views.setOnClickPendingIntent(R.id.widget_layout2_id, PendingIntent.getActivity(getApplicationContext(), 0, widgetCfgIntent, 0));
                	}
            		else
            			if (widgetKind == 1)
                    	{
                    		views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_layout1);
                    		Intent widgetCfgIntent = new Intent(getApplicationContext(), WidgetCfgActivity1.class);
                    		views.setOnClickPendingIntent(R.id.widget_layout1_id, PendingIntent.getActivity(getApplicationContext(), 0, widgetCfgIntent, 0));
                    	}
                		else
                			if (widgetKind == 0)
                        	{
                        		views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_layout0);
                        		Intent widgetCfgIntent = new Intent(getApplicationContext(), WidgetCfgActivity0.class);
                        		views.setOnClickPendingIntent(R.id.widget_layout0_id, PendingIntent.getActivity(getApplicationContext(), 0, widgetCfgIntent, 0));
                        	}        						
                			else views = null;
    		
        		// The placeholder text is pushed before any fetching, so the widget shows progress
        		// during the network calls, which can take minutes.
        		views.setTextViewText(R.id.dateview, "Updating ...");
        		
        		appWidgetManager.updateAppWidget(widgetId, views);          		

		        // Slot 3 exists only on kind 3 widgets. Slots 2, 1 and 0 below repeat this
		        // sequence with their own preference key suffix and result file.
		        if (widgetKind == 3)
		        {	
            		priceString = "";
        			
            		// A disabled slot skips all fetching and clears its two text views.
            		if (settings.getBoolean("Enable_3", false))
            		{
            			// Defaults to 0.0, so a slot with no saved threshold alerts only on a
            			// total of 0 or less.
            			priceTreshold = settings.getFloat("PriceTr_3", 0.0f);
            			
            			// Set once any outbound fare line has been parsed. It ends the retry loop
            			// early.
            			fetchSuccess = false;
            			
    					oneWayTrip = true;
    					
    					fetchFailed = false;
    						
    					List<Float> outboundFares = new ArrayList<>();
    						
    					List<Float> returnFares = new ArrayList<>();				
    					
        				// The year is stored as an int, so an unset year becomes "0". Month and
        				// day come as stored strings, in a two-digit form (_dd) for the request
        				// and a text form (_str) for display.
        				departYear = Integer.toString(settings.getInt("year3", 0)); 
        				departMonth_dd = settings.getString("month3_dd", null);
        				departMonth_str = settings.getString("month3_str", null);
        				departDay_dd = settings.getString("day3_dd", null);        
        				returnYear = Integer.toString(settings.getInt("yearRet3", 0));
        				returnMonth_dd = settings.getString("monthRet3_dd", null);
        				returnMonth_str = settings.getString("monthRet3_str", null);
        				returnDay_dd = settings.getString("dayRet3_dd", null);		        
        			
        				if (settings.getBoolean("Return_3", false))					
        					oneWayTrip = false;        				
        				
        				// Currency and airport codes are taken from the ends of the saved display
        				// strings.
        				matcher = codePattern.matcher(settings.getString("curr3", "-"));
        				
        				if (matcher.find())
        					currencyString = matcher.group(1);        				
        				
        				matcher = codePattern.matcher(settings.getString("from3_name", null));
        				
        				if (matcher.find())
        					departCityAbbr = matcher.group(1);

        				matcher = codePattern.matcher(settings.getString("to3_name", null));
        				
        				if (matcher.find())
        					returnCityAbbr = matcher.group(1);
        				
        				matcher = cityNamePattern.matcher(settings.getString("from3_name", null));
        				
        				if (matcher.find())
        					departCityName = matcher.group(1);
        				
        				matcher = cityNamePattern.matcher(settings.getString("to3_name", null));
        				
        				if (matcher.find())
        					returnCityName = matcher.group(1);
        			
	        			// Up to three attempts. Each attempt reopens result3 in MODE_PRIVATE,
	        			// which truncates it, so the file reflects only the latest attempt. The
	        			// fare lists are not cleared between attempts.
	        			for (int attempt = 0; attempt < 3; attempt++)
	        			{		        								      	
	        				try
		        			{	
			        			// The report header is "Flight Date: dd Mon yyyy" followed by the
			        			// route line. A round trip adds the same two lines with an "RT "
			        			// prefix and the airports reversed.
			        			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(openFileOutput("result3", Context.MODE_PRIVATE)));		        						        			
			        			
								out.write("Flight Date: " + departDay_dd + " " + departMonth_str + " " + departYear +  System.getProperty("line.separator"));
								
			        			out.write(departCityName + "to " + returnCityName +  System.getProperty("line.separator"));		        			
			        					
			        			if (!oneWayTrip)
				        		{			        		
								out.write("RT Flight Date: " + returnDay_dd + " " + returnMonth_str + " " + returnYear +  System.getProperty("line.separator"));
									
								out.write("RT " + returnCityName + "to " + departCityName +  System.getProperty("line.separator"));
				        		}
											        		
			        			// Cleared before each attempt, so the later outcome check reflects
			        			// only the last attempt.
			        			fetchFailed = false;
			        			fetchFlights(departCityAbbr, returnCityAbbr, departMonth_dd, departDay_dd, departYear, returnMonth_dd, returnDay_dd, returnYear, !oneWayTrip, false, currencyString);			        													
			
								// Each fetched line is written to the file and also scanned for
								// fares.
								for (int c = 0; c < flightLines.size(); ++c)
								{
									out.write(flightLines.get(c) +  System.getProperty("line.separator"));										
									
									matcher = outboundFarePattern.matcher(flightLines.get(c));
									
									if (matcher.find())
									{
										// "---" becomes 999999 so that Float.valueOf succeeds and
										// an option missing that fare type ranks above any real
										// fare. A token that still isn't numeric throws, ending
										// this attempt in the catch below.
										outboundFares.add(Float.valueOf(matcher.group(1).replaceFirst("---", "999999")));						
										fetchSuccess = true;
									}
									
									matcher = returnFarePattern.matcher(flightLines.get(c));
									
									if (matcher.find())																	
										returnFares.add(Float.valueOf(matcher.group(1).replaceFirst("---", "999999")));																		
								}
								
								// Reached only when no exception occurred, so the close happens
								// before the retry check.
								out.close();	        				
								
								// The loop ends after the first attempt that produced an outbound
								// fare; otherwise it tries again up to the limit.
								if (fetchSuccess)
									break;
	        				}
	        				catch (Exception e)
	        				{
	        					e.printStackTrace();
	        				}
	        			}			        					        			
        			
	        			// Decides the slot result. A failed last fetch replaces the file with "NE"
	        			// and shows "Connection Error", even if fares were parsed. Missing fares
	        			// append an NF marker and show "No Flight". Otherwise the lowest fare
	        			// total is shown and compared with the threshold.
	        			try
	        			{
		        			if (!oneWayTrip)
							{
								// Round trip: the result needs at least one outbound and one
								// return fare.
								if (fetchFailed)
								{
									BufferedWriter out = new BufferedWriter(new OutputStreamWriter(openFileOutput("result3", Context.MODE_PRIVATE)));
									out.write("NE" +  System.getProperty("line.separator"));
									out.close();
									priceString = "Connection Error";	
								}
								else
									if (outboundFares.isEmpty() || returnFares.isEmpty())
									{							
										// Append mode keeps the header and flight lines already
										// written and adds the NF markers after them.
										BufferedWriter out = new BufferedWriter(new OutputStreamWriter(openFileOutput("result3", Context.MODE_APPEND)));
										
										if (outboundFares.isEmpty())										
											out.write(" NF" +  System.getProperty("line.separator"));
										
										if (returnFares.isEmpty())											
											out.write("RT NF" +  System.getProperty("line.separator"));
										
										out.close();		
										priceString = "No Flight";
									}										
									else
									{										
										// The cheapest outbound and cheapest return fares are
										// added even when they come from different options.
										// Example: outbound [412.5, 999999] and return [389.0]
										// give 801.5, shown as "801.50 CAD".
										lowestOutFare = findLowest(outboundFares);															
										
										lowestRetFare = findLowest(returnFares);
										
										fullFare = lowestOutFare + lowestRetFare;
										
										priceString = String.format("%.2f", fullFare) + " " + currencyString;
											
										// Inclusive comparison, so a total equal to the threshold
										// also alerts. The slot's button style preferences are
										// queued in editor and saved by the commit after the
										// widget update.
										if (fullFare <= priceTreshold)
										{
											alertFlag = true;
											editor.putInt("color3", -5627358);
											editor.putInt("ButTextSize3", 18);
											editor.putInt("ButTextColor3", -716784);
											editor.putInt("ButTextStyle3", Typeface.BOLD);
											editor.putString("ButText3", "LOW FARE ALERT!");
										}													
									}							
							}
							else
							{
								// One way: only the outbound list decides the result.
								if (fetchFailed)
								{
									BufferedWriter out = new BufferedWriter(new OutputStreamWriter(openFileOutput("result3", Context.MODE_PRIVATE)));
									out.write("NE" +  System.getProperty("line.separator"));
									out.close();
									priceString = "Connection Error";
								}
								else
									if (outboundFares.isEmpty())
									{									
										BufferedWriter out = new BufferedWriter(new OutputStreamWriter(openFileOutput("result3", Context.MODE_APPEND)));		
										// Unlike the round-trip branch, this marker has no line
										// separator after it.
										out.write(" NF");											
										out.close();		
										priceString = "No Flight";
									}
									else
									{
										// The single cheapest outbound fare is the whole price,
										// formatted with two decimals plus the currency code.
										lowestOutFare = findLowest(outboundFares);															
										
										fullFare = lowestOutFare;
										
										priceString = String.format("%.2f", fullFare) + " " + currencyString;
										
										if (fullFare <= priceTreshold)
										{
											alertFlag = true;
											editor.putInt("color3", -5627358);
											editor.putInt("ButTextSize3", 18);
											editor.putInt("ButTextColor3", -716784);
											editor.putInt("ButTextStyle3", Typeface.BOLD);
											editor.putString("ButText3", "LOW FARE ALERT!");
										}																																				
									}
							}
	        			}
	        			catch (Exception e)
	        			{
	        			
	        			} 			        			
			        		        	
			        	// The round trip shows both dates as month text plus day, separated by
			        	// "/". One way shows the date with the year cut to its last two
			        	// characters. Each city name already ends with a space.
			        	if (!oneWayTrip)
			        		alertString = departCityName + "<>" + returnCityName + " " + departMonth_str + departDay_dd + "/" + returnMonth_str + returnDay_dd;
			        	else				        						        		
			        		alertString = departCityName + " >> " + returnCityName + " " + departMonth_str + " " + departDay_dd + ", " + departYear.substring(2);					        													        			        			        	
            		}
            		else
            		{
            			alertString = "";
            			priceString = "";
            		}
        			
        			// These views exist only in layout 3, which is why this block is limited to
        			// kind 3.
        			views.setTextViewText(R.id.alertview_3, alertString);
        		
        			views.setTextViewText(R.id.priceview_3, priceString);
		        }
	        					
				// Slot 2 runs for kinds 3 and 2 and uses keys ending in 2 and the file result2.
				if (widgetKind == 3 || widgetKind == 2)
		        {		
					priceString = "";
		        	
					 // When slot 2 is disabled, the else branch clears both of its views.
					 if (settings.getBoolean("Enable_2",false))
					 {					
						priceTreshold = settings.getFloat("PriceTr_2", 0.0f);
		        		
						fetchSuccess = false;
		        			        			
		    			oneWayTrip = true;
		    				        			
		    			fetchFailed = false;
		    				
		    			List<Float> outboundFares = new ArrayList<>();
		    				
		    			List<Float> returnFares = new ArrayList<>();						
		    			
		    			// The same date fields as slot 3, read from the keys ending in 2.
		    			departYear = Integer.toString(settings.getInt("year2", 0)); 
		    			departMonth_dd = settings.getString("month2_dd", null);
		    			departMonth_str = settings.getString("month2_str", null);
		    			departDay_dd = settings.getString("day2_dd", null);        
		    			returnYear = Integer.toString(settings.getInt("yearRet2", 0));
		    			returnMonth_dd = settings.getString("monthRet2_dd", null);
		    			returnMonth_str = settings.getString("monthRet2_str", null);
		    			returnDay_dd = settings.getString("dayRet2_dd", null);
		        					        	
		       			if (settings.getBoolean("Return_2", false))					
		       				oneWayTrip = false;
		    				
		      			// The codes and names come from curr2, from2_name and to2_name; when a
		      			// pattern misses, the values found by the previous slot stay in place.
		      			matcher = codePattern.matcher(settings.getString("curr2", "-"));
		        				
		      			if (matcher.find())
		        			currencyString = matcher.group(1);        				
		        				
		      			matcher = codePattern.matcher(settings.getString("from2_name", null));
		        				
		       			if (matcher.find())
		       				departCityAbbr = matcher.group(1);

		        			matcher = codePattern.matcher(settings.getString("to2_name", null));
		        				
		       			if (matcher.find())
		       				returnCityAbbr = matcher.group(1);
		        				
		       			matcher = cityNamePattern.matcher(settings.getString("from2_name", null));
		        				
		       			if (matcher.find())
		       				departCityName = matcher.group(1);
		        				
		       			matcher = cityNamePattern.matcher(settings.getString("to2_name", null));
		        				
		       			if (matcher.find())
		       				returnCityName = matcher.group(1);
		        			
			        	// Same retry scheme as slot 3, writing result2; fetchFlights is called
			        	// again, which replaces flightLines.
			        	for (int attempt = 0; attempt < 3; attempt++)
			        	{		        								      	        						
						    try
						    {			        								        							        			
			        			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(openFileOutput("result2", Context.MODE_PRIVATE)));		        						        			
			        			
								out.write("Flight Date: " + departDay_dd + " " + departMonth_str + " " + departYear +  System.getProperty("line.separator"));
								
			        			out.write(departCityName + "to " + returnCityName +  System.getProperty("line.separator"));		        			
			        					
			        			if (!oneWayTrip)
				        		{			        		
								out.write("RT Flight Date: " + returnDay_dd + " " + returnMonth_str + " " + returnYear +  System.getProperty("line.separator"));
									
								out.write("RT " + returnCityName + "to " + departCityName +  System.getProperty("line.separator"));
				        		}
											        		
			        			fetchFailed = false;
			        			fetchFlights(departCityAbbr, returnCityAbbr, departMonth_dd, departDay_dd, departYear, returnMonth_dd, returnDay_dd, returnYear, !oneWayTrip, false, currencyString);			        													
			
				        		// Lines are written and scanned exactly as for slot 3, adding to
				        		// this slot's own lists.
				        		for (int c = 0; c < flightLines.size(); ++c)
				        		{
									out.write(flightLines.get(c) +  System.getProperty("line.separator"));										
									
									matcher = outboundFarePattern.matcher(flightLines.get(c));
									
									if (matcher.find())
									{
										outboundFares.add(Float.valueOf(matcher.group(1).replaceFirst("---", "999999")));						
										fetchSuccess = true;
									}
									
									matcher = returnFarePattern.matcher(flightLines.get(c));
									
									if (matcher.find())																	
										returnFares.add(Float.valueOf(matcher.group(1).replaceFirst("---", "999999")));																		
				        		}
				        							        		
				        		out.close();	        				
				        								        								        						        			
				        		if (fetchSuccess)
				        			break;
						    }
						    catch (Exception e)
						    {
						    	e.printStackTrace();
						    }
					    }			      
			        	
			        	// Result rules match slot 3: fetchFailed wins, then empty fare lists, then
			        	// the lowest fare total against PriceTr_2.
			        	try
		        			{			        			
				        		if (!oneWayTrip)
								{
									if (fetchFailed)
									{
										BufferedWriter out = new BufferedWriter(new OutputStreamWriter(openFileOutput("result2", Context.MODE_PRIVATE)));
										out.write("NE" +  System.getProperty("line.separator"));
										out.close();
										priceString = "Connection Error";	
									}
									else
										if (outboundFares.isEmpty() || returnFares.isEmpty())
										{							
											BufferedWriter out = new BufferedWriter(new OutputStreamWriter(openFileOutput("result2", Context.MODE_APPEND)));
											
											if (outboundFares.isEmpty())										
												out.write(" NF" +  System.getProperty("line.separator"));
											
											if (returnFares.isEmpty())											
												out.write("RT NF" +  System.getProperty("line.separator"));
											
											out.close();		
											priceString = "No Flight";
										}										
										else
										{										
											lowestOutFare = findLowest(outboundFares);															
											
											lowestRetFare = findLowest(returnFares);
											
											fullFare = lowestOutFare + lowestRetFare;
											
											priceString = String.format("%.2f", fullFare) + " " + currencyString;
												
											// An alert here styles the slot 2 button through keys
											// ending in 2; alertFlag is shared by all slots, so
											// any slot can trigger the one notification.
											if (fullFare <= priceTreshold)
											{
												alertFlag = true;
												editor.putInt("color2", -5627358);
												editor.putInt("ButTextSize2", 18);
												editor.putInt("ButTextColor2", -716784);
												editor.putInt("ButTextStyle2", Typeface.BOLD);
												editor.putString("ButText2", "LOW FARE ALERT!");
											}													
										}							
								}
								else
								{
									if (fetchFailed)
									{
										BufferedWriter out = new BufferedWriter(new OutputStreamWriter(openFileOutput("result2", Context.MODE_PRIVATE)));
										out.write("NE" +  System.getProperty("line.separator"));
										out.close();
										priceString = "Connection Error";
									}
									else
										if (outboundFares.isEmpty())
										{									
											BufferedWriter out = new BufferedWriter(new OutputStreamWriter(openFileOutput("result2", Context.MODE_APPEND)));		
											out.write(" NF");											
											out.close();		
											priceString = "No Flight";
										}
										else
										{
											lowestOutFare = findLowest(outboundFares);															
											
											fullFare = lowestOutFare;
											
											priceString = String.format("%.2f", fullFare) + " " + currencyString;
											
											if (fullFare <= priceTreshold)
											{
												alertFlag = true;
												editor.putInt("color2", -5627358);
												editor.putInt("ButTextSize2", 18);
												editor.putInt("ButTextColor2", -716784);
												editor.putInt("ButTextStyle2", Typeface.BOLD);
												editor.putString("ButText2", "LOW FARE ALERT!");
											}																																				
										}
								}
			        		}
			        		catch (Exception e)
			        		{
			        		
			        		}			        					        			
				        		        	
			        		// The alert text for slot 2 uses the same two formats as slot 3.
			        		if (!oneWayTrip)
			        			alertString = departCityName + "<>" + returnCityName + " " + departMonth_str + departDay_dd + "/" + returnMonth_str + returnDay_dd;
			        		else				        						        		
				        		alertString = departCityName + " >> " + returnCityName + " " + departMonth_str + " " + departDay_dd + ", " + departYear.substring(2);					        													        			        			        	
					 }
					 else
					 {
						priceString = "";
						alertString = "";
					 }
					 
					// Slot 2's views exist in layouts 2 and 3.
					views.setTextViewText(R.id.alertview_2, alertString);
	        			
					views.setTextViewText(R.id.priceview_2, priceString);
		        }
		        
				// Slot 1 runs for kinds 3, 2 and 1, with keys ending in 1 and the file result1.
				if (widgetKind == 3 || widgetKind == 2 || widgetKind == 1)
		        {						
					priceString = "";
		        	
					 // Enable_1 defaults to false, so a slot never configured shows empty text.
					 if (settings.getBoolean("Enable_1",false))
					 {					
						priceTreshold = settings.getFloat("PriceTr_1", 0.0f);
		        		
						fetchSuccess = false;
		        			        			
		    			oneWayTrip = true;
		    				        			
		    			fetchFailed = false;
		    				
		    			List<Float> outboundFares = new ArrayList<>();
		    				
		    			List<Float> returnFares = new ArrayList<>();		    			
		        			
		    			// Slot 1 date fields.
		    			departYear = Integer.toString(settings.getInt("year1", 0)); 
		    			departMonth_dd = settings.getString("month1_dd", null);
		    			departMonth_str = settings.getString("month1_str", null);
		    			departDay_dd = settings.getString("day1_dd", null);        
		    			returnYear = Integer.toString(settings.getInt("yearRet1", 0));
		    			returnMonth_dd = settings.getString("monthRet1_dd", null);
		    			returnMonth_str = settings.getString("monthRet1_str", null);
		    			returnDay_dd = settings.getString("dayRet1_dd", null);
		        					        	
		       			if (settings.getBoolean("Return_1", false))					
		       				oneWayTrip = false;
		    				
		      			matcher = codePattern.matcher(settings.getString("curr1", "-"));
		        				
		      			if (matcher.find())
		        			currencyString = matcher.group(1);        				
		        				
		      			matcher = codePattern.matcher(settings.getString("from1_name", null));
		        				
		       			if (matcher.find())
		       				departCityAbbr = matcher.group(1);

		        			matcher = codePattern.matcher(settings.getString("to1_name", null));
		        				
		       			if (matcher.find())
		       				returnCityAbbr = matcher.group(1);
		        				
		       			matcher = cityNamePattern.matcher(settings.getString("from1_name", null));
		        				
		       			if (matcher.find())
		       				departCityName = matcher.group(1);
		        				
		       			matcher = cityNamePattern.matcher(settings.getString("to1_name", null));
		        				
		       			if (matcher.find())
		       				returnCityName = matcher.group(1);
		        			
			        	// Slot 1 retry loop; each attempt truncates result1 and fetches again.
			        	for (int attempt = 0; attempt < 3; attempt++)
			        	{		        								      	        						
						    try
						    {			        								        							        			
			        			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(openFileOutput("result1", Context.MODE_PRIVATE)));		        						        			
			        			
								out.write("Flight Date: " + departDay_dd + " " + departMonth_str + " " + departYear +  System.getProperty("line.separator"));
								
			        			out.write(departCityName + "to " + returnCityName +  System.getProperty("line.separator"));		        			
			        					
			        			if (!oneWayTrip)
				        		{			        		
								out.write("RT Flight Date: " + returnDay_dd + " " + returnMonth_str + " " + returnYear +  System.getProperty("line.separator"));
									
								out.write("RT " + returnCityName + "to " + departCityName +  System.getProperty("line.separator"));
				        		}
											        		
			        			fetchFailed = false;
			        			fetchFlights(departCityAbbr, returnCityAbbr, departMonth_dd, departDay_dd, departYear, returnMonth_dd, returnDay_dd, returnYear, !oneWayTrip, false, currencyString);			        													
			
				        		for (int c = 0; c < flightLines.size(); ++c)
				        		{
									out.write(flightLines.get(c) +  System.getProperty("line.separator"));										
									
									matcher = outboundFarePattern.matcher(flightLines.get(c));
									
									if (matcher.find())
									{
										outboundFares.add(Float.valueOf(matcher.group(1).replaceFirst("---", "999999")));						
										fetchSuccess = true;
									}
									
									matcher = returnFarePattern.matcher(flightLines.get(c));
									
									if (matcher.find())																	
										returnFares.add(Float.valueOf(matcher.group(1).replaceFirst("---", "999999")));																		
				        		}
				        							        		
				        		out.close();	        				
				        											        								        						        			
				        		if (fetchSuccess)
				        			break;
						    }
						    catch (Exception e)
						    {
						    	e.printStackTrace();
						    }
					    }			      
			        	
			        	// The slot 1 outcome is decided with PriceTr_1 as the threshold.
			        	try
		        			{			        			
				        		if (!oneWayTrip)
								{
									if (fetchFailed)
									{
										BufferedWriter out = new BufferedWriter(new OutputStreamWriter(openFileOutput("result1", Context.MODE_PRIVATE)));
										out.write("NE" +  System.getProperty("line.separator"));
										out.close();
										priceString = "Connection Error";	
									}
									else
										if (outboundFares.isEmpty() || returnFares.isEmpty())
										{							
											BufferedWriter out = new BufferedWriter(new OutputStreamWriter(openFileOutput("result1", Context.MODE_APPEND)));
											
											if (outboundFares.isEmpty())										
												out.write(" NF" +  System.getProperty("line.separator"));
											
											if (returnFares.isEmpty())											
												out.write("RT NF" +  System.getProperty("line.separator"));
											
											out.close();		
											priceString = "No Flight";
										}										
										else
										{										
											lowestOutFare = findLowest(outboundFares);															
											
											lowestRetFare = findLowest(returnFares);
											
											fullFare = lowestOutFare + lowestRetFare;
											
											priceString = String.format("%.2f", fullFare) + " " + currencyString;
												
											// Fare totals are Float sums, so, for example, 412.5 +
											// 389.0 = 801.5 is compared directly with the stored
											// float threshold.
											if (fullFare <= priceTreshold)
											{
												alertFlag = true;
												editor.putInt("color1", -5627358);
												editor.putInt("ButTextSize1", 18);
												editor.putInt("ButTextColor1", -716784);
												editor.putInt("ButTextStyle1", Typeface.BOLD);
												editor.putString("ButText1", "LOW FARE ALERT!");
											}													
										}							
								}
								else
								{
									if (fetchFailed)
									{
										BufferedWriter out = new BufferedWriter(new OutputStreamWriter(openFileOutput("result1", Context.MODE_PRIVATE)));
										out.write("NE" +  System.getProperty("line.separator"));
										out.close();
										priceString = "Connection Error";
									}
									else
										if (outboundFares.isEmpty())
										{									
											BufferedWriter out = new BufferedWriter(new OutputStreamWriter(openFileOutput("result1", Context.MODE_APPEND)));		
											out.write(" NF");											
											out.close();		
											priceString = "No Flight";
										}
										else
										{
											lowestOutFare = findLowest(outboundFares);															
											
											fullFare = lowestOutFare;
											
											priceString = String.format("%.2f", fullFare) + " " + currencyString;
											
											if (fullFare <= priceTreshold)
											{
												alertFlag = true;
												editor.putInt("color1", -5627358);
												editor.putInt("ButTextSize1", 18);
												editor.putInt("ButTextColor1", -716784);
												editor.putInt("ButTextStyle1", Typeface.BOLD);
												editor.putString("ButText1", "LOW FARE ALERT!");
											}																																				
										}
								}
			        		}
			        		catch (Exception e)
			        		{
			        		
			        		}			        					        			
				        		        	
			        		// Slot 1 alert text, in the same formats as the other slots.
			        		if (!oneWayTrip)
			        			alertString = departCityName + "<>" + returnCityName + " " + departMonth_str + departDay_dd + "/" + returnMonth_str + returnDay_dd;
			        		else				        						        		
				        		alertString = departCityName + " >> " + returnCityName + " " + departMonth_str + " " + departDay_dd + ", " + departYear.substring(2);					        													        			        			        	
					 }
					 else
					 {
						priceString = "";
						alertString = "";
					 }
					 
					// Slot 1's views are present in layouts 1, 2 and 3.
					views.setTextViewText(R.id.alertview_1, alertString);
	        			
					views.setTextViewText(R.id.priceview_1, priceString);
		        }
		        // Holds the footer text: either a timestamp or a status notice.
		        String tempMsg;
		        
				// Slot 0 runs for every known kind, with keys ending in 0 and the file result0.
				if (widgetKind == 3 || widgetKind == 2 || widgetKind == 1 || widgetKind == 0)
		        {						
					priceString = "";
		        	
					 // Slot 0 follows the same steps, reading PriceTr_0 and the keys ending in 0.
					 if (settings.getBoolean("Enable_0",false))
					 {					
						priceTreshold = settings.getFloat("PriceTr_0", 0.0f);
		        		
						fetchSuccess = false;
		        			        			
		    			oneWayTrip = true;
		    				        			
		    			fetchFailed = false;
		    				
		    			List<Float> outboundFares = new ArrayList<>();
		    				
		    			List<Float> returnFares = new ArrayList<>();
		        			
		    			// Slot 0 date fields.
		    			departYear = Integer.toString(settings.getInt("year0", 0)); 
		    			departMonth_dd = settings.getString("month0_dd", null);
		    			departMonth_str = settings.getString("month0_str", null);
		    			departDay_dd = settings.getString("day0_dd", null);        
		    			returnYear = Integer.toString(settings.getInt("yearRet0", 0));
		    			returnMonth_dd = settings.getString("monthRet0_dd", null);
		    			returnMonth_str = settings.getString("monthRet0_str", null);
		    			returnDay_dd = settings.getString("dayRet0_dd", null);
		        					        	
		       			if (settings.getBoolean("Return_0", false))					
		       				oneWayTrip = false;
		    				
		      			matcher = codePattern.matcher(settings.getString("curr0", "-"));
		        				
		      			if (matcher.find())
		        			currencyString = matcher.group(1);        				
		        				
		      			matcher = codePattern.matcher(settings.getString("from0_name", null));
		        			
		       			if (matcher.find())
		       				departCityAbbr = matcher.group(1);

		        			matcher = codePattern.matcher(settings.getString("to0_name", null));
		        				
		       			if (matcher.find())
		       				returnCityAbbr = matcher.group(1);
		        				
		       			matcher = cityNamePattern.matcher(settings.getString("from0_name", null));
		        				
		       			if (matcher.find())
		       				departCityName = matcher.group(1);
		        				
		       			matcher = cityNamePattern.matcher(settings.getString("to0_name", null));
		        				
		       			if (matcher.find())
		       				returnCityName = matcher.group(1);
		        			
			        	// Slot 0 retry loop, writing result0.
			        	for (int attempt = 0; attempt < 3; attempt++)
			        	{		        								      	        						
						    try
						    {			        								        							        			
			        			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(openFileOutput("result0", Context.MODE_PRIVATE)));		        						        			
			        			
								out.write("Flight Date: " + departDay_dd + " " + departMonth_str + " " + departYear +  System.getProperty("line.separator"));
								
			        			out.write(departCityName + "to " + returnCityName +  System.getProperty("line.separator"));		        			
			        					
			        			if (!oneWayTrip)
				        		{			        		
								out.write("RT Flight Date: " + returnDay_dd + " " + returnMonth_str + " " + returnYear +  System.getProperty("line.separator"));
									
								out.write("RT " + returnCityName + "to " + departCityName +  System.getProperty("line.separator"));
				        		}
											        		
			        			fetchFailed = false;
			        			fetchFlights(departCityAbbr, returnCityAbbr, departMonth_dd, departDay_dd, departYear, returnMonth_dd, returnDay_dd, returnYear, !oneWayTrip, false, currencyString);			        													
			
				        		for (int c = 0; c < flightLines.size(); ++c)
				        		{
									out.write(flightLines.get(c) +  System.getProperty("line.separator"));										
									
									matcher = outboundFarePattern.matcher(flightLines.get(c));
									
									if (matcher.find())
									{
										// An outbound match marks success whether or not a return
										// fare was found; the outcome check below requires both
										// lists for a round trip.
										outboundFares.add(Float.valueOf(matcher.group(1).replaceFirst("---", "999999")));						
										fetchSuccess = true;
									}
									
									matcher = returnFarePattern.matcher(flightLines.get(c));
									
									if (matcher.find())																	
										returnFares.add(Float.valueOf(matcher.group(1).replaceFirst("---", "999999")));																		
				        		}
				        							        		
				        		out.close();	        				
				        										        								        						        			
				        		if (fetchSuccess)
				        			break;
						    }
						    catch (Exception e)
						    {
						    	e.printStackTrace();
						    }
					    }			      
			        	
			        	// The slot 0 outcome, by the same rules as the other slots.
			        	try
		        			{			        			
				        		if (!oneWayTrip)
								{
									if (fetchFailed)
									{
										BufferedWriter out = new BufferedWriter(new OutputStreamWriter(openFileOutput("result0", Context.MODE_PRIVATE)));
										out.write("NE" +  System.getProperty("line.separator"));
										out.close();
										priceString = "Connection Error";	
									}
									else
										if (outboundFares.isEmpty() || returnFares.isEmpty())
										{							
											BufferedWriter out = new BufferedWriter(new OutputStreamWriter(openFileOutput("result0", Context.MODE_APPEND)));
											
											if (outboundFares.isEmpty())										
												out.write(" NF" +  System.getProperty("line.separator"));
											
											if (returnFares.isEmpty())											
												out.write("RT NF" +  System.getProperty("line.separator"));
											
											out.close();		
											priceString = "No Flight";
										}										
										else
										{										
											lowestOutFare = findLowest(outboundFares);															
											
											lowestRetFare = findLowest(returnFares);
											
											fullFare = lowestOutFare + lowestRetFare;
											
											priceString = String.format("%.2f", fullFare) + " " + currencyString;
												
											if (fullFare <= priceTreshold)
											{
												alertFlag = true;
												editor.putInt("color0", -5627358);
												editor.putInt("ButTextSize0", 18);
												editor.putInt("ButTextColor0", -716784);
												editor.putInt("ButTextStyle0", Typeface.BOLD);
												editor.putString("ButText0", "LOW FARE ALERT!");
											}													
										}							
								}
								else
								{
									if (fetchFailed)
									{
										BufferedWriter out = new BufferedWriter(new OutputStreamWriter(openFileOutput("result0", Context.MODE_PRIVATE)));
										out.write("NE" +  System.getProperty("line.separator"));
										out.close();
										priceString = "Connection Error";
									}
									else
										if (outboundFares.isEmpty())
										{									
											BufferedWriter out = new BufferedWriter(new OutputStreamWriter(openFileOutput("result0", Context.MODE_APPEND)));		
											out.write(" NF");											
											out.close();		
											priceString = "No Flight";
										}
										else
										{
											lowestOutFare = findLowest(outboundFares);															
											
											fullFare = lowestOutFare;
											
											priceString = String.format("%.2f", fullFare) + " " + currencyString;
											
											if (fullFare <= priceTreshold)
											{
												alertFlag = true;
												editor.putInt("color0", -5627358);
												editor.putInt("ButTextSize0", 18);
												editor.putInt("ButTextColor0", -716784);
												editor.putInt("ButTextStyle0", Typeface.BOLD);
												editor.putString("ButText0", "LOW FARE ALERT!");
											}																																				
										}
								}
			        		}
			        		catch (Exception e)
			        		{
			        		
			        		}			        					        			
				        		        	
			        		// Slot 0 alert text.
			        		if (!oneWayTrip)
			        			alertString = departCityName + "<>" + returnCityName + " " + departMonth_str + departDay_dd + "/" + returnMonth_str + returnDay_dd;
			        		else				        						        		
				        		alertString = departCityName + " >> " + returnCityName + " " + departMonth_str + " " + departDay_dd + ", " + departYear.substring(2);					        													        			        			        	
					 }
					 else
					 {
						priceString = "";
						alertString = "";
					 }
					 
					// Slot 0's views are present in all four layouts.
					views.setTextViewText(R.id.alertview_0, alertString);
	        			
					views.setTextViewText(R.id.priceview_0, priceString);
		        }
		        
		        // The messages were stored by the status check at the end of an earlier pass. When
		        // the flag is set, they replace slot 0's alert and price text.
		        if (appData.getBoolean("userMsg", false))
		        {
        			views.setTextViewText(R.id.alertview_0, appData.getString("userMessage0", ""));        			        			
        			views.setTextViewText(R.id.priceview_0, appData.getString("userMessage1", ""));
		        }
		        
    			// One timestamp per widget, taken after all of its slots have finished.
    			date = new Date();	    			        		
    			
    			tempMsg = timeFormat.format(date).replace("00:", "12:");
    			
    			// needUpdate takes precedence over goUpdate; with neither set, the footer reads
    			// date then time, for example "Jan 05, 2024 12:15PM".
    			if (appData.getBoolean("needUpdate", false))
    				tempMsg = "Err found. Fixing soon";
    			else
    				if (appData.getBoolean("goUpdate", false))
    					tempMsg = "App update available";
    				else
    					tempMsg = dateFormat.format(date) + " "+ tempMsg;
    					
    			views.setTextViewText(R.id.dateview, tempMsg);
    			
    			// The second update pushes the full result, replacing the "Updating ..." text.
    			appWidgetManager.updateAppWidget(widgetId, views);
    			
    			// Saves any low-fare button styles queued by the slots for this widget.
    			editor.commit();
		       
    			Notification noti;
    			Intent fareList = null;
    			PendingIntent pendingIntent;
    		
    			// Posted at most once per widget, however many of its slots alerted.
    			if (alertFlag)
			    {
			    	 NotificationManager nfm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			    	 
				    	// The notification opens the configuration activity for this widget's
				    	// kind.
				    	if (widgetKind == 3)
				    		fareList = new Intent(getApplicationContext(), WidgetCfgActivity3.class);
				    	
			    		if (widgetKind == 2)
			    			fareList = new Intent(getApplicationContext(), WidgetCfgActivity2.class);
			    		
			    		if (widgetKind == 1)
			    			fareList = new Intent(getApplicationContext(), WidgetCfgActivity1.class);
			    		
			    		if (widgetKind == 0)
			    			fareList = new Intent(getApplicationContext(), WidgetCfgActivity0.class);
			    		
			    		pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, fareList, 0);
			    		
				        // SDK above 20 uses the framework builder, whose setColor needs API 21.
				        // Older versions use NotificationCompat with the launcher icon.
				        if (Build.VERSION.SDK_INT>20)
				        {				        	
				    		Notification.Builder builder = new Notification.Builder(this);
				            builder.setContentTitle("WEST - Low Fare Alert!")
				                   .setContentText("Touch to see details...")
				                   .setAutoCancel(true)
				                   .setDefaults(Notification.DEFAULT_ALL)
				                   .setSmallIcon(R.drawable.noti_icon)
				                   .setColor(0xFF00467F);
				            
				            builder.setContentIntent(pendingIntent);
				            
				            noti = builder.build();
				        }
				        else
				        {
				        	NotificationCompat.Builder builder = new NotificationCompat.Builder (this);
						
				        	builder.setContentTitle("WEST - Low Fare Alert!")
				        		   .setContentText("Touch to see details...")
				        		   .setAutoCancel(true)
				        		   .setDefaults(Notification.DEFAULT_ALL)
				        		   .setSmallIcon(R.drawable.ic_launcher);
				        	
				        	builder.setContentIntent(pendingIntent);
				        	
				        	noti = builder.build();			        			
				        }	
				        
				        // A fixed id of 0, so a newer alert replaces the one already shown.
				        nfm.notify(0, noti);
				        
			    }		   	    
			   	
				// The status and location checks run after the widget is drawn. Any exception here
				// is swallowed, and the commit below still runs.
				try
				{
	    			// Stays true unless usable coordinates are stored below; it is saved as the
	    			// "error" flag.
	    			Boolean locationError = true;
	    					    			
					// Captures the raw text after each key up to the next comma. For example,
					// "latitude":51.05,"longitude":-114.07, gives "51.05" and "-114.07".
					Pattern locationPattern = Pattern.compile("latitude\":([^,]+),\"longitude\":([^,]+),");					
					
					// Status line: <versionCode> <showMessage> <message0>;<message1> <tester>
					Pattern statusPattern = Pattern.compile("^(\\S+) (\\w+) ([^;]+);(.+) (\\w+)");
		    			
					url = new URL("http://appstatus.example/WEST_status.htm");
			    
					httpConnection = (HttpURLConnection) url.openConnection();
					
					httpConnection.setRequestMethod("GET");
						
					httpConnection.setUseCaches (false);
				    
					httpConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/43.0.2357.124 Safari/537.36"); 	
					httpConnection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
					httpConnection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
					httpConnection.setRequestProperty("Connection", "keep-alive");
		        			        	
					httpConnection.setConnectTimeout(50000);
					httpConnection.setReadTimeout(50000);
					
					timedOut = false;
					
					timeoutThread = new Thread(new TimeoutTask(Thread.currentThread()));
					
	        			timeoutThread.start();						
				
					if (httpConnection.getResponseCode() == 200 && !timedOut)
					{		        					        			
							// Only the first line of the status page is read.
							String statusLine = new BufferedReader(new InputStreamReader(httpConnection.getInputStream())).readLine();
							
							timeoutThread.interrupt();
										
							// The three flags are cleared once the status page answers with 200,
							// so an unparsable line leaves them all false rather than keeping last
							// pass's values.
							appDataEditor.putBoolean("goUpdate", false);

							appDataEditor.putBoolean("needUpdate", false);
							
							appDataEditor.putBoolean("userMsg", false);
							
							// Example line "12 true Sale ends;See details x": group 1 is "12",
							// group 2 "true", group 3 "Sale ends", group 4 "See details" and group
							// 5 "x". The greedy (.+) backs off to leave the last word for group 5.
							matcher = statusPattern.matcher(statusLine);
							
							if (matcher.find())
							{
								// A version above the installed versionCode sets goUpdate;
								// otherwise the exact text "-1" sets needUpdate. A non-numeric
								// first field throws, which skips the location lookup.
								if (Integer.valueOf(matcher.group(1)) > getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionCode)
									appDataEditor.putBoolean("goUpdate", true);		
								else
									if (matcher.group(1).contentEquals("-1"))
										appDataEditor.putBoolean("needUpdate", true);		
										
								// Boolean.valueOf is true only for "true" in any letter case; any
								// other word leaves userMsg false.
								if (Boolean.valueOf(matcher.group(2)))
								{
									appDataEditor.putBoolean("userMsg", true);
									appDataEditor.putString("userMessage0", matcher.group(3));
									appDataEditor.putString("userMessage1", matcher.group(4));
								}
								
								// Group 5 is stored under "tester" whenever the line matches.
								appDataEditor.putString("tester", matcher.group(5));
							}							
					}					
					
					// Cancels the watchdog and closes the connection whatever status came back.
					timeoutThread.interrupt();
					
					httpConnection.disconnect();
		    					
					// A public IP geolocation lookup whose JSON reply includes latitude and
					// longitude.
					url = new URL("http://freegeoip.net/json/");						
					
					httpConnection = (HttpURLConnection) url.openConnection();
					
					httpConnection.setRequestMethod("GET");
					
					httpConnection.setUseCaches (false);
				   
					httpConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/43.0.2357.124 Safari/537.36"); 	
					httpConnection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
					httpConnection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
					httpConnection.setRequestProperty("Connection", "keep-alive");					
					httpConnection.setRequestProperty("Host", "freegeoip.net");
					
					httpConnection.setConnectTimeout(50000);
					httpConnection.setReadTimeout(50000);
					
					timedOut = false;
					
					timeoutThread = new Thread(new TimeoutTask(Thread.currentThread()));
					
					timeoutThread.start();				
					
					if (httpConnection.getResponseCode() == 200 && !timedOut)
					{
						String locationLine = new BufferedReader(new InputStreamReader(httpConnection.getInputStream())).readLine();
						
						timeoutThread.interrupt();
						
						matcher = locationPattern.matcher(locationLine);
						
						// Coordinates are stored only when both are non-empty and not both exactly
						// "0".
						if (matcher.find() && !(matcher.group(1).isEmpty() || matcher.group(2).isEmpty()) && !(matcher.group(1).equals("0") && matcher.group(2).equals("0")))					
						{
							appDataEditor.putString("LAT",  matcher.group(1));
							appDataEditor.putString("LNG",  matcher.group(2));
							locationError = false;
						}
					}
					
					httpConnection.disconnect();
					
					// true means no coordinates were stored on this pass; earlier LAT and LNG
					// values remain in place.
					appDataEditor.putBoolean("error", locationError);					
				}
				catch(Exception e2)
				{
					
				}	
				finally
				{
					// Cancels the last watchdog even after an exception, so it cannot set the
					// shared flags during the next widget's work.
					if (timeoutThread != null)
						timeoutThread.interrupt();
				}
					
				// Outside the try, so the flags cleared or set before an exception are still
				// saved.
				appDataEditor.commit();
				
        		// Called at the end of the pass for each unlocked widget.
        		this.stopSelf();
        	}        	
        }
	}
}
