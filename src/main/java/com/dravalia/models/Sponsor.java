/*
 * Holds a race sponsor's name, links and social share texts, and lets a sponsor be passed between
 * Android components as a Parcelable. writeToParcel and the Parcel constructor handle all eight
 * string fields in one fixed order, through Util's nullable write and read helpers.
 */
package com.dravalia.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravalia.Util;

public class Sponsor implements Parcelable {
    String name;
    String imageUrl;
    String facebookImageUrl;
    String webPage;
    String facebookPostMessage;
    String facebookPostTitle;
    String facebookAndroidShareMessage;
    String twitterAndroidStatusMessage;

    /**
     * Argument order matches field order, which is also the order used in the parcel.
     */
    public Sponsor(String name, String imageUrl, String facebookImageUrl, String webPage, String facebookPostMessage, String facebookPostTitle, String facebookAndroidShareMessage, String twitterAndroidStatusMessage) {
        this.name = name;
        this.imageUrl = imageUrl;
        this.facebookImageUrl = facebookImageUrl;
        this.webPage = webPage;
        this.facebookPostMessage = facebookPostMessage;
        this.facebookPostTitle = facebookPostTitle;
        this.facebookAndroidShareMessage = facebookAndroidShareMessage;
        this.twitterAndroidStatusMessage = twitterAndroidStatusMessage;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getWebPage() {
        return webPage;
    }

    public String getFacebookPostMessage() {
        return facebookPostMessage;
    }

    public String getFacebookPostTitle() {
        return facebookPostTitle;
    }

    public String getFacebookAndroidShareMessage() {
        return facebookAndroidShareMessage;
    }

    public String getTwitterAndroidStatusMessage() {
        return twitterAndroidStatusMessage;
    }

    public String getFacebookImageUrl() {
        return facebookImageUrl;
    }

    @Override
    public int describeContents() {
        // Nothing here writes file descriptors, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This write order is the parcel layout: the Parcel constructor must read the same fields
        // in the same order, or values land in the wrong fields. A new field has to be added at
        // the same position in both.
        Util.writeNullable(out, name);
        Util.writeNullable(out, imageUrl);
        Util.writeNullable(out, facebookImageUrl);
        Util.writeNullable(out, webPage);
        Util.writeNullable(out, facebookPostMessage);
        Util.writeNullable(out, facebookPostTitle);
        Util.writeNullable(out, facebookAndroidShareMessage);
        Util.writeNullable(out, twitterAndroidStatusMessage);
    }

    /**
     * Android uses this public static CREATOR to rebuild a Sponsor from a Parcel and to make typed
     * arrays, so its name and modifiers must stay as they are.
     */
    public static final Parcelable.Creator<Sponsor> CREATOR = new Parcelable.Creator<Sponsor>() {
        public Sponsor createFromParcel(Parcel in) {
            return new Sponsor(in);
        }

        public Sponsor[] newArray(int size) {
            return new Sponsor[size];
        }
    };

    /**
     * Reads the fields in exactly the order writeToParcel wrote them.
     */
    public Sponsor(Parcel in) {
        this.name = Util.readNullableString(in);
        this.imageUrl = Util.readNullableString(in);
        this.facebookImageUrl = Util.readNullableString(in);
        this.webPage = Util.readNullableString(in);
        this.facebookPostMessage = Util.readNullableString(in);
        this.facebookPostTitle = Util.readNullableString(in);
        this.facebookAndroidShareMessage = Util.readNullableString(in);
        this.twitterAndroidStatusMessage = Util.readNullableString(in);
    }
}
