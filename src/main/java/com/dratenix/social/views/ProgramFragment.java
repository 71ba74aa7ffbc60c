/*
 * Shows one program's details: title, thumbnail with a fallback drawable, hashtags, type and
 * description, plus buttons to share it and to open its timeline. The program comes from the
 * constructor and is read back from the "program" argument in onCreate, so currentProgram must be
 * set before onCreateView reads it.
 */
package com.dratenix.social.views;

import android.app.Activity;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dratenix.social.DratenixAbstractActivity;
import com.dratenix.social.R;
import com.dratenix.social.SocialActivity;
import com.dratenix.social.models.Program;
import com.dratenix.utils.DratenixTools.DratenixGlobal;

import org.json.JSONObject;

import com.androidquery.callback.ImageOptions;
import com.androidquery.AQuery;

public class ProgramFragment extends DratenixAbstractFragment
{
	/**
	 * Set by the program constructor and again in onCreate from the arguments, which is the value
	 * used when the system recreates the screen.
	 */
	Program currentProgram;


	/**
	 * Leaves currentProgram null unless the arguments hold a "program" entry, and onCreateView
	 * reads it without a null check.
	 */
	public ProgramFragment()
	{
	}


	public ProgramFragment(Program program)
	{
		currentProgram = program;
		// Kept in the arguments, so the program comes back when the system recreates the screen.
		Bundle arguments = new Bundle();
		arguments.putSerializable("program", program);
		setArguments(arguments);
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (getArguments() != null)
		{
			currentProgram = (Program) getArguments().getSerializable("program");
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.program_fragment, container, false);
		aq = new AQuery(getActivity(), v);
		
		aq.id(R.id.title).text(currentProgram.getTitle());
		
		aq.id(R.id.share_btn).visible().clicked(this, "openSharePublicationMenu");
		
		
		String thumb = currentProgram.getPictureDefault();
		ImageOptions programImageOptions = DratenixGlobal.getImageLoadingOptions(aq, thumb, R.drawable.program_fallback, Float.MAX_VALUE, false);
		aq.id(R.id.program_thumb).image(currentProgram.getPictureDefault(), programImageOptions);
		
		aq.id(R.id.program_hastag).text(currentProgram.getHastags().toString());
		aq.id(R.id.program_title).text(currentProgram.getTitle());
		// Takes the name of the second entry of getLists, so the program must have at least two
		// lists.
		aq.id(R.id.program_type).text(currentProgram.getLists().get(1).getName());
		aq.id(R.id.program_detail).text(currentProgram.getDescription());
		
		aq.id(R.id.timeline_btn).clicked(this, "openTimeline");
		
		// With no hashtags the timeline button is hidden, so openTimeline is reached only for
		// programs that have some.
		if(currentProgram.getHastags().isEmpty())
			aq.id(R.id.timeline_btn).gone();
		
		return v;
	}
	
	
	@Override
	public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState)
	{
		super.onInflate(activity, attrs, savedInstanceState);
		
		
	}


	@Override
	public void onResume()
	{
		super.onResume();
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}
	
	
	public void openSharePublicationMenu(View v)
	{
		SocialActivity a = (SocialActivity)getActivity();
		// Unlike the list screen, passes the current program, so the comment view is tied to this
		// program.
		a.switchToCommentView(currentProgram);
	}
	
	
	public void openTimeline(View v)
	{
		switchToTimeline(currentProgram);
	}


	@Override
	public void onStart()
	{
		super.onStart();
	}


	@Override
	public void refreshContent()
	{
		
	}


	@Override
	public int onBackPressed()
	{
		return DratenixAbstractActivity.BACK_NOT_CONSUMED;
	}


	@Override
	protected void parseAsyncSuccess(int status_code, JSONObject json, String urlString)
	{
		
	}


	@Override
	protected void parseAsyncError(int status_code, String urlString)
	{
		
	}


}
