/*
 * Robolectric tests of the dialogs Campaigns shows before it can work: one for missing Play
 * Services and one asking to turn GPS on. A user is signed in with Twitter before each test. Each
 * test clicks a dialog button and checks the intent started for a result. It then either resumes
 * the activity or feeds back a result, and checks the dialog or toast that follows.
 */
package com.dravalia.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.dravalia.Host;
import com.dravalia.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayServicesTest {

    @Before
    public void signIn() {
        Host.signInWithTwitter();
    }

    @Test
    public void withoutPlayServicesTheScreenSaysTheyAreRequiredAndCloses() {
        ActivityController<Campaigns> controller = Robolectric.buildActivity(Campaigns.class).setup();
        // The first dialog belongs to the first activity instance; recreate() makes a new one, so
        // the next wait also checks that the latest dialog is owned by that new instance.
        Host.await(() -> ShadowDialog.getLatestDialog() != null);
        controller.recreate();
        Campaigns campaigns = controller.get();
        Host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().getOwnerActivity() == campaigns);
        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(first.isShowing());

        ((AlertDialog) first).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.await(() -> shadowOf(campaigns).peekNextStartedActivityForResult() != null);
        assertEquals("market", shadowOf(campaigns).getNextStartedActivityForResult().intent.getScheme());
        // Coming back to the activity runs the check again; Play Services are still missing, so a
        // new dialog replaces the first.
        controller.pause().stop().restart().resume();
        Host.await(() -> ShadowDialog.getLatestDialog() != first);
        Dialog missing = ShadowDialog.getLatestDialog();
        assertTrue(missing.isShowing());

        // Cancelling that dialog leads to a second alert saying Play Services are required, and
        // its positive button finishes the activity.
        missing.cancel();
        Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != missing);
        AlertDialog required = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(campaigns.getString(R.string.play_services_required), shadowOf(required).getMessage().toString());
        required.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.await(campaigns::isFinishing);
    }

    @Test
    public void theGpsDialogOpensTheSettingsAndTellsWhetherGpsIsNowOn() {
        // With Play Services installed, Campaigns gets past the check of the test above; GPS is
        // turned off so the enable_gps dialog is the latest alert.
        Host.installPlayServices();
        LocationManager locationManager = Host.app().getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ActivityController<Campaigns> controller = Robolectric.buildActivity(Campaigns.class).setup();
        Campaigns campaigns = controller.get();
        AlertDialog enableGps = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(campaigns.getString(R.string.enable_gps), shadowOf(enableGps).getMessage().toString());

        enableGps.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.await(() -> shadowOf(campaigns).peekNextStartedActivityForResult() != null);
        Intent settings = shadowOf(campaigns).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        // The settings screen returns RESULT_CANCELED with GPS still off, which yields the
        // gps_still_off toast.
        shadowOf(campaigns).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(campaigns.getString(R.string.gps_still_off), ShadowToast.getTextOfLatestToast());

        controller.pause().stop().restart().resume();
        // GPS is enabled before the dialog's button is clicked; the result below is again
        // RESULT_CANCELED yet the toast says gps_now_on, so the toast follows the provider state,
        // not the result code.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.await(() -> shadowOf(campaigns).peekNextStartedActivityForResult() != null);
        shadowOf(campaigns).receiveResult(shadowOf(campaigns).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(campaigns.getString(R.string.gps_now_on), ShadowToast.getTextOfLatestToast());
    }
}
