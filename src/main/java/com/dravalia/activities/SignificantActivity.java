/*
 * Common base for the app's activities. It opens a BugSense crash-reporting session for the
 * lifetime of each activity. It also offers a GPS check that sends the user to the location
 * settings and, on return, reports whether location providers are now on.
 */
package com.dravalia.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.widget.Toast;

import com.bugsense.trace.BugSenseHandler;
import com.dravalia.R;

public class SignificantActivity extends ActionBarActivity {

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // Started in every onCreate and closed in onDestroy, so each activity instance has its own
        // session.
        BugSenseHandler.initAndStartSession( this, "YOUR_BUGSENSE_API_KEY" );

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BugSenseHandler.closeSession( this );
    }

    /**
     * Returns no result. When the GPS provider is off, it shows a dialog whose button opens the
     * location settings screen for a result; when GPS is on, it does nothing.
     */
    protected void isGPSEnabled() {
        LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
        if( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
            new AlertDialog.Builder( this ).setMessage( getString( R.string.enable_gps ) )
                    .setPositiveButton( getString( R.string.activate ), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick( DialogInterface dialog, int which ) {
                            Intent i = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
                            startActivityForResult( i, 29836 );
                        }
                    } )
                    .show();
        }
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        switch( requestCode ) {
            // Returning from the location settings screen
            case 29836:
                // Only RESULT_CANCELED reads the allowed-providers setting. An empty list is
                // reported as still off, any other non-null value as now on, and null shows
                // nothing. Every other result code is reported as still off.
                if( resultCode == RESULT_CANCELED ) {
                    String provider = Settings.Secure.getString( getContentResolver(),
                                                                 Settings.Secure.LOCATION_PROVIDERS_ALLOWED );
                    if( provider != null ) {
                        if( provider.length() == 0 ) {
                            Toast.makeText( this,
                                            getString( R.string.gps_still_off ),
                                            Toast.LENGTH_LONG )
                                    .show();
                        }
                        else {
                            Toast.makeText( this, getString( R.string.gps_now_on ), Toast.LENGTH_SHORT )
                                    .show();
                        }
                    }
                }
                else {
                    Toast.makeText( this, getString( R.string.gps_still_off ), Toast.LENGTH_LONG )
                            .show();
                }
                break;
        }
        // Super is called for every request code, including the one handled above.
        super.onActivityResult( requestCode, resultCode, data );
    }

}
