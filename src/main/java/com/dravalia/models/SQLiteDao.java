/*
 * Stores runs, their segments and their GPS points in SQLite, and reads a run back as a full
 * object graph. Every write goes through the private save, which inserts when the model has no id
 * and writes the new row id back into it, or else updates the row with that _id. Child rows carry
 * their parent's id, so a run must be saved before its segments and a segment before its points.
 * loadRun rebuilds a run with three queries (run, segments, points) and links points to segments
 * through an id map.
 */
package com.dravalia.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.support.v4.util.LongSparseArray;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class SQLiteDao {
    final SQLiteHelper helper;

    public SQLiteDao(Context context) {
        super();
        this.helper = new SQLiteHelper(context);
    }

    /**
     * Shared insert-or-update. A null id means the model is new. insert returns the new row id, or
     * -1 if the insert fails, and that value is stored back into the model so later saves update
     * the same row.
     */
    private long save(String table, ContentValues cv, Model m) {
        long id;
        SQLiteDatabase db = this.helper.getWritableDatabase();

        if (m.getId() == null) {
            id = db.insert(table, null, cv);
            m.setId(id);
        } else {
            // Only the columns in cv change. Zero changed rows means no row has this id, which is
            // thrown as an error rather than turned into an insert.
            int count = db.update(table, cv, "_id = ?", new String[]{"" + m.getId()});
            if (count != 0) {
                id = m.getId();
            } else {
                throw new RuntimeException("Row of model " + m.getClass().getName() + ", id " + m.getId() + " doesn't exist");
            }
        }

        // Each save opens and closes the database on its own.
        db.close();

        return id;
    }

    public long save(Run r) {
        ContentValues cv = new ContentValues();

        cv.put("user_id", r.getUserId());
        // parse_id is written only when set, so an update with no parse id keeps the stored one;
        // started_at and ended_at below work the same way.
        if (r.getParseId() != null)
            cv.put("parse_id", r.getParseId());
        cv.put("race_id", r.getRaceId());
        cv.put("run_type_id", r.getRunType().getId());
        // Durations and instants are stored as milliseconds; loadRun turns them back into Duration
        // and DateTime.
        cv.put("total_time", r.getTotalTime().getMillis());
        cv.put("average_speed", r.getAverageSpeed());
        cv.put("total_distance", r.getTotalDistance());
        if (r.getStartedAt() != null)
            cv.put("started_at", r.getStartedAt().getMillis());
        if (r.getEndedAt() != null)
            cv.put("ended_at", r.getEndedAt().getMillis());
        cv.put("average_pace", r.getAveragePace().getMillis());
        cv.put("score", r.getScore());
        // Stored as the enum ordinal and read back by index into STATUS.values(), so reordering or
        // inserting STATUS constants changes the meaning of rows already saved.
        cv.put("status", r.getStatus().ordinal());

        return save("runs", cv, r);
    }

    public long save(Run run, RunSegment runSegment) {
        if (run.getId() == null)
            throw new RuntimeException("The related run doesn't have an id");

        ContentValues cv = new ContentValues();
        // A segment row holds only its run_id; nothing else from the RunSegment is written.
        cv.put("run_id", run.getId());

        return save("run_segments", cv, runSegment);
    }

    public long save(RunSegment runSegment, RunPoint runPoint) {
        if (runSegment.getId() == null)
            throw new RuntimeException("The related run doesn't have an id");

        ContentValues cv = new ContentValues();
        cv.put("run_segment_id", runSegment.getId());
        // The point's Location is flattened into columns, and loadRunPoint reads the same column
        // names back.
        cv.put("latitude", runPoint.getLocation().getLatitude());
        cv.put("longitude", runPoint.getLocation().getLongitude());
        cv.put("altitude", runPoint.getLocation().getAltitude());
        cv.put("provider", runPoint.getLocation().getProvider());
        cv.put("speed", runPoint.getLocation().getSpeed());
        cv.put("bearing", runPoint.getLocation().getBearing());
        cv.put("instant", runPoint.getDatetime().getMillis());

        return save("run_points", cv, runPoint);
    }

    /**
     * Lists runs newest first by ended_at. The database is left open because the returned cursor
     * reads through it, and the caller must close the cursor.
     */
    public Cursor loadRunsWithoutSegments() {
        SQLiteDatabase db = helper.getReadableDatabase();

        Cursor cursor = db.query("runs",
                new String[]{"_id", "run_type_id", "ended_at", "total_distance"},
                null,
                null,
                null,
                null,
                "ended_at DESC");

        return cursor;
    }

    public Run loadRun(long id) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor rCursor = db.rawQuery("SELECT * FROM runs WHERE _id = ? LIMIT 1", new String[]{"" + id});
        rCursor.moveToFirst();
        Run r = loadRun(rCursor);
        rCursor.close();

        // Maps segment id to segment so each point row below finds its segment without searching
        // the list.
        LongSparseArray<RunSegment> rsmap = new LongSparseArray<RunSegment>();

        Cursor rsCursor = db.rawQuery("SELECT rs.* FROM runs as r INNER JOIN run_segments as rs ON r._id = rs.run_id WHERE r._id = ? ", new String[]{"" + id});
        while (rsCursor.moveToNext()) {
            RunSegment rs = loadRunSegment(rsCursor);
            rsmap.put(rs.getId(), rs);
            r.getRunSegments().add(rs);
        }
        rsCursor.close();

        // Sorting by segment id and then instant keeps each segment's points in time order: points
        // at 10 s and 5 s in segment 3 are appended 5 s first.
        Cursor rpCursor = db.rawQuery("SELECT rp.* FROM runs as r INNER JOIN run_segments as rs ON r._id = rs.run_id INNER JOIN run_points as rp ON rs._id = rp.run_segment_id WHERE r._id = ? ORDER BY rs._id ASC, rp.instant ASC", new String[]{"" + id});
        while (rpCursor.moveToNext()) {
            // Both this query and the segment query use the same run-to-segment join, so each
            // point's run_segment_id was put in rsmap above.
            RunSegment currentRunSegment = rsmap.get(rpCursor.getLong(rpCursor.getColumnIndexOrThrow("run_segment_id")));
            currentRunSegment.getRunPoints().add(loadRunPoint(rpCursor));
        }
        rpCursor.close();

        db.close();

        return r;
    }

    /**
     * Reads the cursor's current row, which must be a runs row holding all these columns.
     */
    private Run loadRun(Cursor c) {
        return new Run(
                c.getLong(c.getColumnIndexOrThrow("_id")),
                c.getString(c.getColumnIndexOrThrow("parse_id")),
                c.getString(c.getColumnIndexOrThrow("user_id")),
                c.getString(c.getColumnIndexOrThrow("race_id")),
                RunType.createFromId(c.getInt(c.getColumnIndexOrThrow("run_type_id"))),
                new Duration(c.getLong(c.getColumnIndexOrThrow("total_time"))),
                c.getFloat(c.getColumnIndexOrThrow("average_speed")),
                c.getInt(c.getColumnIndexOrThrow("total_distance")),
                new DateTime(c.getLong(c.getColumnIndexOrThrow("started_at"))),
                new DateTime(c.getLong(c.getColumnIndexOrThrow("ended_at"))),
                new Duration(c.getLong(c.getColumnIndexOrThrow("average_pace"))),
                c.getInt(c.getColumnIndexOrThrow("score")),
                Run.STATUS.values()[c.getInt(c.getColumnIndexOrThrow("status"))]
        );
    }

    private RunSegment loadRunSegment(Cursor c) {
        return new RunSegment(c.getLong(c.getColumnIndexOrThrow("_id")));
    }

    private RunPoint loadRunPoint(Cursor c) {
        // The stored provider string goes to the Location constructor; the instant is kept on the
        // RunPoint, not set on the Location.
        Location l = new Location(c.getString(c.getColumnIndexOrThrow("provider")));
        l.setLatitude(c.getDouble(c.getColumnIndexOrThrow("latitude")));
        l.setLongitude(c.getDouble(c.getColumnIndexOrThrow("longitude")));
        l.setAltitude(c.getDouble(c.getColumnIndexOrThrow("altitude")));
        l.setSpeed(c.getFloat(c.getColumnIndexOrThrow("speed")));
        l.setBearing(c.getFloat(c.getColumnIndexOrThrow("bearing")));
        return new RunPoint(c.getLong(c.getColumnIndexOrThrow("_id")), l, new DateTime(c.getLong(c.getColumnIndexOrThrow("instant"))));
    }
}
