/*
 * Reads campaigns, goals, sponsors and ads from the Parse backend into app models, and builds the
 * Activity object for a run. Both race reads go through createRaceQuery and then readRace, so
 * fetchRaces and fetchRace share one filter, ordering and cache policy. readRace then fetches the
 * beneficiary, the sponsor and the goals. find, get and fetchIfNeeded block until the server or
 * cache answers. Any failure surfaces as a ParseException.
 */
package com.dravalia.models;

import android.util.Log;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;

public class ParseDao {

	/**
	 * Keeps only ads flagged available and maps each one to its image URL, link and type, in the
	 * order the query returns them.
	 */
	public static ArrayList<Ad> fetchAds() throws ParseException {
		ArrayList<Ad> ads = new ArrayList<Ad>();

		ParseQuery<ParseObject> query = ParseQuery.getQuery("Ad");
		query.whereEqualTo("available", true);
		for (ParseObject pa : query.find()) {
			ads.add(new Ad(pa.getParseFile("image").getUrl(), pa.getString("linkUrl"), pa.getString("type")));
		}

		return ads;
	}

	/**
	 * Returns races in query order, which puts available campaigns first. A single race that
	 * readRace rejects makes the whole call throw, so no partial list is returned.
	 */
	public static ArrayList<Race> fetchRaces() throws ParseException {
		ArrayList<Race> races = new ArrayList<Race>();

		ParseQuery<ParseObject> query = createRaceQuery();
		for (ParseObject pc : query.find()) {
			races.add(readRace(pc));
		}

		return races;
	}

	/**
	 * Builds a full Race for an available campaign, with sponsor, goals and current goal. For an
	 * unavailable campaign it builds a bare Race whose sponsor, goals and current goal are null.
	 * fetchIfNeeded reuses the beneficiary and sponsor data that the race query included, when it
	 * is present.
	 */
	private static Race readRace(ParseObject campaign) throws ParseException {
		ParseObject beneficiary = campaign.getParseObject("beneficiary").fetchIfNeeded();
		ParseFile bi = beneficiary.getParseFile("image");

		Race race = null;
		if (campaign.getBoolean("available")) {
			ParseObject ps = campaign.getParseObject("sponsor").fetchIfNeeded();
			Sponsor sponsor = new Sponsor(ps.getString("name"), ps.getParseFile("image").getUrl(), ps.getParseFile("facebookImage").getUrl(),
					ps.getString("webpage"), ps.getString("facebookPostMessage"), ps.getString("facebookPostTitle"),
					ps.getString("facebookAndroidShareMessage"), ps.getString("twitterAndroidStatusMessage"));

			ArrayList<Goal> goals = new ArrayList<Goal>();
			Goal currentGoal = null;
			ParseQuery<ParseObject> goalsQuery = ParseQuery.getQuery("Goal");
			//TODO from cache also or defaults?
			goalsQuery.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
			goalsQuery.whereEqualTo("campaign", campaign);
			// Each goal is matched against the campaign's currentGoal pointer by object id. The
			// list keeps query order here, and the Race constructor sorts it.
			for (ParseObject pg : goalsQuery.find()) {
				Goal g = new Goal(pg.getObjectId(), pg.getString("description"), pg.getInt("milestone"), pg.getInt("order"));
				goals.add(g);
				if (g.getParseId().equals(campaign.getParseObject("currentGoal").getObjectId())) {
					currentGoal = g;
				}
			}
			// A campaign whose current goal is not among its goals fails the fetch, as the callers
			// handle a ParseException, so no Race reaches the screens without a current goal.
			if (currentGoal == null) {
				throw new ParseException(ParseException.OBJECT_NOT_FOUND, "Current goal not found");
			}

			race = new Race(campaign.getObjectId(), campaign.getString("name"), beneficiary.getString("name"), bi.getUrl(), sponsor,
					campaign.getInt("progress"), goals, currentGoal, campaign.getDouble("scoreToMoneyFactor"), campaign.getBoolean("available"), campaign.getBoolean("finished"));
		} else {
			race = new Race(campaign.getObjectId(), campaign.getString("name"), beneficiary.getString("name"), bi.getUrl(), null,
					campaign.getInt("progress"), null, null, campaign.getDouble("scoreToMoneyFactor"), campaign.getBoolean("available"), campaign.getBoolean("finished"));
		}

		return race;
	}

	private static ParseQuery<ParseObject> createRaceQuery() {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Campaign");

		//TODO from cache also or defaults?
		query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
		// Sorting descending on the boolean puts available campaigns before unavailable ones.
		query.addDescendingOrder("available");
		query.whereEqualTo("visible", true);
		// Includes embed the beneficiary and sponsor in each campaign result, so readRace's
		// fetchIfNeeded calls usually need no extra request.
		query.include("beneficiary");
		query.include("sponsor");
		Log.d("ParseDao#createRaceQuery", "query.hasCachedResult() = " + query.hasCachedResult());

		return query;
	}

	public static Race fetchRace(String id) throws ParseException {
		// get throws a ParseException when the query finds no campaign with this id.
		return readRace(createRaceQuery().get(id));
	}

	/**
	 * Builds the Activity but does not save it; the caller has to. Pace and time are sent as
	 * milliseconds and distance in metres. The campaign is a pointer made from the race id without
	 * fetching it. The run needs startedAt and endedAt, which updateValues sets.
	 */
	public static ParseObject createActivity(Race race, Run run) {
		ParseObject prace = ParseObject.createWithoutData("Campaign", race.getParseId());
		
		ParseObject po = new ParseObject("Activity");
		
		po.put("averagePace", run.getAveragePace().getMillis());
		po.put("averageSpeed", run.getAverageSpeed());
		po.put("endedAt", run.getEndedAt().toDate());
		po.put("startedAt", run.getStartedAt().toDate());
		po.put("runTypeId", run.getRunType().getId());
		po.put("totalDistance", run.getTotalDistance());
		po.put("totalTime", run.getTotalTime().getMillis());
		
		po.put("user", ParseUser.getCurrentUser());
		po.put("campaign", prace);
		
		return po;
	}
}
