/*
 * Registers three activity kinds, each with an id, an icon, a name resource and a score factor, in
 * a static table that createFromId looks up. That lookup is how Run rebuilds its type from a
 * parcel. The constructor is private, so the nested subclasses are the only way to create a type.
 */
package com.dravalia.models;

import android.util.SparseArray;

import com.dravalia.R;

public class RunType {

	private static SparseArray<RunType> runTypes = new SparseArray<RunType>();
	static {
		Running r = new Running();
		runTypes.put(r.getId(), r);
		
		Bicycle b = new Bicycle();
		runTypes.put(b.getId(), b);
		
		Walk w = new Walk();
		runTypes.put(w.getId(), w);
		
	}
	
	public static class Running extends RunType {
		public Running() {
			super(2, R.drawable.ic_run_dark_orange, R.string.run, 1);
		}
	}
	
	public static class Bicycle extends RunType {
		public Bicycle() {
			super(1, R.drawable.ic_bike_dark_orange, R.string.bike, 1);
		}
	}
	
	public static class Walk extends RunType {
		public Walk() {
			super(3, R.drawable.ic_walk_dark_orange, R.string.walk, 1);
		}
	}
	
	private int id;
	private int iconResId;
	private int nameResId;
	private float scoreFactor;
	
	
	private RunType(int id, int iconResId, int nameResId, float scoreFactor) {
		this.id = id;
		this.iconResId = iconResId;
		this.nameResId = nameResId;
		this.scoreFactor = scoreFactor;
	}

	public static RunType createFromId(int id) {
		// Ids 1, 2 and 3 map to Bicycle, Running and Walk. Any other id returns null.
		return runTypes.get(id);
	}
	
	public int getId() {
		return id;
	}
	
	public int getIconResId() {
		return iconResId;
	}

	public int getNameResId() {
		return nameResId;
	}

	public int distanceToScore(int distance) {
		// Multiplies, then truncates toward zero: with factor 1, a distance of 1234 gives 1234.
		return (int)(distance*scoreFactor);
	}
	
	
	
}
