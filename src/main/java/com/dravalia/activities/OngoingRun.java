/*
 * Runs the live screen of an activity in progress. It binds to TrackerService and registers itself
 * as the run listener. Once the service reports a run is ready, either at connection time or
 * through onLoad, it starts the run if it isn't going yet and wires up the buttons. Each run
 * update redraws distance, speed, pace and donation. Pause and resume toggle a local chronometer
 * together with the updater's stop and goOn calls, and a lock mode disables those buttons and the
 * back key.
 * Finishing passes the completed run and the race on to RunSummary; the race survives recreation,
 * while the run is always read back from the updater.
 */
package com.dravalia.activities;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.TextView;

import com.dravalia.MixPanelHelper;
import com.dravalia.R;
import com.dravalia.models.Distance;
import com.dravalia.models.Race;
import com.dravalia.models.Run;
import com.dravalia.tracking.RunUpdateListener;
import com.dravalia.tracking.RunUpdater;
import com.dravalia.tracking.TrackerService;
import com.dravalia.views.FontAwesomeButton;

import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class OngoingRun extends SignificantActivity implements RunUpdateListener {

    private Button pauseResume;
    private Button finish;
    private Chronometer timer;
    private TextView raceType;
    private TextView totalDistance;
    private TextView averageSpeed;
    private TextView averagePace;
    private TextView donation;
    private FontAwesomeButton lock;
    private FontAwesomeButton unlock;
    private TextView unlockHint;
    private PeriodFormatter totalTimeFormatter;

    private Race race;
    /**
     * True while the run is going, so the next tap on pauseResume pauses it; false while paused.
     * It is set from the updater's status in configureUI and flipped by each tap.
     */
    private boolean nextClickMeansStop = true;
    /**
     * Chronometer offset kept across a pause: on pause it stores base minus now, which is the
     * negative count of elapsed milliseconds, and on resume the base is set to now plus this value
     * so the display continues where it stopped.
     */
    private long timeWhenStopped = 0;

    private RunUpdater runUpdater;
    private ServiceConnection trackerServiceConnection;
    private AlertDialog abruptFinish;
    /**
     * Read under synchronization by both onServiceConnected and onLoad, the two paths that can
     * call configureUI.
     */
    Boolean uiConfigured = false;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        Log.d( "OngoingRunActivity", "onCreate" );

        setContentView( R.layout.activity_ongoing_run );

        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();

        Run run;
        // A fresh start needs the run and race as intent extras and fails fast without them. After
        // recreation only the race is restored, because the run is obtained from the updater once
        // the service connects.
        if( savedInstanceState == null ) {
            Bundle b = getIntent().getExtras();
            if( b != null ) {
                run = b.getParcelable( "com.dravalia.keys.run" );
                race = b.getParcelable( "com.dravalia.keys.race" );
            }
            else {
                throw new IllegalArgumentException( "No arguments given! Can't create activity" );
            }
        }
        else {
            race = savedInstanceState.getParcelable( "com.dravalia.keys.race" );
        }
        // Prints hours, minutes and seconds joined by h, ' and ''; for example 1 hour 5 minutes 30
        // seconds prints as 1h5'30''.
        totalTimeFormatter = new PeriodFormatterBuilder()
                .appendHours()
                .appendSeparator( "h" )
                .appendMinutes()
                .appendSeparator( "'" )
                .appendSeconds()
                .appendSuffix( "''" )
                .toFormatter();

        pauseResume = (Button) findViewById( R.id.pause_resume_button );
        finish = (Button) findViewById( R.id.finish_button );
        timer = (Chronometer) findViewById( R.id.timer_textview );
        raceType = (TextView) findViewById( R.id.race_type_textview );
        lock = (FontAwesomeButton) findViewById( R.id.lock );
        unlock = (FontAwesomeButton) findViewById( R.id.unlock );
        totalDistance = (TextView) findViewById( R.id.total_distance );
        averageSpeed = (TextView) findViewById( R.id.average_speed );
        averagePace = (TextView) findViewById( R.id.average_pace );
        donation = (TextView) findViewById( R.id.donation );
        unlockHint = (TextView) findViewById( R.id.unlock_hint );

        //Connect to the service that will track the player.
        trackerServiceConnection = new ServiceConnection() {
            // Held so onServiceDisconnected can unregister this activity from the same binder it
            // registered with.
            TrackerService.TrackerServiceBinder trackerServiceBinder;
            @Override
            public void onServiceDisconnected( ComponentName name ) {
                // Unregisters from the binder and clears runUpdater, since the updater belongs to
                // the service that went away.
                trackerServiceBinder.removeRunUpdateListener( OngoingRun.this );
                runUpdater = null;
            }

            @Override
            public void onServiceConnected( ComponentName name, IBinder service ) {
                trackerServiceBinder = (TrackerService.TrackerServiceBinder)service;
                // Registering returns the updater that drives the run. If it is already ready to
                // start, the UI is configured now; otherwise configuration waits for the onLoad
                // callback.
                runUpdater = trackerServiceBinder.addRunUpdateListener( OngoingRun.this );
                Log.d( "trackerServiceConnection#onServiceConnected", "readyToStart=" + runUpdater.isReadyToStart() );
                synchronized( uiConfigured ) {
                    if( runUpdater.isReadyToStart() && !uiConfigured ) {
                        configureUI( runUpdater.getRun() );
                    }
                }
            }
        };
        //Bind to the service, creating it if needed.
        Intent trackerServiceIntent = new Intent( this, TrackerService.class );
        // BIND_AUTO_CREATE creates TrackerService if it isn't running. The connection object is
        // kept so onDestroy can unbind it.
        bindService( trackerServiceIntent, trackerServiceConnection, BIND_AUTO_CREATE );
    }

    @Override
    protected void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );
        // Only the race is saved; onCreate gets the run back from the updater instead.
        outState.putParcelable( "com.dravalia.keys.race", race );
    }

    /**
     * Starts the run on the updater with the stored race and the given run, then records the start
     * in analytics under the run type's display name. It is called only from configureUI.
     */
    private void startRun( Run run ) {
        runUpdater.startRun( race, run );
        MixPanelHelper.trackActivityStart( this, race, getString( run.getRunType().getNameResId() ) );
    }

     @Override
    public void onRunUpdated( Run run, UpdateType updateType ) {
         // Called by the updater on each change. Every field is rebuilt from the run: distance is
         // converted to kilometres, pace is printed by totalTimeFormatter, and the donation is
         // computed against the current race.
         this.totalDistance.setText( String.format( getString( R.string.distance_km_format ), Distance.toKM( run ) ) );
         this.averageSpeed.setText( String.format( getString( R.string.average_speed_format ), run.getAverageSpeed() ) );
         this.averagePace.setText( totalTimeFormatter.print( run.getAveragePace().toPeriod() ) );
         donation.setText( String.format( getString( R.string.money ), run.calculateDonation( race ) ) );
    }

     /**
      * Updater callback after the run has loaded. On success it takes the same guarded path as
      * onServiceConnected, so the UI is configured by whichever of the two fires when the run is
      * ready.
      */
     @Override
     public void onLoad( boolean success ) {
         synchronized( uiConfigured ) {
            if( success && !uiConfigured ) {
                configureUI( runUpdater.getRun() );
            }
         }
     }

    @Override
    public void onBackPressed() {
        // Back does nothing while the screen is locked (unlock visible), and super is never
        // called, so back never closes the activity directly. When unlocked, it asks whether to
        // end the run without saving.
        if( unlock.getVisibility() != View.VISIBLE ) {
            AlertDialog.Builder builder = new AlertDialog.Builder( this );
            builder.setPositiveButton( R.string.finish_dont_save,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick( DialogInterface dialog, int which ) {
                            // Ends the run on the updater, stops TrackerService and closes the
                            // screen without opening RunSummary, so a run ended this way never
                            // reaches the summary.
                            // Before the service connects there is no run to end yet.
                            if( OngoingRun.this.runUpdater != null ) {
                                OngoingRun.this.runUpdater.finishRun();
                            }
                            stopService( new Intent( OngoingRun.this, TrackerService.class ) );
                            OngoingRun.this.finish();
                        }
                    } );
            builder.setNegativeButton( R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick( DialogInterface dialog, int which ) {
                    // abruptFinish is reassigned on each back press, so this dismisses the dialog
                    // that was just shown.
                    abruptFinish.dismiss();
                }
            } );

            abruptFinish = builder.setMessage( R.string.finish_dont_save_instruction )
                    .setTitle( R.string.finish )
                    .create();
            abruptFinish.show();
        }
    }

    /**
     * Called once the updater has a run. It starts the run unless the updater already tracks it,
     * syncs the pause state and chronometer with the updater, then attaches the button listeners.
     * Because the listeners are attached here, no button acts before runUpdater exists.
     */
    private void configureUI( Run run ) {
        Log.d( "OngoingRun", "configureUI" );
        uiConfigured = true;

        // A run that the updater is already tracking, as after a rotation, is not started again.
        if( runUpdater.getCurrentRunStatus() == RunUpdater.Status.LOADING ) {
            startRun( run );
        }

        // Any status other than STOPPED counts as running, so a run that is still going shows
        // Pause and a stopped one shows Resume.
        nextClickMeansStop = runUpdater.getCurrentRunStatus() != RunUpdater.Status.STOPPED;
        // The chronometer base is derived from the run's accumulated total time, so time already
        // recorded by the updater is taken into account; as on a pause, the offset is negative.
        timeWhenStopped = -runUpdater.getRun().getTotalTime().getMillis();

        raceType.setText( run.getRunType().getNameResId() );
        timer.setBase( SystemClock.elapsedRealtime() + timeWhenStopped );
        timer.start();

        if( nextClickMeansStop ) {
            pauseResume.setText( R.string.pause );
        }
        else {
            pauseResume.setText( R.string.resume );
        }
        pauseResume.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick( View v ) {
                Drawable icon;
                // Each branch changes the label, icon, chronometer and flag together and then
                // tells the updater, so the screen's state stays in step with runUpdater.
                if( nextClickMeansStop ) {
                    pauseResume.setText( R.string.resume );
                    icon = getResources().getDrawable( R.drawable.ic_play );
                    pauseResume.setCompoundDrawablesWithIntrinsicBounds( icon, null, null, null );
                    // Example: a base set 90000 ms before now gives timeWhenStopped = -90000. On
                    // resume the base becomes now - 90000 and the display shows 1:30 again,
                    // leaving out the paused interval.
                    timeWhenStopped = timer.getBase() - SystemClock.elapsedRealtime();
                    timer.stop();
                    nextClickMeansStop = false;
                    runUpdater.stop();
                }
                else {
                    pauseResume.setText( R.string.pause );
                    icon = getResources().getDrawable( R.drawable.ic_pause );
                    pauseResume.setCompoundDrawablesWithIntrinsicBounds( icon, null, null, null );
                    timer.setBase( SystemClock.elapsedRealtime() + timeWhenStopped );
                    timer.start();
                    nextClickMeansStop = true;
                    runUpdater.goOn();
                }
            }
        } );

        finish.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick( View v ) {
                // finishRun returns the completed run, which goes to RunSummary with the race. The
                // chronometer is stopped so it no longer ticks while the activity closes.
                Run doneRun = runUpdater.finishRun();
                timer.stop();
                publishRunAndObtainDetails( doneRun );
            }
        } );

        lock.setOnClickListener( new View.OnClickListener() {

            @SuppressWarnings( "deprecation" )
            @Override
            public void onClick( View v ) {
                // Locking swaps the lock button for the unlock button and hint and disables pause
                // and finish. It also makes onBackPressed do nothing until the screen is unlocked.
                lock.setVisibility( View.GONE );
                unlockHint.setVisibility( View.VISIBLE );
                unlock.setVisibility( View.VISIBLE );
                pauseResume.setEnabled( false );
                finish.setEnabled( false );
            }
        } );

        unlock.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick( View v ) {
                unlock.setVisibility( View.GONE );
                // INVISIBLE rather than GONE keeps the hint's space in the layout, so unlocking
                // doesn't shift the other views.
                unlockHint.setVisibility( View.INVISIBLE );
                lock.setVisibility( View.VISIBLE );
                pauseResume.setEnabled( true );
                finish.setEnabled( true );
            }
        } );
    }

    private void publishRunAndObtainDetails( Run run ) {
        // Navigation happens first. finish() only schedules the close, so the analytics call still
        // runs with this activity as its context.
        closeAndContinue( run );
        MixPanelHelper.trackActivityFinish( this, race, getString( run.getRunType().getNameResId() ), run );
    }

    private void closeAndContinue( Run run ) {
        Intent i = new Intent( this, RunSummary.class );
        i.putExtra( "com.dravalia.keys.run", run );
        i.putExtra( "com.dravalia.keys.race", race );
        startActivity( i );
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d( "OngoingRunActivity", "onDestroy" );
        // Stops the chronometer and releases the binding made in onCreate. The service itself is
        // stopped explicitly only on the discard-on-back path.
        timer.stop();
        unbindService( trackerServiceConnection );
    }
}
