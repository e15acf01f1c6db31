/*
 * A campaign goal that Android can pass between screens in a Parcel. Either constructor fills the
 * same four fields: one from plain values, one from a Parcel. writeToParcel writes the fields in
 * the order Goal(Parcel) reads them, each through Util's nullable helpers, so a null field
 * survives the trip.
 */
package com.dravalia.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravalia.Util;

/**
 * One goal of a campaign: a description and the progress milestone that completes it. The order
 * places it among the campaign's goals.
 */
public class Goal implements Parcelable {
    String parseId;
    String description;
    /**
     * Boxed, so both numbers go through Util's nullable Integer writer and reader.
     */
    Integer milestone;
    Integer order;

    /**
     * Takes ints, so a goal built here always has both numbers set.
     */
    public Goal(String parseId, String description, int milestone, int order) {
        this.parseId = parseId;
        this.description = description;
        this.milestone = milestone;
        this.order = order;
    }

    public String getParseId() {
        return parseId;
    }

    public String getDescription() {
        return description;
    }

    public int getMilestone() {
        return milestone;
    }

    public int getOrder() {
        return order;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match the order read in Goal(Parcel).
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        Util.writeNullable(out, parseId);
        Util.writeNullable(out, description);
        Util.writeNullable(out, milestone);
        Util.writeNullable(out, order);
    }

    public static final Parcelable.Creator<Goal> CREATOR = new Parcelable.Creator<Goal>() {
        public Goal createFromParcel(Parcel in) {
            return new Goal(in);
        }

        public Goal[] newArray(int size) {
            return new Goal[size];
        }
    };

    public Goal(Parcel in) {
        this.parseId = Util.readNullableString(in);
        this.description = Util.readNullableString(in);
        // Read in the order they were written: two strings, then two integers.
        this.milestone = Util.readNullableInteger(in);
        this.order = Util.readNullableInteger(in);
    }
}
