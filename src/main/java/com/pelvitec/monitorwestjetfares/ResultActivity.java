/*
 * Shows a stored fare-check result file on one or two swipeable pages. onCreate reads the file
 * named "result" plus the route extra line by line, classifies each line with the regex patterns,
 * and either fills a page's date or route field or appends a styled TextView to that page's
 * result_layout; lines starting "RT " go to the second page. ResultPagerAdapter holds the finished
 * pages for the ViewPager. The activity also writes ResViewActive and serviceLock into the shared
 * "control" preferences as it starts, stops and is destroyed.
 */
package com.pelvitec.monitorwestjetfares;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Shows the detailed result of the fare checking
public class ResultActivity extends Activity {
	ViewPager pager;
	TextView textView,detailView ;
	ResultPagerAdapter adapter;
	AnimationDrawable swipeAnimation;
	String criteria;
	/**
	 * roundTrip becomes true at the first "RT " line and stays true; animating is set only after
	 * the swipe animation drawable is loaded.
	 */
	Boolean roundTrip = false, animating = false;
	/**
	 * "^NE" and "^RT " match only at line start and "\\sNF$" only at line end after whitespace;
	 * the other three match anywhere in the line.
	 */
	Pattern connectionErrorPattern = Pattern.compile("^NE"),flightDatePattern = Pattern.compile("Flight Date"), noFlightPattern = Pattern.compile("\\sNF$"), 
	routePattern = Pattern.compile(" to "), farePattern = Pattern.compile("Fare"), roundTripPattern = Pattern.compile("^RT ");
	Matcher dateMatcher,routeMatcher,noFlightMatcher,fareMatcher,connectionErrorMatcher, roundTripMatcher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView, which adds content to the window.
		requestWindowFeature(Window.FEATURE_NO_TITLE);			
		super.onCreate(savedInstanceState);

		// indicate that the result viewer activity is currently on
		SharedPreferences controlPrefs = getSharedPreferences("control", Context.MODE_PRIVATE);
		SharedPreferences.Editor controlEdit = controlPrefs.edit();
		controlEdit.putBoolean("ResViewActive", true);
		controlEdit.commit();
		
