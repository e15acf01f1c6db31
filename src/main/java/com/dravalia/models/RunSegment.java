/*
 * Holds the ordered points of one stretch of a run and derives that stretch's distance and elapsed
 * time from them; Run adds these up over its segments. Points are appended only through
 * addRunPoint. Parcelling keeps the points but not the segment id.
 */
package com.dravalia.models;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class RunSegment implements Parcelable, Model {
	private Long id;
	private ArrayList<RunPoint> runPoints;

	//TODO RunSegmentCreator to put package visibility?
	RunSegment(Long id) {
		this.id = id;
		this.runPoints = new ArrayList<RunPoint>();
	}

	RunSegment() {
		this.runPoints = new ArrayList<RunPoint>();
	}

	public ArrayList<RunPoint> getRunPoints() {
		return runPoints;
	}

	public RunPoint addRunPoint(Location location) {
		// Rejecting null here means calculateTotalDistance never meets a point without a location.
		if (location == null) {
			throw new NullPointerException("Null location");
		}
		
		RunPoint rp = new RunPoint(location);
		runPoints.add(rp);

		return rp;
	}

	public RunPoint getFirstPoint() {
		return (runPoints.isEmpty() ? null : runPoints.get(0));
	}

	public RunPoint getLastPoint() {
		return (runPoints.isEmpty() ? null : runPoints.get(runPoints.size() - 1));
	}

	/**
	 * Adds the Android distanceTo result in metres for each consecutive pair, so points a, b, c
	 * give ab plus bc. Fewer than two points give zero.
	 */
	public float calculateTotalDistance() {
		float t = 0;

		if (runPoints.size() > 1) {
			for (int i = 1; i < runPoints.size(); i++) {
				t += runPoints.get(i - 1).getLocation().distanceTo(runPoints.get(i).getLocation());
			}
		}

		return t;
	}
	
	/**
	 * Elapsed time is the last point's time minus the first's, whatever the spacing in between.
	 * One point or none gives zero.
	 */
	public Duration calculateTotalTime() {
		Duration duration;
		if (getRunPoints().size() > 1) {
			DateTime i = getFirstPoint().getDatetime();
			DateTime e = getLastPoint().getDatetime();
			
			duration = new Duration(e.getMillis() - i.getMillis());
		} else {
			duration = new Duration(0);
		}
		
		return duration;
	}

	@Override
	public Long getId() {
		return id;
	}
	@Override
	public void setId(Long id) {
		this.id = id;
	}

	// Parcelable
	@Override
	public int describeContents() {
		return 0;
	}


	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeTypedList(runPoints);
	}

	private RunSegment(Parcel in) {
		runPoints = new ArrayList<RunPoint>();
		in.readTypedList(runPoints, RunPoint.CREATOR);
	}

	public static final Parcelable.Creator<RunSegment> CREATOR = new Parcelable.Creator<RunSegment>() {
		public RunSegment createFromParcel(Parcel in) {
			return new RunSegment(in);
		}

		public RunSegment[] newArray(int size) {
			return new RunSegment[size];
		}
	};

}
