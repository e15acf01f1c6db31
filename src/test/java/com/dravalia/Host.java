package com.dravalia;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import android.location.Location;
import android.location.LocationManager;

import com.dravalia.activities.Login;
import com.dravalia.models.Run;
import com.dravalia.models.RunSegment;
import com.dravalia.models.RunType;
import com.dravalia.models.SQLiteDao;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;

import org.robolectric.RuntimeEnvironment;

import org.joda.time.DateTimeUtils;

import java.io.File;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the device and the outside world do around the app in the tests.
 */
public final class Host {
    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The Parse stand-in's data file, as the build's setting names it. */
    public static File dataFile() {
        return new File(System.getProperty("parse.stub.data", "stubs/parse-data.json"));
    }

    /** Runs the main thread's work until the condition holds, while background threads work. */
    public static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("condition not met in 10 s");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The next activity the screen starts, once its work in the background has started one. */
    public static Intent nextStartedActivity(Activity screen) {
        await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return shadowOf(screen).getNextStartedActivity();
    }

    public static void installPlayServices() {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app().getPackageManager()).installPackage(playServices);
    }

    /** Signs in as the device's Twitter account, as the login screen does. */
    public static ParseUser signInWithTwitter() {
        return signIn(callback -> ParseTwitterUtils.logIn(app(), callback));
    }

    /** Signs in as the device's Facebook account, as the login screen does. */
    public static ParseUser signInWithFacebook() {
        return signIn(callback -> ParseFacebookUtils.logIn(Login.FACEBOOK_PERMISSIONS, null, callback));
    }

    private static ParseUser signIn(Consumer<LogInCallback> provider) {
        final ParseUser[] signedIn = new ParseUser[1];
        provider.accept(new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException e) {
                signedIn[0] = user;
            }
        });
        await(() -> signedIn[0] != null);
        return signedIn[0];
    }

    /**
     * A bike ride recorded as the tracker records it, ended at the given time: one segment north
     * from the start for 30 minutes, then after a 10 minute pause a second one for 35.5 minutes.
     */
    public static Run finishedRun(String userId, String raceId, long endedAt) {
        SQLiteDao dao = new SQLiteDao(app());
        Run run = new Run(userId, raceId, RunType.createFromId(1));
        dao.save(run);
        long start = endedAt - 4530000L;
        double[][] segments = {{0, 0, 15, 2500, 30, 5025}, {40, 5025, 75.5, 10050}};
        for (double[] points : segments) {
            RunSegment segment = run.addRunSegment();
            dao.save(run, segment);
            for (int i = 0; i < points.length; i += 2) {
                DateTimeUtils.setCurrentMillisFixed(start + (long) (points[i] * 60000));
                Location location = new Location(LocationManager.GPS_PROVIDER);
                location.setLatitude(-33.4489 + points[i + 1] / 110922.0);
                location.setLongitude(-70.6693);
                dao.save(segment, segment.addRunPoint(location));
            }
        }
        DateTimeUtils.setCurrentMillisSystem();
        run.updateValues();
        run.finish();
        dao.save(run);
        return run;
    }
}