		setContentView(R.layout.result_swipe);
		Bundle extras = getIntent().getExtras();
		adapter = new ResultPagerAdapter();
		// one page for the outbound results and one for the return results
		LayoutInflater mInflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		// The same layout is inflated twice so each page has its own dateField, routeField,
		// direction and result_layout views; the second page reaches the pager only for round
		// trips.
		LinearLayout mViewLayout = (LinearLayout) mInflater.inflate(R.layout.result_view, null);
		LinearLayout mViewLayout2 = (LinearLayout) mInflater.inflate(R.layout.result_view, null);
		LinearLayout linearLayout1 = (LinearLayout) mViewLayout.findViewById(R.id.result_layout);
		LinearLayout linearLayout2 = (LinearLayout) mViewLayout2.findViewById(R.id.result_layout);
		try {
			// A missing extras bundle or a missing result file throws inside this try and ends in
			// the catch branch below.
			final BufferedReader inputStream = new BufferedReader(new InputStreamReader(openFileInput("result" + Integer.toString(extras.getInt("route")))));
			String str;
			while ((str = inputStream.readLine()) != null) {				
				dateMatcher = flightDatePattern.matcher(str);
				routeMatcher = routePattern.matcher(str);
				noFlightMatcher = noFlightPattern.matcher(str);
				fareMatcher = farePattern.matcher(str);
				roundTripMatcher = roundTripPattern.matcher(str);				
				connectionErrorMatcher = connectionErrorPattern.matcher(str);
				
				if ( connectionErrorMatcher.find() ) {
					// a connection error is shown on both pages
					textView = new TextView(this);
					// The size comes from the dimension's string form with ".0sp" removed, so
					// "12.0sp" becomes 12; a value with a nonzero fraction fails to parse and
					// drops into the catch branch.
					textView.setTextSize(Integer.valueOf(getResources().getString(R.dimen.resMed).replace(".0sp", "")));
					textView.setText("Connection Error");
					linearLayout1.addView(textView);
					textView = new TextView(this);
					textView.setTextSize(Integer.valueOf(getResources().getString(R.dimen.resMed).replace(".0sp", "")));
					textView.setText("Connection Error");
					linearLayout2.addView(textView);
					// continue skips the routing below, so an error line never fills a field and
					// never sets roundTrip.
					continue;
				} else if ( noFlightMatcher.find() ) {
					textView = new TextView(this);
					textView.setTextSize(Integer.valueOf(getResources().getString(R.dimen.resMed).replace(".0sp", "")));
					// roundTrip is updated further down the loop, so this wording reflects only
					// the lines read before the current one.
					criteria = roundTrip ? "round trip" : "search";
					textView.setText("No flight is matching your " + criteria + " criteria.");
				} else if ( fareMatcher.find() ) {
					textView = new TextView(this);
					textView.setTextSize(Integer.valueOf(getResources().getString(R.dimen.resSma).replace(".0sp", "")));
					// A leading "RT " is removed so round-trip lines display like outbound ones.
					textView.setText(str.replaceFirst("^RT\\s", ""));
					textView.setTextColor(0xff0610a3);
					textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
				} else {
					textView = new TextView(this);
					textView.setTextSize(Integer.valueOf(getResources().getString(R.dimen.resSma).replace(".0sp", "")));
					textView.setText(str.replaceFirst("^RT\\s", ""));
				}
				// Date lines set dateField, lines containing " to " set routeField, and anything
				// else appends the TextView built above. Date is tested first, so a line matching
				// both fills only dateField, and a later date or route line overwrites an earlier
				// one.
				if ( roundTripMatcher.find() ) {
					roundTrip = true;
					if ( dateMatcher.find() ) {
						detailView = (TextView) mViewLayout2.findViewById(R.id.dateField);
						detailView.setText(str.replaceFirst("^RT\\s", ""));													
					} else if ( routeMatcher.find() ) {
						detailView = (TextView) mViewLayout2.findViewById(R.id.routeField);
						detailView.setText(str.replaceFirst("^RT\\s", ""));				
					} else {
						linearLayout2.addView(textView);
					}
				} else {
					if ( dateMatcher.find() ) {
						detailView = (TextView) mViewLayout.findViewById(R.id.dateField);
						detailView.setText(str);
					} else if ( routeMatcher.find() ) {
						detailView = (TextView) mViewLayout.findViewById(R.id.routeField);
						detailView.setText(str);
					} else {					
						linearLayout1.addView(textView);
					}
				}
			}
			inputStream.close();
			// A round trip gives both pages direction labels, and page one shows the swipe arrow
			// animation that onWindowFocusChanged starts; otherwise only page one is added.
			if ( roundTrip ) {
				TextView direction1 = (TextView) mViewLayout.findViewById(R.id.direction);
				TextView direction2 = (TextView) mViewLayout2.findViewById(R.id.direction);
				ImageView swipeImage = (ImageView) mViewLayout.findViewById(R.id.swipeArrow);
				swipeImage.setBackgroundResource(R.drawable.swipe);
				swipeAnimation = (AnimationDrawable) swipeImage.getBackground();
				direction1.setText("Outbounds:");
				direction2.setText("Returns:");
				animating = true;
				adapter.addView(mViewLayout);
				adapter.addView(mViewLayout2);
			} else {
				adapter.addView(mViewLayout);
			}
		} catch (Exception e) {	
			textView = new TextView(this);
			textView.setTextSize(Integer.valueOf(getResources().getString(R.dimen.resLar).replace(".0sp", "")));
			textView.setText("No fare checking has been done so far. Please check back later...");					
			linearLayout1.addView(textView);
			adapter.addView(mViewLayout);
		}
		pager = (ViewPager)findViewById(R.id.pager);	
		pager.setAdapter(adapter);
	}
	
	/**
	 * Pages are kept in a list in display order, and each View doubles as its page key, compared
	 * by identity.
	 */
	class ResultPagerAdapter extends PagerAdapter {
		private ArrayList<View> views = new ArrayList<View>();

		@Override
		public int getCount() {
			return views.size();
		}
		
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE for a view no longer in the list makes the ViewPager drop that page on
			// its next data refresh.
			int index = views.indexOf(object);

            if (index == -1)
                return POSITION_NONE;
            else
                return index;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View v = views.get(position);
			// The stored view itself is attached, so it must have no other parent when
			// instantiated.
			container.addView(v);
	        return v;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(views.get(position));
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
	    }		

		/**
		 * position must lie between 0 and the current size or ArrayList.add throws; it is returned
		 * unchanged.
		 */
		public int addViewAt(View newPage, int position) {
	        views.add(position, newPage);
	        return position;
	    }

	    /**
	     * onCreate appends the outbound page first and the return page second, giving them
	     * positions 0 and 1.
	     */
	    public int addView(View newPage) {
	        return addViewAt(newPage, views.size());
	    }

	}

	
	@Override
	protected void onDestroy() {
		// set the service lock when the result viewer is destroyed
		SharedPreferences controlPrefs = getSharedPreferences("control", Context.MODE_PRIVATE);
		// onDestroy normally follows onStop, so after the activity finishes, serviceLock ends true
		// even though onStop cleared it.
		SharedPreferences.Editor controlEdit = controlPrefs.edit();
		controlEdit.putBoolean("serviceLock", true);
		controlEdit.commit();
		super.onDestroy();
	}
	
	@Override
	protected void onStop() {
		// turn off result viewer flag and free up service lock
		SharedPreferences controlPrefs = getSharedPreferences("control", Context.MODE_PRIVATE);
		// Runs each time the activity leaves the screen, clearing the ResViewActive flag set in
		// onCreate and releasing serviceLock.
		SharedPreferences.Editor controlEdit = controlPrefs.edit();
		controlEdit.putBoolean("serviceLock", false);
		controlEdit.putBoolean("ResViewActive", false);
		controlEdit.commit();
		super.onStop();		
	}
	
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
      super.onWindowFocusChanged(hasFocus);
      // animating is true only when swipeAnimation was assigned in the round-trip branch, which
      // keeps this from reaching an unset drawable; the call also runs when focus is lost.
      if ( animating ) {
    	  swipeAnimation.start();
      }
    }
}
