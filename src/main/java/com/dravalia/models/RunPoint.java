/*
 * Pairs a location fix with a timestamp: the current time for a new point, or a given time when a
 * point is restored. Parcelling keeps the location and the time but not the id, so an unparcelled
 * point has a null id.
 */
package com.dravalia.models;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import org.joda.time.DateTime;

public class RunPoint implements Parcelable, Model {
	private Long id;
	private Location location;
	private DateTime datetime;

	//TODO RunPointCreator to put package visibility?
	RunPoint(Long id, Location location, DateTime datetime) {
		this.id = id;
		this.location = location;
		this.datetime = datetime;
	}

	RunPoint(Location location) {
		this.location = location;
		// The timestamp is the moment of creation, that is, when RunSegment.addRunPoint runs, not
		// the fix's own time.
		this.datetime = DateTime.now();
	}

	@Override
	public Long getId() {
		return id;
	}
	@Override
	public void setId(Long id) {
		this.id = id;
	}
	
	public Location getLocation() {
		return location;
	}
	public DateTime getDatetime() {
		return datetime;
	}

	// Parcelable
	@Override
	public int describeContents() {
		return 0;
	}

	private void readFromParcel(Parcel in) {
		location = in.readParcelable(Location.class.getClassLoader());
		// The time travels as epoch milliseconds and is rebuilt in the default time zone.
		datetime = new DateTime(in.readLong());

	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(location, flags);
		dest.writeLong(datetime.getMillis());
	}

	public RunPoint(Parcel in) {
        readFromParcel(in);
    }

	public static final Parcelable.Creator<RunPoint> CREATOR = new Parcelable.Creator<RunPoint>() {
        public RunPoint createFromParcel(Parcel in) {
            return new RunPoint(in);
        }

        public RunPoint[] newArray(int size) {
            return new RunPoint[size];
        }
    };

}
