/*
 * Base activity that checks for Google Play services each time it starts and handles the client's
 * connection callbacks. When services are missing, the library's own error dialog is shown, and
 * cancelling it leads to a message whose OK closes the activity. A connection failure goes to the
 * library's resolution flow when one exists. Otherwise it is reported with its error code, and OK
 * closes the activity.
 */
package com.dravalia.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.dravalia.DialogFragmentBridge;
import com.dravalia.R;

public class PlayServicesActivity extends SignificantActivity implements GooglePlayServicesClient.ConnectionCallbacks,
                                                                        GooglePlayServicesClient.OnConnectionFailedListener {

    @Override
    protected void onStart() {
        // The check runs on every start and its boolean result is ignored here; any dialog it
        // raises is its only effect.
        areServicesConnected();
        super.onStart();
    }

    /**
     * Default check: cancelling the error dialog shows a message saying Play services are
     * required, and pressing OK on that message finishes the activity.
     */
    protected boolean areServicesConnected() {
        return areServicesConnected( new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel( DialogInterface dialog ) {
                new AlertDialog.Builder( PlayServicesActivity.this ).setMessage( getString( R.string.play_services_required ) )
                        .setPositiveButton( getString( R.string.ok ), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick( DialogInterface dialog, int which ) {
                                finish();
                            }
                        } )
                        .show();

            }
        } );
    }

    /**
     * Returns true only when the availability check reports SUCCESS. Otherwise it shows the
     * library's error dialog with listener as its cancel handler and returns false, whether or not
     * a dialog could be built.
     */
    protected boolean areServicesConnected( DialogInterface.OnCancelListener listener ) {
        boolean connected = false;

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable( this );

        if( resultCode == ConnectionResult.SUCCESS ) {
            Log.d( "PlayServicesActivity#areServicesConnected",
                   "Google Play services is available." );
            connected = true;
        }
        else {
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog( resultCode,
                                                                        this,
                                                                        29835,
                                                                        listener );

            // getErrorDialog can return null for an error code it has no dialog for; in that case
            // nothing is shown.
            if( errorDialog != null ) {
                DialogFragmentBridge.show( getSupportFragmentManager(),
                                           "playservices.error.tag",
                                           errorDialog );
            }
        }

        return connected;
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onConnected( Bundle bundle ) {
        Log.d( "PlayServicesActivity#onConnected", "Connected to Google Play services. Bundle="
                                                   + bundle );
    }

    @Override
    public void onDisconnected() {
        Log.d( "PlayServicesActivity#onDisconnected", "Disconnected to Google Play services." );
    }

    @Override
    public void onConnectionFailed( ConnectionResult result ) {
        Log.d( "PlayServicesActivity#onConnectionFailed",
               "Connection to Google Play services failed. ErrorCode="
                       + result.getErrorCode() );
        // A resolvable failure launches the resolution activity. If that intent cannot be sent,
        // the failure is handled as one without a resolution.
        if( result.hasResolution() ) {
            try {
                result.startResolutionForResult( this, 29837 );
            }
            catch( IntentSender.SendIntentException e ) {
                Log.d( "PlayServicesActivity#onConnectionFailed", e.getMessage() );
                onConnectionFailed( new ConnectionResult( result.getErrorCode(), null ) );
            }
        }
        else {
            // With no resolution available, the error code is put into the message and OK finishes
            // the activity.
            new AlertDialog.Builder( this ).setMessage( String.format( getString( R.string.error_connecting_play_services ),
                                                           result.getErrorCode() ) )
                    .setPositiveButton( getString( R.string.ok ), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick( DialogInterface dialog, int which ) {
                            finish();
                        }
                    } )
                    .show();

        }
    }

}
