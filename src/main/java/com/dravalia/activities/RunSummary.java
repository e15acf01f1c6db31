/*
 * Shows the result of a run: its stats, its route on a map, and a message and button that depend
 * on the run's status. Run and race arrive as intent extras or saved state, and the screen is
 * refilled from them on every resume. A run in FINISHED status is uploaded as a Parse object, and
 * the save is retried every five seconds after a failure. A successful save marks the run
 * UPLOADED, stores it locally and enables the button that leads on to SocialActions. SPONSORED
 * runs instead show thanks and the sponsor and beneficiary images.
 */
package com.dravalia.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;
import com.dravalia.MixPanelHelper;
import com.dravalia.R;
import com.dravalia.models.Distance;
import com.dravalia.models.ParseDao;
import com.dravalia.models.Race;
import com.dravalia.models.Run;
import com.dravalia.models.RunPoint;
import com.dravalia.models.RunSegment;
import com.dravalia.models.SQLiteDao;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class RunSummary extends SignificantActivity {

    private Run run;
    private TextView message;
    private TextView totalTime;
    private TextView totalDistance;
    private TextView raceType;
    private TextView averageSpeed;
    private TextView averagePace;
    private TextView donation;
    private Button socialActions;
    private ImageView sponsorImage;
    private ImageView beneficiaryImage;

    private Race race;
    private PeriodFormatter totalTimeFormatter;
    private DateTimeFormatter hourFormatter;
    /**
     * The Parse object for the current upload. It is kept in a field so retries resend the same
     * object and the callback can read its object id.
     */
    private ParseObject parseRun;
    private SQLiteDao dao;

    /**
     * Shared by the first upload and every retry, so each failure schedules another attempt until
     * a save succeeds.
     */
    private final SaveCallback runSaveCallback = new SaveCallback() {

        @Override
        public void done( ParseException e ) {
            // On success the local copy is updated before the UI: the status becomes UPLOADED and
            // the Parse id is stored. A later visit then takes the UPLOADED branch of uiInitial
            // instead of uploading again.
            if( e == null ) {
                run.setStatus( Run.STATUS.UPLOADED );
                run.setParseId( parseRun.getObjectId() );
                dao.save( run );
                uiUploadDone();
            }
            else {
                Log.e( "RunSummary#SaveCallback", e.getMessage() );
                // Retry the upload after a delay
                Handler h = new Handler();
                // Retries after 5000 ms with the same object and this same callback, with no limit
                // on the number of retries until the screen is closed or recreated, which then
                // uploads again on its next visit.
                h.postDelayed(
                        new Runnable() {

                            @Override
                            public void run() {
                                if( !isFinishing() && !isChangingConfigurations() ) {
                                    parseRun.saveInBackground( runSaveCallback );
                                }
                            }
                        },
                        5000 );
            }
        }
    };

    /**
     * Enables socialActions and relabels it for making a donation. It is reached after an upload
     * succeeds, or directly for a run already UPLOADED.
     */
    private void uiUploadDone() {
        socialActions.setEnabled( true );
        socialActions.setText( getString( R.string.make_donation ) );

    }

    /**
     * Fills the stats, sets up the map route and picks the status branch. It runs from onResume,
     * so it repeats each time the screen returns to the foreground.
     */
    private void uiInitial() {
        raceType.setText( run.getRunType().getNameResId() );
        totalTime.setText( totalTimeFormatter.print( run.getTotalTime().toPeriod() ) );
        totalDistance.setText( String.format( getString( R.string.distance_km_format ),
                                              Distance.toKM( run ) ) );
        averageSpeed.setText( String.format( getString( R.string.average_speed_format ),
                                             run.getAverageSpeed() ) );
        averagePace.setText( totalTimeFormatter.print( run.getAveragePace().toPeriod() ) );
        donation.setText( String.format( getString( R.string.money ), run.calculateDonation( race ) ) );

        final GoogleMap map = ( (SupportMapFragment) getSupportFragmentManager().findFragmentById( R.id.map ) ).getMap();
        // getMap can give null, in which case no route is drawn and the rest of the screen still
        // fills in.
        if( map != null ) {
            // Drawing waits for the first camera change, and the listener then removes itself, so
            // the route and the camera fit happen once per registration.
            map.setOnCameraChangeListener( new GoogleMap.OnCameraChangeListener() {

                @Override
                public void onCameraChange( CameraPosition position ) {
                    // A listener set on a later resume draws the route again, in place of the old.
                    map.clear();
                    LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                    boolean anyPoint = false;
                    // Each segment becomes its own polyline, so consecutive segments are not
                    // joined by a line. Every point also feeds one bounds box that covers the
                    // whole run.
                    for( RunSegment rs : run.getRunSegments() ) {
                        PolylineOptions po = new PolylineOptions();

                        for( RunPoint rp : rs.getRunPoints() ) {
                            LatLng ll = new LatLng( rp.getLocation().getLatitude(), rp.getLocation()
                                    .getLongitude() );
                            po.add( ll );
                            boundsBuilder.include( ll );
                            anyPoint = true;
                        }

                        map.addPolyline( po.width( 25 )
                                .color( Color.argb( 255, 124, 40, 32 ) )
                                .geodesic( true ) );
                    }
                    // Moves the camera so all route points fit, with 5 pixels of padding; a run
                    // without points leaves the camera where it is.
                    if( anyPoint ) {
                        map.moveCamera( CameraUpdateFactory.newLatLngBounds( boundsBuilder.build(), 5 ) );
                    }
                    map.setOnCameraChangeListener( null );
                }
            } );
        }

        // Each of the three statuses sends an analytics event with its own label. Any other status
        // leaves only the stats and the map.
        if( run.getStatus() == Run.STATUS.FINISHED ) {
            MixPanelHelper.trackEntersRunSummary( this,
                                                  "Terminada",
                                                  race,
                                                  getString( run.getRunType()
                                                          .getNameResId() ),
                                                  run );
            message.setText( R.string.finish_donation );

            // Builds the Parse object from the race and run and starts the background save; the
            // outcome is handled in runSaveCallback. A later resume leaves an upload under way.
            if( parseRun == null ) {
                parseRun = ParseDao.createActivity( race, run );
                parseRun.saveInBackground( runSaveCallback );
            }
        }
        else if( run.getStatus() == Run.STATUS.UPLOADED ) {
            MixPanelHelper.trackEntersRunSummary( this,
                                                  "Sincronizada",
                                                  race,
                                                  getString( run.getRunType()
                                                          .getNameResId() ),
                                                  run );
            uiUploadDone();
        }
        else if( run.getStatus() == Run.STATUS.SPONSORED ) {
            MixPanelHelper.trackEntersRunSummary( this,
                                                  "Auspiciada",
                                                  race,
                                                  getString( run.getRunType()
                                                          .getNameResId() ),
                                                  run );
            message.setText( R.string.thanks_for_your_support );
            setTitle( R.string.donation_done );
            socialActions.setVisibility( View.GONE );
            beneficiaryImage.setVisibility( View.VISIBLE );
            // The sponsor image is loaded only when the race has a sponsor; in this branch the
            // beneficiary image is always loaded.
            if( race.getSponsor() != null ) {
                UrlImageViewHelper.setUrlDrawable( sponsorImage,
                                                   race.getSponsor().getImageUrl() );
            }
            UrlImageViewHelper.setUrlDrawable( beneficiaryImage,
                                               race.getBeneficiaryImageUrl() );
        }
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_run_summary );

        dao = new SQLiteDao( this );

        // Fresh starts read run and race from the extras, while recreated ones read them from
        // saved state; uiInitial needs both.
        if( savedInstanceState == null ) {
            Bundle b = getIntent().getExtras();
            run = b.getParcelable( "com.dravalia.keys.run" );
            race = b.getParcelable( "com.dravalia.keys.race" );
        }
        else {
            run = savedInstanceState.getParcelable( "com.dravalia.keys.run" );
            race = savedInstanceState.getParcelable( "com.dravalia.keys.race" );
        }

        // Same layout as the live screen; for example 2 hours 3 minutes 4 seconds prints as
        // 2h3'4''.
        totalTimeFormatter = new PeriodFormatterBuilder()
                .appendHours()
                .appendSeparator( "h" )
                .appendMinutes()
                .appendSeparator( "'" )
                .appendSeconds()
                .appendSuffix( "''" )
                .toFormatter();
        hourFormatter = DateTimeFormat.forPattern( "kk:mm:ss" );

        message = (TextView) findViewById( R.id.message );
        totalTime = (TextView) findViewById( R.id.total_time );
        totalDistance = (TextView) findViewById( R.id.total_distance );
        raceType = (TextView) findViewById( R.id.race_type );
        averageSpeed = (TextView) findViewById( R.id.average_speed );
        averagePace = (TextView) findViewById( R.id.average_pace );
        donation = (TextView) findViewById( R.id.donation );
        socialActions = (Button) findViewById( R.id.social_actions );
        sponsorImage = (ImageView) findViewById( R.id.sponsor_image );
        beneficiaryImage = (ImageView) findViewById( R.id.beneficiary_image );

        getSupportActionBar().setDisplayHomeAsUpEnabled( true );

        // Opens SocialActions with the same run and race and finishes this summary, so going back
        // from there does not return here.
        socialActions.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick( View v ) {
                Intent i = new Intent( RunSummary.this, SocialActions.class );
                i.putExtra( "com.dravalia.keys.run", run );
                i.putExtra( "com.dravalia.keys.race", race );
                startActivity( i );
                finish();
            }
        } );
    }

    @Override
    protected void onResume() {
        super.onResume();
        uiInitial();
    }

    @Override
    protected void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );
        outState.putParcelable( "com.dravalia.keys.race", race );
        // Both are saved because this screen has no service from which to rebuild the run.
        outState.putParcelable( "com.dravalia.keys.run", run );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        boolean handled = false;
        switch( item.getItemId() ) {
            // The action bar's home button only closes the summary.
            case android.R.id.home:
                finish();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected( item );
                break;
        }

        return handled;
    }

}
