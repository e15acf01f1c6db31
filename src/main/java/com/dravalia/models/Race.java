/*
 * Holds a campaign as the app shows it: names, beneficiary image, sponsor, progress, goals with
 * the current one, and the factor that turns run score into money. ParseDao builds it. Being
 * Parcelable lets it pass between Android components. writeToParcel and the Parcel constructor
 * must keep the same field order, or fields are read into the wrong slots.
 */
package com.dravalia.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravalia.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Race implements Parcelable {

	private String parseId;
	private String name;
	private String beneficiaryName;
	private String beneficiaryImageUrl;
	private Sponsor sponsor;
	private Goal currentGoal;
	private ArrayList<Goal> goals;
	private Double scoreToMoneyFactor;
	private Integer progress;
	private Boolean available;
	private Boolean finished;
	
	/**
	 * Sorts the given goals list in place by ascending order, so the caller's list is reordered
	 * too; goals with orders 3,1,2 become 1,2,3. getPreviousGoal depends on this sort. A null
	 * list, as ParseDao passes for unavailable campaigns, stays null.
	 */
	public Race(String parseId, String name, String beneficiaryName, String beneficiaryImageUrl, Sponsor sponsor, Integer progress, ArrayList<Goal> goals, Goal currentGoal, Double scoreToMoneyFactor, Boolean available, Boolean finished) {
		super();
		this.parseId = parseId;
		this.name = name;
		this.beneficiaryName = beneficiaryName;
		this.beneficiaryImageUrl = beneficiaryImageUrl;
		this.sponsor = sponsor;
		this.progress = progress;
		this.scoreToMoneyFactor = scoreToMoneyFactor;
		this.available = available;
		this.finished = finished;

		this.currentGoal = currentGoal;
		this.goals = goals;
		if (this.goals != null) {
			Collections.sort(this.goals, new Comparator<Goal>() {
				@Override
				public int compare(Goal g1, Goal g2) {
					return g1.getOrder() - g2.getOrder();
				}
			});
		}
	}

	public String getParseId() {
		return parseId;
	}


	public String getName() {
		return name;
	}

	public String getBeneficiaryName() {
		return beneficiaryName;
	}
	
	public String getBeneficiaryImageUrl() {
		return beneficiaryImageUrl;
	}


	public Sponsor getSponsor() {
		return sponsor;
	}

	public Integer getProgress() {
		return progress;
	}

	public Goal getCurrentGoal() {
		return currentGoal;
	}

	/**
	 * Walks the sorted goals from the end and returns the first one whose order is below g's,
	 * which is the goal just before g. With orders 1,2,3 and g at 3, it returns the goal at 2. It
	 * returns null when g comes first. It needs a goals list, which unavailable races from
	 * ParseDao do not have.
	 */
	public Goal getPreviousGoal(Goal g) {
		for (int i=goals.size()-1; i >= 0; i--) {
			Goal goal = goals.get(i);
			if (goal.getOrder() < g.getOrder()) {
				return goal;
			}
		}

		return null;
	}

	public Integer getTotalGoals() {
		// Like getPreviousGoal, this needs a non-null goals list.
		return goals.size();
	}

	public Double getScoreToMoneyFactor() {
		return scoreToMoneyFactor;
	}

	public Boolean isAvailable() {
		return available;
	}

	public static final Parcelable.Creator<Race> CREATOR = new Parcelable.Creator<Race>() {
		public Race createFromParcel(Parcel in) {
			return new Race(in);
		}

		public Race[] newArray(int size) {
			return new Race[size];
		}
	};

	/**
	 * Reads fields in exactly the order writeToParcel writes them, so sponsor comes third here
	 * although the public constructor takes it later. A null goals list comes back as an empty
	 * list, because readTypedList fills the new list.
	 */
	private Race(Parcel in) {
		parseId = Util.readNullableString(in);
		name = Util.readNullableString(in);
		sponsor = in.readParcelable(Sponsor.class.getClassLoader());
		beneficiaryName = Util.readNullableString(in);
		beneficiaryImageUrl = Util.readNullableString(in);
		progress = Util.readNullableInteger(in);
		
		goals = new ArrayList<Goal>();
		in.readTypedList(goals, Goal.CREATOR);

		currentGoal = in.readParcelable(Goal.class.getClassLoader());
		scoreToMoneyFactor = Util.readNullableDouble(in);
		available = Util.readNullableBoolean(in);
		finished = Util.readNullableBoolean(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		Util.writeNullable(out, parseId);
		Util.writeNullable(out, name);
		out.writeParcelable(sponsor, flags);
		Util.writeNullable(out, beneficiaryName);
		Util.writeNullable(out, beneficiaryImageUrl);
		Util.writeNullable(out, progress);
		out.writeTypedList(goals);
		out.writeParcelable(currentGoal, flags);
		Util.writeNullable(out, scoreToMoneyFactor);
		Util.writeNullable(out, available);
		Util.writeNullable(out, finished);
	}
}
