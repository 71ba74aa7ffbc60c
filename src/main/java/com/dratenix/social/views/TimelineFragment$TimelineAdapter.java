package com.dratenix.social.views;

import android.support.v4.app.Fragment;

import com.dratenix.social.models.Program;

import java.util.ArrayList;
import java.util.List;

import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentManager;

public class TimelineFragment$TimelineAdapter extends FragmentPagerAdapter {
	DratenixAbstractFragment parentFragment;
	List<TimelineFragment$TimelineContentFragment> listOfFragments = new ArrayList<TimelineFragment$TimelineContentFragment>(0);
	Program program;

	public TimelineFragment$TimelineAdapter(DratenixAbstractFragment parent, FragmentManager fm, Program program) {
		super(fm);
		parentFragment = parent;
		this.program = program;
	}

	@Override
	public int getCount() {
		return program.getLists().size();
	}

	@Override
	public Fragment getItem(int position) {
		// Pages are made in order up to the one asked, so each stands at its own position.
		while (position >= listOfFragments.size()) {
			int id = this.program.getLists().get(listOfFragments.size()).getId();
			String title = this.program.getLists().get(listOfFragments.size()).getName();

			listOfFragments.add(TimelineFragment$TimelineContentFragment.newInstance(parentFragment, id, title, program.getId()));
		}

		return listOfFragments.get(position);
	}
}
