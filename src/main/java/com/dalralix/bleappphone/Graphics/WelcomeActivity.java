/*
 * Shows a first-run tutorial as a ViewPager of six slide layouts with a row of dots, and holds the
 * static Firebase Analytics logging helpers that ServiceBackgroundStamp also calls. onCreate
 * records the tutorial version, builds the pages and wires Skip and Next, both of which end by
 * opening MainActivity and finishing this activity. The first slide holds the anonymous-data
 * checkbox, whose changes are saved to preferences and applied to analytics collection at once.
 */
package com.dalralix.bleappphone.Graphics;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dalralix.bleappphone.AppsUtility.PreferencesUtilities;
import com.dalralix.bleappphone.MainActivity;
import com.dalralix.bleappphone.R;
import com.google.firebase.analytics.FirebaseAnalytics;

public class WelcomeActivity extends AppCompatActivity {

	private ViewPager viewPager;
	private LinearLayout dotsLayout;
	private int[] slideLayouts;
	private Button skipButton, nextButton;
	private boolean showDataWarning = true;
	/**
	 * Shared by every caller; stays null until initAnalytics runs.
	 */
	private static FirebaseAnalytics analytics;

	public static void initAnalytics(Context context) {
		analytics = FirebaseAnalytics.getInstance(context);
		analytics.setAnalyticsCollectionEnabled(PreferencesUtilities.getSendAnonimousData());
	}

	/**
	 * With no context it logs only when analytics was already set up.
	 */
	public static void logEvent(String id, String name) {
		logEventInContext(id, name, null);
	}

	public static void logEventInContext(String id, String name, Context context) {
		try {
			// Sets analytics up lazily from the first caller that passes a context.
			if (analytics == null && context != null) {
				initAnalytics(context);
			}

			// Nothing is sent unless the user allows anonymous data.
			if (PreferencesUtilities.getSendAnonimousData() && analytics != null) {
				analytics.setAnalyticsCollectionEnabled(true);
				Bundle bundle = new Bundle();
				bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
				bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
				analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
			}
		} catch (Exception ignored) {
		}
	}

	final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {

			updateDots(position);

			// On the last page Next reads Start and Skip is hidden.
			if (position == slideLayouts.length - 1) {
				nextButton.setText(getString(R.string.start));
				skipButton.setVisibility(View.GONE);
			} else {
				nextButton.setText(getString(R.string.next));
				skipButton.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	};

	/**
	 * Rebuilds every dot on each page change. Colours come from the arrays at the page index, so
	 * both arrays need an entry per slide: on page 2, all six dots take inactiveDotArray[2], then
	 * dot 2 takes activeDotArray[2].
	 */
	private void updateDots(int index) {

		int length = slideLayouts.length;
		int activeDotId = R.array.array_dot_active;
		int inactiveDotId = R.array.array_dot_inactive;

		TextView[] dots = new TextView[length];
		int[] activeDotArray = getResources().getIntArray(activeDotId);
		int[] inactiveDotArray = getResources().getIntArray(inactiveDotId);
		dotsLayout.removeAllViews();

		for (int i = 0; i < length; i++) {
			dots[i] = new TextView(this);
			dots[i].setText(Html.fromHtml("&#8226;"));
			dots[i].setTextSize(25);
			dots[i].setTextColor(inactiveDotArray[index]);
			dotsLayout.addView(dots[i]);
		}

		// Guards the index into an empty dots array.
		if (length > 0)
			dots[index].setTextColor(activeDotArray[index]);
	}

	/**
	 * With an offset of 1 this is the 1-based number of the current page, so skipping from the
	 * first page logs 1.
	 */
	private int getPageIndexOffset(int offset) {
		return viewPager.getCurrentItem() + offset;
	}

	public class SlidePagerAdapter extends PagerAdapter {

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = null;

			if (layoutInflater != null)
				view = layoutInflater.inflate(slideLayouts[position], container, false);

			container.addView(view);

			// The checkbox is looked up from the activity, which finds it only because the slide
			// was added to the container above.
			if (position == 0) {
				CheckBox cb_SendData = findViewById(R.id.CB_Data);
				cb_SendData.setChecked(PreferencesUtilities.getSendAnonimousData());

				cb_SendData.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

						// The warning event is logged once per activity, on the first uncheck,
						// before the preference turns false, so it is still sent.
						if (!isChecked && showDataWarning) {
							showDataWarning = false;
							logEvent("Entro_AND_User_Prefs", "No anonimous data permission");
						}

						PreferencesUtilities.setSendAnonimousData(isChecked);
						// Analytics set up earlier in the process follows the new setting at once.
						initAnalytics(WelcomeActivity.this);
					}
				});
			}

			return view;
		}

		@Override
		public int getCount() {
			return slideLayouts.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is its own view, as instantiateItem returns it.
			return view == object;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Hides the action bar; the NullPointerException covers a theme without one.
		try {
			ActionBar actionBar = getSupportActionBar();
			actionBar.hide();
		} catch (NullPointerException ignored) {
		}

		new PreferencesUtilities(WelcomeActivity.this);
		// Stores 1 as the tutorial launch version as soon as the tutorial opens.
		PreferencesUtilities.setVersionLaunchTutorial(1);
		setContentView(R.layout.activity_welcome);

		viewPager = findViewById(R.id.view_pager);
		dotsLayout = findViewById(R.id.layoutDots);
		skipButton = findViewById(R.id.btn_skip);
		nextButton = findViewById(R.id.btn_next);

			// Page order; slide1 comes first, and it is the page whose checkbox is set up in
			// instantiateItem.
			slideLayouts = new int[]{
					R.layout.welcome_slide1,
					R.layout.welcome_slide4,
					R.layout.welcome_slide3,
					R.layout.welcome_slide5,
					R.layout.welcome_slide6,
					R.layout.welcome_slide7};

		// Dots for the first page are drawn here because onPageSelected is not called for the
		// initial page.
		updateDots(0);
		SlidePagerAdapter adapter = new SlidePagerAdapter();
		viewPager.setAdapter(adapter);
		viewPager.addOnPageChangeListener(pageChangeListener);

		skipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logEvent("Entro_And_App_Tutorial", "Tutorial skipped at: " + getPageIndexOffset(1));
				openMainActivity();
			}
		});

		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				int index = getPageIndexOffset(1);

				// Next on the last page ends the tutorial.
				if (index < slideLayouts.length) {
					viewPager.setCurrentItem(index);
				} else {
					logEvent("Entro_And_App_Tutorial", "Tutorial terminated");
					openMainActivity();
				}
			}
		});
	}

	private void openMainActivity() {
		startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
		// Finishing removes the tutorial from the back stack, so Back from MainActivity does not
		// return to it.
		finish();
	}
}
