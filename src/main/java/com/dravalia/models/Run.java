/*
 * Models one tracked activity. It collects segments of location points, derives distance,
 * duration, speed, pace and score from them, and carries a status plus the ids of its user and
 * race. Segments are added through addRunSegment and points through RunSegment.addRunPoint; after
 * that, updateValues must be called, because the derived fields are stored, not computed when
 * read. The package-private constructor restores a run with its stored values and no segments,
 * while the public one starts a new ONGOING run. Parcelling copies everything, segments included.
 */
package com.dravalia.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravalia.Util;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class Run implements Parcelable, Model {
    /**
     * In this file, only the constructors and finish() set a status; any other value comes in
     * through setStatus.
     */
    public enum STATUS {
        ONGOING, FINISHED, UPLOADED, VALID, SPONSORED
    }

    /**
     * Separate from parseId; both stay null on a new run until they are set.
     */
    private Long id;
    private String parseId;
    private String userId;
    private String raceId;
    private RunType runType;
    private Duration totalTime;
    /**
     * Kilometres per hour, as computed in updateValues.
     */
    private float averageSpeed;
    /**
     * Whole metres, truncated by updateValues.
     */
    private int totalDistance;
    private DateTime startedAt;
    private DateTime endedAt;
    /**
     * Time per kilometre.
     */
    private Duration averagePace;
    private int score;

    private STATUS status;

    private ArrayList<RunSegment> runSegments;

    /**
     * Restores the stored summary values with an empty segment list, so the derived values stay as
     * given until segments are added and updateValues runs.
     */
    Run(Long id, String parseId, String userId, String raceId, RunType runType, Duration totalTime, float averageSpeed,
        int totalDistance, DateTime startedAt, DateTime endedAt, Duration averagePace, int score, STATUS status) {

        this.id = id;
        this.parseId = parseId;
        this.userId = userId;
        this.raceId = raceId;
        this.runType = runType;
        this.totalTime = totalTime;
        this.averageSpeed = averageSpeed;
        this.totalDistance = totalDistance;
        this.startedAt = startedAt;
        this.endedAt = endedAt;

        this.averagePace = averagePace;
        this.score = score;

        this.status = status;

        runSegments = new ArrayList<RunSegment>();
    }

    /**
     * A new run starts with zero time, pace, speed, distance and score, no start or end time, and
     * no ids.
     */
    public Run(String userId, String raceId, RunType runType) {

        this.userId = userId;
        this.raceId = raceId;
        this.runType = runType;
        totalTime = new Duration(0);
        averagePace = new Duration(0);
        averageSpeed = 0;

        status = STATUS.ONGOING;

        runSegments = new ArrayList<RunSegment>();
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    public String getParseId() {
        return parseId;
    }

    public void setParseId(String parseId) {
        this.parseId = parseId;
    }

    public String getUserId() {
        return userId;
    }

    public String getRaceId() {
        return raceId;
    }

    public RunType getRunType() {
        return runType;
    }

    public ArrayList<RunSegment> getRunSegments() {
        return runSegments;
    }

    public RunSegment addRunSegment() {
        // The new segment is empty and becomes the one that getCurrentRunSegment and
        // getLastSegment return.
        RunSegment rs = new RunSegment();
        runSegments.add(rs);

        return rs;
    }

    // TODO store derived fields on save?
    public void updateValues() {
        // Does nothing until the first segment has at least two points, which also guarantees that
        // getFirstSegment().getFirstPoint() is not null below.
        if (isValid()) {
            if (getStartedAt() == null) {
                // startedAt is taken once from the first point and is never moved by later calls.
                setStartedAt(getFirstSegment().getFirstPoint().getDatetime());
            }

            // A segment just added has no point yet, and the previous end stands until it has.
            if (getLastSegment().getLastPoint() != null) {
                setEndedAt(getLastSegment().getLastPoint().getDatetime());
            }
            // Adds up the segment distances and truncates to metres. Gaps between segments add no
            // distance, and calculateTotalTime adds no time for them either.
            setTotalDistance((int) calculateTotalDistance());
            setTotalTime(calculateTotalTime());

            // Speed and pace are only refreshed once the run has passed one whole second and 100
            // metres. Below that they keep their earlier values, which are zero on a new run.
            if (getTotalTime().getStandardSeconds() > 0 && getTotalDistance() > 100) {
                // Metres per second times 3.6 gives km/h: 2000 m in 600 s is 3.33 m/s, or 12 km/h.
                // Only whole seconds are counted.
                setAverageSpeed(((float) getTotalDistance()) / getTotalTime().getStandardSeconds() * 3.6f);
                // Milliseconds per kilometre: 600000 ms over 2 km gives 300000 ms, or five minutes
                // per km.
                setAveragePace(new Duration((long) (getTotalTime().getMillis() / (getTotalDistance() / 1000f))));
            }

            // The score comes from the truncated distance through the run type. Every type shown
            // uses factor 1, so the score equals the metres.
            score = runType.distanceToScore(getTotalDistance());
        }
    }

    public void finish() {
        setStatus(STATUS.FINISHED);
    }

    public RunSegment getCurrentRunSegment() {
        // Throws on a run with no segments, whereas getLastSegment returns null in that case.
        return runSegments.get(runSegments.size() - 1);
    }

    public Duration getTotalTime() {
        return totalTime;
    }

    void setTotalTime(Duration totalTime) {
        this.totalTime = totalTime;
    }

    public float getAverageSpeed() {
        return averageSpeed;
    }

    void setAverageSpeed(float averageSpeed) {
        this.averageSpeed = averageSpeed;
    }

    public int getTotalDistance() {
        return totalDistance;
    }

    void setTotalDistance(int totalDistance) {
        this.totalDistance = totalDistance;
    }

    public DateTime getStartedAt() {
        return startedAt;
    }

    void setStartedAt(DateTime startedAt) {
        this.startedAt = startedAt;
    }

    public DateTime getEndedAt() {
        return endedAt;
    }

    void setEndedAt(DateTime endedAt) {
        this.endedAt = endedAt;
    }

    public int getScore() {
        return score;
    }

    public int calculateDonation(Race race) {
        // Score times the race factor, truncated: 5000 points at 0.002 give 10.
        return (int) (getScore() * race.getScoreToMoneyFactor());
    }

    public STATUS getStatus() {
        return status;
    }

    public void setStatus(STATUS status) {
        this.status = status;
    }

    public Duration getAveragePace() {
        return averagePace;
    }

    void setAveragePace(Duration averagePace) {
        this.averagePace = averagePace;
    }

    private Run(Parcel in) {
        readFromParcel(in);
    }

    public RunSegment getFirstSegment() {
        return (runSegments.isEmpty() ? null : runSegments.get(0));
    }

    public RunSegment getLastSegment() {
        return (runSegments.isEmpty() ? null : runSegments.get(runSegments.size() - 1));
    }

    public boolean isValid() {
        // Only the first segment's point count is checked; later segments may have fewer points.
        return !runSegments.isEmpty() && (getFirstSegment().getRunPoints().size() >= 2);
    }

    public float calculateTotalDistance() {
        float r = 0;
        for (RunSegment rs : getRunSegments()) {
            r += rs.calculateTotalDistance();
        }

        return r;
    }

    public Duration calculateTotalTime() {
        Duration d = new Duration(0);
        for (RunSegment rs : getRunSegments()) {
            d = d.plus(rs.calculateTotalTime());
        }

        return d;
    }

    // Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order must match readFromParcel. runType is written as its id and rebuilt
        // through RunType.createFromId, and status is written by its name.
        Util.writeNullable(dest, id);
        Util.writeNullable(dest, parseId);

        dest.writeString(userId);
        dest.writeString(raceId);
        dest.writeInt(runType.getId());

        dest.writeLong(totalTime.getMillis());
        dest.writeFloat(averageSpeed);
        dest.writeInt(totalDistance);
        Util.writeNullable(dest, startedAt);
        Util.writeNullable(dest, endedAt);
        dest.writeLong(averagePace.getMillis());
        dest.writeInt(score);
        dest.writeString(status.name());

        dest.writeTypedList(runSegments);
    }

    public void readFromParcel(Parcel in) {
        id = Util.readNullableLong(in);
        parseId = Util.readNullableString(in);

        userId = in.readString();
        raceId = in.readString();
        runType = RunType.createFromId(in.readInt());

        totalTime = new Duration(in.readLong());
        averageSpeed = in.readFloat();
        totalDistance = in.readInt();
        startedAt = Util.readNullableDateTime(in);
        endedAt = Util.readNullableDateTime(in);
        averagePace = new Duration(in.readLong());
        score = in.readInt();
        // valueOf needs the exact name that writeToParcel wrote, so renaming a STATUS constant
        // breaks reading a parcel written before the change.
        status = STATUS.valueOf(in.readString());

        runSegments = new ArrayList<RunSegment>();
        in.readTypedList(runSegments, RunSegment.CREATOR);
    }

    public static final Parcelable.Creator<Run> CREATOR = new Parcelable.Creator<Run>() {
        public Run createFromParcel(Parcel in) {
            return new Run(in);
        }

        public Run[] newArray(int size) {
            return new Run[size];
        }
    };

}
