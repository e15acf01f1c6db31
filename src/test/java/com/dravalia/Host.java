package com.dravalia;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.function.BooleanSupplier;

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

    public static void installPlayServices() {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app().getPackageManager()).installPackage(playServices);
    }

    /** Signs in as the device's Twitter account, as the login screen does. */
    public static ParseUser signInWithTwitter() {
        final ParseUser[] signedIn = new ParseUser[1];
        ParseTwitterUtils.logIn(app(), new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException e) {
                signedIn[0] = user;
            }
        });
        await(() -> signedIn[0] != null);
        return signedIn[0];
    }
}
