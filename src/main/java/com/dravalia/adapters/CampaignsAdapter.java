/*
 * Builds the pages of a swipeable pager for the campaigns screen. Page 0 is a dashboard showing
 * the given ad, and each later page summarizes one race in list order, so 3 races give 4 pages.
 * All fragments are created up front in the constructor and kept in a list that the pager reads by
 * position.
 */
package com.dravalia.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.dravalia.R;
import com.dravalia.activities.Campaigns;
import com.dravalia.fragments.Dashboard;
import com.dravalia.fragments.RaceSummary;
import com.dravalia.models.Ad;
import com.dravalia.models.Race;

import java.util.ArrayList;
import java.util.List;

public class CampaignsAdapter extends FragmentStatePagerAdapter {
	final Campaigns campaignsActivity;
	final ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	
	public CampaignsAdapter(Campaigns campaignsActivity, List<Race> campaigns, Ad bottomDashboardAd) {
		super(campaignsActivity.getSupportFragmentManager());
		this.campaignsActivity = campaignsActivity;
		fragments.add(Dashboard.newInstance(bottomDashboardAd));
		for (Race r : campaigns) {
			fragments.add(RaceSummary.newInstance(r));
		}
	}
	
	@Override
	public Fragment getItem(int i) {
		return fragments.get(i);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		CharSequence title = null;
		// Page 0 is the dashboard, so it gets the generic title instead of being cast to a race
		// summary. Later pages show the race name, or the generic title when the race is null.
		if (position == 0 || fragments == null || fragments.get(position) == null) {
			title = campaignsActivity.getString(R.string.campaigns);
		} else {
			Race r = ((RaceSummary) fragments.get(position)).getRace();
			if (r == null) {
				title = campaignsActivity.getString(R.string.campaigns);
			} else {
				title = r.getName();
			}
		}
		return title;
	}

}
