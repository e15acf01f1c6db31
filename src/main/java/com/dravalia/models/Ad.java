package com.dravalia.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravalia.Util;

/**
 * An advertisement: an image, the page it links to and the place where it is shown.
 */
public class Ad implements Parcelable {
    public enum Types {
        BOTTOM
    }

    String imageUrl;
    String linkUrl;
    String type;

    public Ad(String imageUrl, String linkUrl, String type) {
        this.imageUrl = imageUrl;
        this.linkUrl = linkUrl;
        this.type = type;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    /**
     * The type named by the stored string, in any case; null for a type this app doesn't show.
     */
    public Types getType() {
        for (Types t : Types.values()) {
            if (t.name().equalsIgnoreCase(type)) {
                return t;
            }
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        Util.writeNullable(out, imageUrl);
        Util.writeNullable(out, linkUrl);
        Util.writeNullable(out, type);
    }

    public static final Parcelable.Creator<Ad> CREATOR = new Parcelable.Creator<Ad>() {
        public Ad createFromParcel(Parcel in) {
            return new Ad(in);
        }

        public Ad[] newArray(int size) {
            return new Ad[size];
        }
    };

    public Ad(Parcel in) {
        this.imageUrl = Util.readNullableString(in);
        this.linkUrl = Util.readNullableString(in);
        this.type = Util.readNullableString(in);
    }
}
