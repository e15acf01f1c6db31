/*
 * Shows one race as a pager page with its beneficiary image. An available race also shows its
 * current goal, the progress toward it, that progress's money equivalent and the sponsor's image.
 * An unavailable race gets a notice and disabled buttons. The race comes from the arguments set by
 * newInstance or from the saved state. The three activity buttons pass it, with a run type, to the
 * hosting Campaigns activity that onAttach requires.
 */
package com.dravalia.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.dravalia.R;
import com.dravalia.activities.Campaigns;
import com.dravalia.models.Goal;
import com.dravalia.models.Race;
import com.dravalia.models.RunType;

public class RaceSummary extends Fragment {
	private Campaigns campaignsActivity;
    private TextView raceLabel;
	private TextView raceTitle;
	private LinearLayout progressDetails;
	private TextView currentGoalPercent;
	private TextView currentGoalMoney;
	private ProgressBar currentGoalProgressBar;
	private ImageView institutionImageView;
	private Button run;
	private Button walk;
	private Button bike;
	private Race race;
	private ImageView sponsorImageView;
	
	/**
	 * Read by the pager adapter for the page title; null until onCreateView has run.
	 */
	public Race getRace() {
		return race;
	}
	
	public static RaceSummary newInstance(Race race) {
		RaceSummary rs = new RaceSummary();
		rs.setArguments(createBundle(race));
		return rs;
	}
	
	private static Bundle createBundle(Race race) {
		Bundle bdl = new Bundle(1);
		bdl.putParcelable("com.dravalia.keys.race", race);
		return bdl;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_race_summary, container, false);
		raceLabel = (TextView) v.findViewById(R.id.race_label);
		raceTitle = (TextView) v.findViewById(R.id.race_title);
		progressDetails = (LinearLayout) v.findViewById(R.id.progress_details);
		currentGoalPercent = (TextView) v.findViewById(R.id.current_goal_percent);
		currentGoalMoney = (TextView) v.findViewById(R.id.current_goal_money);
		currentGoalProgressBar = (ProgressBar) v.findViewById(R.id.current_goal_progressbar);
		institutionImageView = (ImageView) v.findViewById(R.id.beneficiary_image);
		sponsorImageView = (ImageView) v.findViewById(R.id.sponsor_image);
		bike = (Button) v.findViewById(R.id.action_bike);
		run = (Button) v.findViewById(R.id.action_run);
		walk = (Button) v.findViewById(R.id.action_walk);
		
		bike.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				campaignsActivity.checkingStartPositionQuality(race, RunType.createFromId(1));
			}
		});
		run.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				campaignsActivity.checkingStartPositionQuality(race, RunType.createFromId(2));
			}
		});
		walk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				campaignsActivity.checkingStartPositionQuality(race, RunType.createFromId(3));
			}
		});
			
        // On a fresh creation the race comes from the arguments; after recreation it comes from
        // what onSaveInstanceState stored.
        if (savedInstanceState == null) {
        	race = getArguments().getParcelable("com.dravalia.keys.race");
        } else {
        	race = savedInstanceState.getParcelable("com.dravalia.keys.race");
        }
        configureUI();
		return v;
	}
	
	private void configureUI() {
		UrlImageViewHelper.setUrlDrawable(institutionImageView, race.getBeneficiaryImageUrl());
		// A null availability counts as unavailable, so only an explicit true shows the goal
		// details.
		if (race.isAvailable() == null || !race.isAvailable()) {
			raceTitle.setText(R.string.race_not_available);
			bike.setEnabled(false);
			run.setEnabled(false);
			walk.setEnabled(false);
		} else {
			raceLabel.setVisibility(View.VISIBLE);
			// The goal counter label is shown only for races with more than one goal; otherwise it
			// is hidden but still takes its space.
			if (race.getTotalGoals() > 1) {
	        	raceLabel.setText(String.format(getString(R.string.current_goal_progress, race.getCurrentGoal().getOrder(), race.getTotalGoals())));
	        } else {
	        	raceLabel.setVisibility(View.INVISIBLE);
	        }
	        raceTitle.setText(race.getCurrentGoal().getDescription());
	        
	        currentGoalProgressBar.setVisibility(View.VISIBLE);
	     
	        progressDetails.setVisibility(View.VISIBLE);
	        // Progress is measured within the current goal's stretch: with a previous goal, both
	        // the race progress and the current milestone are reduced by the previous milestone.
	        // For example, milestones 100 and 300 with progress 150 give 50 of 200.
	        Goal previousGoal = race.getPreviousGoal(race.getCurrentGoal());
	        int progress, milestone;
	        if (previousGoal == null) {
	        	progress = race.getProgress();
	        	milestone = race.getCurrentGoal().getMilestone();
	        } else {
	        	progress = race.getProgress() - previousGoal.getMilestone();
	        	milestone = race.getCurrentGoal().getMilestone() - previousGoal.getMilestone();
	        }
	        // Float division keeps the fraction: 50 of 200 gives 0.25, shown as 25 percent and set
	        // as 25 on the bar, with the int cast dropping any fraction of a percent.
	        float percent = (float) progress / milestone;
	        currentGoalPercent.setText(String.format(getString(R.string.current_goal_percent), (int) (percent * 100)));
	        // The money figure uses only the progress within the current goal, scaled by the
	        // race's factor and truncated; 50 with a factor of 0.5 gives 25.
	        currentGoalMoney.setText(String.format(getString(R.string.money_equivalence), (int) (progress * race.getScoreToMoneyFactor())));
	        currentGoalProgressBar.setProgress((int) (percent * 100));
	        sponsorImageView.setVisibility(View.VISIBLE);
	        UrlImageViewHelper.setUrlDrawable(sponsorImageView, race.getSponsor().getImageUrl());
		}
	}
		
	@Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("com.dravalia.keys.race", race);
        super.onSaveInstanceState(outState);
    }
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
        	campaignsActivity = (Campaigns) activity;
        }
        catch (ClassCastException e) {
            // Rethrown with a message naming the activity, so a host of the wrong type fails as
            // soon as it attaches rather than at the first button press.
            throw new ClassCastException(activity.toString() + " must implement Campaigns");
        }
    }

}
