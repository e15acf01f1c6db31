/*
 * Sends analytics to Mixpanel. Each track method gets the MixpanelAPI instance for the context,
 * builds a JSONObject of properties and records one named event. The private campaignProperties
 * and activityProperties helpers put the race and run keys into the object passed in and return
 * that same object, so callers chain them. A JSONException is reported to BugSense, and in most
 * methods the event is still sent with the keys put before the failure. identify links the Parse
 * user to the Mixpanel distinct id and profile, and isRegistered checks that link.
 */
package com.dravalia;

import android.content.Context;

import com.bugsense.trace.BugSenseHandler;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.parse.ParseUser;
import com.dravalia.models.Race;
import com.dravalia.models.Run;

import org.json.JSONException;
import org.json.JSONObject;

public class MixPanelHelper {

  /**
   * Returns true only when Mixpanel's current distinct id equals the user's Parse object id, which
   * holds after identify ran for that user; a null user gives false.
   */
  public static boolean isRegistered(Context context, ParseUser user) {
    MixpanelAPI.getInstance(context, "YOUR_MIXPANEL_TOKEN");

    if (user == null)
      return false;

    MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, "YOUR_MIXPANEL_TOKEN");
    return mixpanel.getDistinctId().equals(user.getObjectId());
  }

  /**
   * Both the event stream and the people profile are identified with the current Parse user's
   * object id; then the profile gets each listed string field of user that is not null.
   */
  public static void identify(Context context, ParseUser user) {
    MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, "YOUR_MIXPANEL_TOKEN");
    mixpanel.identify(ParseUser.getCurrentUser().getObjectId());

    mixpanel.getPeople().identify(ParseUser.getCurrentUser().getObjectId());

    String[] properties = new String[] {"name", "email", "gender", "location", "birthday", "pictureUrl", "occupation", "weight"};
    for (String p : properties) {
      if (user.getString(p) != null)
        mixpanel.getPeople().set(p, user.getString(p));
    }

    // The $email and $name keys are set only for non-empty values, in addition to the plain keys
    // the loop above already copied.
    if (user.getEmail() != null && !"".equals(user.getEmail()))
      mixpanel.getPeople().set("$email", user.getEmail());

    String name = user.getString("name");
    if (name != null && !"".equals(name))
      mixpanel.getPeople().set("$name", name);
  }

  public static void trackEnterLogin(Context context) {
    JSONObject properties = new JSONObject();
    MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, "YOUR_MIXPANEL_TOKEN");
    mixpanel.track("Entra a iniciar sesion", properties);
  }

  public static void trackLogin(Context context, String identityProvider) {
    JSONObject properties = new JSONObject();
    try {
      properties.put("Proveedor identidad", identityProvider);
    } catch (JSONException e) {
      BugSenseHandler.sendException(e);
    }
    MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, "YOUR_MIXPANEL_TOKEN");
    mixpanel.track("Inicia sesion", properties);
  }

  public static void trackEntersCampaigns(Context context) {
    JSONObject properties = new JSONObject();
    MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, "YOUR_MIXPANEL_TOKEN");
    mixpanel.track("Entra a causas", properties);
  }

  /**
   * Keys written here and in activityProperties share one object, so a later put with the same key
   * replaces the earlier value.
   */
  private static JSONObject campaignProperties(JSONObject properties, Race race, String runType) throws JSONException {
    properties.put("Id causa", race.getParseId());
    properties.put("Nombre causa", race.getName());
    properties.put("Tipo", runType);
    return properties;
  }

  /**
   * Tiempo and Ritmo are sent as whole seconds: a total time of 12 minutes 5 seconds is sent as
   * 725.
   */
  private static JSONObject activityProperties(JSONObject properties, Run run) throws JSONException {
    properties.put("Distancia", run.getTotalDistance());
    properties.put("Tiempo", run.getTotalTime().toStandardSeconds().getSeconds());
    properties.put("Velocidad", run.getAverageSpeed());
    properties.put("Ritmo", run.getAveragePace().toStandardSeconds().getSeconds());
    return properties;
  }

  public static void trackActivityStart(Context context, Race race, String runType) {
    JSONObject properties = new JSONObject();

    // Here the track call sits inside the try, so a JSONException means no event is sent at all.
    try {
      properties = campaignProperties(properties, race, runType);
      MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, "YOUR_MIXPANEL_TOKEN");
      mixpanel.track("Inicia actividad", properties);
    } catch (JSONException e) {
      BugSenseHandler.sendException(e);
    }
  }

  public static void trackActivityFinish(Context context, Race race, String runType, Run run) {
    JSONObject properties = new JSONObject();

    // Keys from campaignProperties go in first; if activityProperties throws, the event still
    // carries the campaign keys.
    try {
      properties = campaignProperties(properties, race, runType);
      properties = activityProperties(properties, run);
    } catch (JSONException e) {
      BugSenseHandler.sendException(e);
    }

    MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, "YOUR_MIXPANEL_TOKEN");
    mixpanel.track("Termina actividad", properties);
  }

  public static void trackEntersRunSummary(Context context, String activityStatus, Race race, String runType, Run run) {
    JSONObject properties = new JSONObject();

    try {
      properties.put("Estado de la actividad", activityStatus);
      properties = campaignProperties(properties, race, runType);
      properties = activityProperties(properties, run);
    } catch (JSONException e) {
      BugSenseHandler.sendException(e);
    }

    MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, "YOUR_MIXPANEL_TOKEN");
    mixpanel.track("Entra a resumen actividad", properties);
  }

  public static void trackEntersSocialActions(Context context, Race race, String runType) {
    JSONObject properties = new JSONObject();

    try {
      properties = campaignProperties(properties, race, runType);
    } catch (JSONException e) {
      BugSenseHandler.sendException(e);
    }

    MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, "YOUR_MIXPANEL_TOKEN");
    mixpanel.track("Entra a acciones sociales", properties);
  }

  public static void trackSocialActionDone(Context context, String action, Race race, String runType, Run run, int score) {
    JSONObject properties = new JSONObject();

    try {
      properties.put("Accion social", action);
      properties = campaignProperties(properties, race, runType);
      properties = activityProperties(properties, run);
      // Puntaje is put last, so it is missing from the event whenever any earlier put throws.
      properties.put("Puntaje", score);
    } catch (JSONException e) {
      BugSenseHandler.sendException(e);
    }

    MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, "YOUR_MIXPANEL_TOKEN");
    mixpanel.track("Accion social hecha", properties);
  }

  public static void trackEntersPreviousActivities(Context context) {
    JSONObject properties = new JSONObject();
    MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, "YOUR_MIXPANEL_TOKEN");
    mixpanel.track("Entra a actividades previas", properties);
  }

}
