/*
 * Shows one wizard page of HTML help text picked by the section number kept in its arguments. On
 * attach it takes the host activity as its navigation listener, and attaching to an activity that
 * lacks the interface fails.
 */
package com.landevio.release;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class WelcomeWizHelpFragment extends Fragment 
{
    /**
     * The fragment argument representing the section number for a fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

	/**
	 * The pager passed to newInstance; each instance holds its own, so it is freed with the wizard.
	 */
	ViewPager  viewPager;
	OnNavButtonListener navButtonListener;

	
    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static WelcomeWizHelpFragment newInstance(int sectionNumber, ViewPager viewPager) 
    {
    	// Only the section number goes into the arguments, so it survives recreation. A copy
    	// rebuilt through the empty constructor has a null viewPager.
    	WelcomeWizHelpFragment fragment = new WelcomeWizHelpFragment();
        fragment.viewPager = viewPager;
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public WelcomeWizHelpFragment() 
    {
    }

	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
        try 
        {
        	navButtonListener = (OnNavButtonListener) activity;
        } 
        catch (ClassCastException e) 
        {
            // Rethrown with a message that names the interface the host must implement.
            throw new ClassCastException(activity.toString() + " must implement OnNavButtonListener");
        }
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        View rootView = inflater.inflate(R.layout.fragment_welcome_wiz_help, container, false);
        int section = getArguments().getInt(ARG_SECTION_NUMBER);
        // A section outside the helpText range keeps the layout's own text.
        if(section >= 0 && section < WelcomeWizActivity.helpText.length)
        {
            TextView tv = (TextView) rootView.findViewById(R.id.tvHelpText);
            tv.setText(Html.fromHtml(getString(WelcomeWizActivity.helpText[section])));
        }
        
        return rootView;
    }
    
    
	/**
	 * The host activity implements this, and fwd is FORWARD or BACKWARD.
	 */
	public interface OnNavButtonListener 
	{
	    public void onNavButtonSelected( int fwd);
	}
}
