/*
 * Speaks run progress aloud as a run update listener. Updates arriving before the TextToSpeech
 * engine finishes initialising are queued and spoken in order once onInit succeeds; after that
 * each update is spoken directly, with periodic ones limited to one per five minutes. Each
 * utterance is appended to the engine queue under a fresh id, and the newest id is remembered so
 * shutdown can wait for it. shutdown either closes the engine and calls its listener at once or
 * leaves that to the completion callback for the last utterance, which older platforms deliver
 * through onUtteranceCompleted and newer ones through UtteranceProgressListener.
 */
package com.dravalia.tracking;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.util.Pair;

import com.dravalia.R;
import com.dravalia.models.Distance;
import com.dravalia.models.Run;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class TrackingTTS implements TextToSpeech.OnInitListener,
  TextToSpeech.OnUtteranceCompletedListener, RunUpdateListener {
  public interface TrackingTTSShutdownListener {
	void onFinish();
  }
  
  /**
   * Static, so ids stay distinct across instances within the process.
   */
  private static int utteranceId = 0;

  /**
   * Prints only non-zero fields: 0 h 12 min 30 s gives twelve minutes, the localized word for and,
   * then thirty seconds, with the localized unit words.
   */
  private final PeriodFormatter totalTimeFormatter;

  /**
   * Set by shutdown; non-null means a shutdown is pending or done.
   */
  private TrackingTTSShutdownListener finishListener;

  private final TextToSpeech tts;
  private final Context context;
  private final String beneficiaryName;
  /**
   * True only after a successful initialisation with a usable language.
   */
  private boolean online = false;
  /** Set when the engine failed or lacks the language; what it queued is then never spoken. */
  private boolean failed = false;
  private String lastUtteranceId;
  private List<Pair<Run, UpdateType>> unspokenUpdates;
  /**
   * Starts at construction, so the first periodic message is spoken only more than five minutes
   * later.
   */
  private DateTime lastUpdate;
 
  @SuppressLint("NewApi")
  private UtteranceProgressListener finishUtteranceListener = new UtteranceProgressListener() {
    @Override
	public void onStart(String utteranceId) {
      Log.d("UtteranceProgressListener", "started" + utteranceId);
    }
    
    @Override
	public void onDone(String utteranceId) {
      Log.d("UtteranceProgressListener", "done" + utteranceId);
      shutdownIfReadyAndNotify(utteranceId);
    }
    
    @Override
	public void onError(String utteranceId) {
      Log.d("UtteranceProgressListener", "error" + utteranceId);
      shutdownIfReadyAndNotify(utteranceId);
    }
  };
  
  public TrackingTTS(Context context, String beneficiaryName) {
	this.context = context;
	tts = new TextToSpeech(context, this);
    // Both listener paths end in shutdownIfReadyAndNotify.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
      tts.setOnUtteranceCompletedListener(this);
    } else {
      tts.setOnUtteranceProgressListener(finishUtteranceListener);
    }
    this.beneficiaryName = beneficiaryName;
    unspokenUpdates = new ArrayList<>();
    lastUpdate = DateTime.now();

    totalTimeFormatter = new PeriodFormatterBuilder()
       .printZeroNever()
       .appendHours()
       .appendSuffix(" " + context.getString(R.string.hour), " " + context.getString(R.string.hours))
       .appendSeparator(", ", " " + context.getString(R.string.and) + " ")
       .appendMinutes()
       .appendSuffix(" " + context.getString(R.string.minute), " " + context.getString(R.string.minutes))
       .appendSeparator(" " + context.getString(R.string.and)+ " ")
       .appendSeconds()
       .appendSuffix(" " +context.getString(R.string.second), " " + context.getString(R.string.seconds))
       .toFormatter();

  }

  @Override
  public synchronized void onInit(int status) {
    if (status == TextToSpeech.SUCCESS) {
      // If the language is unusable, online stays false and updates keep queuing unspoken.
      int result = tts.setLanguage(Locale.getDefault());
      if (result == TextToSpeech.LANG_MISSING_DATA
          || result == TextToSpeech.LANG_NOT_SUPPORTED) {
          Log.e("TrackingTTS#onInit", "This Language is not supported");
          failed = true;
      } else {
        sayUnspoken();
        online = true;
      }
    } else {
      Log.e("TrackingTTS#onInit", "Initilization Failed!");
      failed = true;
    }
    // A shutdown requested before the engine failed goes ahead now.
    if (failed && finishListener != null) {
      shutdown(finishListener);
    }
  }

  private void sayUnspoken() {
    for (Pair<Run, UpdateType> p : unspokenUpdates) {
      say(p.first, p.second);
    }
    // Cleared after speaking, so shutdown sees nothing pending.
    unspokenUpdates.clear();
  }

  @Override
  public synchronized void onRunUpdated(Run run, UpdateType updateType) {
	if (online) {
	  say(run, updateType);
	} else {
	  unspokenUpdates.add(new Pair<>(run, updateType));
	}
  }

  @Override
  public void onLoad(boolean wasSuccessful) {}

  private void say(Run run, UpdateType updateType) {
	switch(updateType) {
	case STARTING:
	  say(String.format(context.getString(R.string.spoken_message_race_started), beneficiaryName));
	  break;
	case PERIODIC:
	  // These strings are built for every periodic update, even when throttling then discards
	  // them.
	  String km = String.format(context.getString(R.string.distance_format), Distance.toKM(run));
      String time = totalTimeFormatter.print(run.getTotalTime().toPeriod());
      String pace = totalTimeFormatter.print(run.getAveragePace().toPeriod());
      // Periodic updates are spoken at most every five minutes
      if (DateTime.now().isAfter(lastUpdate.plus(5 * 60 * 1000))) {
        lastUpdate = DateTime.now();
        say(String.format(context.getString(R.string.spoken_message_run_update), km, time, pace));
      }
      break;
	case PAUSING:
	  say(context.getString(R.string.spoken_message_race_stopped));
	  break;
	case CONTINUING:
	  say(context.getString(R.string.spoken_message_race_continuing));
	  break;
	case FINISHING:
	  say(context.getString(R.string.spoken_message_race_finished));
	  break;
	default:
	  break;
	}
  }

  private void say(String msg) {
	// Pre-increment, so the first id ends in 1.
	String id = "com.dravalia.message." + ++utteranceId;
	Log.d("TrackingTTS#say", "msg=" + msg + ", utteranceId=" + id);
	HashMap<String, String> params = new HashMap<>();
	params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, id);
	lastUtteranceId = id;
    // QUEUE_ADD appends, so one message never cuts off another.
    tts.speak(msg, TextToSpeech.QUEUE_ADD, params);
  }
  
  public void kill() {
    // Closes the engine at once; no finish listener is called.
    tts.shutdown();
  }
  
  /**
   * If nothing is being spoken or queued, or the engine failed, the engine shuts down and the
   * listener is called now; otherwise the last utterance does it once it is done.
   */
  public synchronized void shutdown(TrackingTTSShutdownListener l) {
	finishListener = l;

    // Pending updates without a failure mean initialisation has not finished; onInit will speak
    // them, and the last one's completion completes the shutdown.
    if (!tts.isSpeaking() && (unspokenUpdates.size() == 0 || failed)) {
	  tts.shutdown();
	  l.onFinish();
	} 
  }

  @Override
  public void onUtteranceCompleted(String utteranceId) {
    shutdownIfReadyAndNotify(utteranceId);
  }

  private void shutdownIfReadyAndNotify(String utteranceId) {
    // Only reacts after shutdown has been requested, so normal utterances do not close the engine,
    // and only to the last utterance, so the ones queued behind another are still spoken.
    if (finishListener != null && unspokenUpdates.size() == 0 && utteranceId.equals(lastUtteranceId)) {
      tts.shutdown();
      finishListener.onFinish();
    }
  }
}
