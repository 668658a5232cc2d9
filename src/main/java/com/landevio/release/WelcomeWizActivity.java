/*
 * Runs a five-page welcome wizard in a ViewPager. The Next button, the back key and both page
 * fragments drive paging through onNavButtonSelected. On each page change the title and a row of
 * five indicator views follow the pager. Leaving the setup page, or the last page, first needs the
 * setup fragment's fields to be complete. Finishing the last page saves the app's version code to
 * default shared preferences and opens MainActivity, and going back from the first page asks
 * before quitting.
 */
package com.landevio.release;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

public class WelcomeWizActivity 
		extends ActionBarActivity
		implements
		View.OnClickListener,
		WelcomeWizSetupFragment.OnNavButtonListener,
		WelcomeWizHelpFragment.OnNavButtonListener 
{
	static final String LOG_TAG = "RL-Welcome";

	/**
	 * Page indexes 0 to 4 match the pager positions and index titles and helpText.
	 */
	static final int	WELCOME_MESSAGE			= 0;
	static final int	WELCOME_GETTING_STARTED	= 1;
	static final int WELCOME_SETUP_WIZARD = 2;
	static final int	WELCOME_DONE          = 3;
	static final int	WELCOME_TIPS          = 4;
	static final int	WELCOME_LAUNCH_LACKEY = 5;

	static final int[] titles = { 
		R.string.release_lackey_welcome_wizard_title,
		R.string.welcome_getting_started_title,
		R.string.release_lackey_setup_wizard_title,
		R.string.welcome_done_title,
		R.string.help_tips_title
	};

	/**
	 * Indexed by the section number that WelcomeWizHelpFragment reads from its arguments.
	 */
	static final int[] helpText  =
	{
		R.string.welcome_message,
		R.string.welcome_getting_started,
		R.string.release_lackey_setup_wizard_title,
		R.string.welcome_done,
		R.string.help_tips
	};

	/**
	 * The one setup page instance, shared by the adapter, onCreate and onClick.
	 */
	WelcomeWizSetupFragment setupFragment = null;

	Button			btnNext;
	SectionsPagerAdapter	sectionsPagerAdapter;
	ViewPager				viewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome_wiz);
		this.btnNext = (Button) findViewById(R.id.btnNext);
		this.btnNext.setOnClickListener(this);

		this.sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

		this.viewPager = (ViewPager) findViewById(R.id.pager);
		this.viewPager.setAdapter(this.sectionsPagerAdapter);
		// After a configuration change the setup page comes back from the fragment manager under the
		// pager adapter's tag, not through getItem. Every page stays attached, so the setup page
		// that is restored with the last page current has its fields for the check in onClick.
		setupFragment = (WelcomeWizSetupFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + WELCOME_SETUP_WIZARD);
		// titles.length - 1 is 4, so with five pages no page is destroyed from any position.
		this.viewPager.setOffscreenPageLimit(titles.length - 1);
		this.viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() 
		{

			@Override
			public void onPageSelected(int position)
			{
				// A position outside the titles range shows "??? " and the number instead of
				// failing on the array.
				if (position >= 0 && position < titles.length)
				{
					setTitle(getString(titles[position]));
				}
				else
				{
					setTitle("??? " + position);
				}
				setTablessIndex(position);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}

			@Override
			public void onPageScrollStateChanged(int arg0) {}
		});
		// The first page gets no selection callback, so its indicator is set here.
		setTablessIndex(0);
	}

	/**
	 * Enables only the view for tabIndex. An index outside 0 to 4 disables all five.
	 */
	public void setTablessIndex(int tabIndex)
	{
		findViewById(R.id.tabless_tab0).setEnabled((tabIndex == 0));
		findViewById(R.id.tabless_tab1).setEnabled((tabIndex == 1));
		findViewById(R.id.tabless_tab2).setEnabled((tabIndex == 2));
		findViewById(R.id.tabless_tab3).setEnabled((tabIndex == 3));
		findViewById(R.id.tabless_tab4).setEnabled((tabIndex == 4));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = false;

		switch (keyCode)
		{
		// The back key steps back a page instead of closing the activity, and on page 0 it asks to
		// quit.
		case KeyEvent.KEYCODE_BACK:
			onNavButtonSelected(BACKWARD);
			handled = true;
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}

		return handled;
	}

	@Override
	public void onClick(View v)
	{
		// The setup page is validated both when it is current and when it is the last page,
		// because leaving the last page finishes the wizard. setupFragment is set once the
		// adapter has created the setup page, or in onCreate when it was restored.
		if (viewPager.getCurrentItem() == (WELCOME_SETUP_WIZARD ) || ((viewPager.getCurrentItem() + 1) == viewPager.getAdapter().getCount()))
		{
			// An empty result means nothing is missing. Otherwise the text lists what to fill in
			// and is shown in the alert.
			String sNeeded = setupFragment.checkForNeeded();
			if (sNeeded.length() == 0)
			{
				setupFragment.savePreferences();
				onNavButtonSelected(FORWARD);
			}
			else
			{
				Common.SimpleAlertDialog(this, R.string.fields_missing, sNeeded, true);
				// Example: on page 4 with a field missing, the alert shows and the pager returns
				// to page 2.
				viewPager.setCurrentItem(WELCOME_SETUP_WIZARD);
				setTablessIndex(WELCOME_SETUP_WIZARD);
			}
		}
		else
		{
			onNavButtonSelected(FORWARD);
		}
	}

	/**
	 * Direction codes sent by the Next button, the back key and the fragments' listener calls.
	 */
	public static final int FORWARD = 1;
	public static final int BACKWARD = -1;

	@Override
	public void onNavButtonSelected(int fwd)
	{
		if (fwd == FORWARD)
		{
			// Example: current page 4 plus one equals the count of 5, so the wizard completes
			// instead of paging.
			if ((viewPager.getCurrentItem() + 1) == viewPager.getAdapter().getCount())
			{
				// Save current version code
				SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor edit = appPrefs.edit();
				try 
				{
					// If the package lookup fails, no version code is written, but the commit and
					// the launch still go ahead.
					edit.putInt("version_code", getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).versionCode);
				} 
				catch (PackageManager.NameNotFoundException e) 
				{
					// Should never happen
				}
				edit.commit();
				startActivity(new Intent(this, MainActivity.class));
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				// Finishing after the start takes the wizard off the back stack, so back from
				// MainActivity does not return to it.
				finish();
			}
			else
			{
				viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
			}
		}
		else
		{
			// Verify exit
			if (viewPager.getCurrentItem() == 0)
			{
				AlertDialog ad = new AlertDialog(this)
				{
					@Override
					protected void onCreate(Bundle savedInstanceState)
					{
						super.onCreate(savedInstanceState);
					}
				};

				// Not cancelable, so only Yes or Cancel closes the dialog.
				ad.setCancelable(false);
				ad.setIcon(R.drawable.icon);
				ad.setTitle(getString(R.string.release_lackey_welcome_wizard_title));
				ad.setMessage(Html.fromHtml(getString(R.string.quit_the_welcome_wizard)));
				ad.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// Quitting here leaves the version code unsaved.
							finish();
							overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
						}
					});

				ad.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
						}
					});
				ad.show();
			}
			else
			{
				viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
			}
		}
	}

	/**
	 * getItem runs only when the fragment manager holds no fragment for a position, and getCount
	 * fixes the wizard at five pages.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter
	{
		public SectionsPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int position)
		{
			if (position == WELCOME_SETUP_WIZARD)
			{
				// Reuses the existing setup page so the pager and onClick act on the same
				// instance.
				if(setupFragment == null)
				{
					setupFragment = WelcomeWizSetupFragment.newInstance(viewPager);
				}
				return	setupFragment;
			}
			// Every other position gets a help page whose section number equals the position.
			return WelcomeWizHelpFragment.newInstance(position, viewPager);
		}

		@Override
		public int getCount()
		{
			return 5;
		}
	}
}
