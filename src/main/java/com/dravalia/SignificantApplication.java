/*
 * Starts the app's shared services once per process. It sets JVM-wide properties, logs the signing
 * certificate hashes, and initializes Parse and its Facebook and Twitter utilities. getTwitter
 * then builds a twitter4j client from the credentials Parse holds.
 */
package com.dravalia;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import com.parse.Parse;
import com.parse.ParseFacebookUtils;
import com.parse.ParseTwitterUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class SignificantApplication extends Application {

  @Override
  public void onCreate() {
    super.onCreate();

    // The Joda time zone provider property must be set before any Joda time zone is loaded, so it
    // comes first.
    System.setProperty("org.joda.time.DateTimeZone.Provider", "com.dravalia.FastDateTimeZoneProvider");
    System.setProperty("http.keepAlive", "false");

    try {
      PackageInfo info = getPackageManager().getPackageInfo("com.dravalia", PackageManager.GET_SIGNATURES);
      // For each signing certificate, logs the Base64 text of its SHA-1 digest under the tag
      // KeyHash:. If the package or the algorithm is missing, the loop is skipped and startup goes
      // on.
      for (Signature signature: info.signatures) {
        MessageDigest md = MessageDigest.getInstance("SHA");
        md.update(signature.toByteArray());
        Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
      }
    } catch (PackageManager.NameNotFoundException e) {

    } catch (NoSuchAlgorithmException e) {

    }

    Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");

    ParseFacebookUtils.initialize(getString(R.string.app_id));
    ParseTwitterUtils.initialize(getString(R.string.twitter_consumer_key), getString(R.string.twitter_consumer_secret));
  }

  /**
   * A new configuration and factory are built on each call, so the returned client uses whatever
   * consumer and access tokens Parse holds at that moment.
   */
  public static Twitter getTwitter(Context context) {
    ConfigurationBuilder builder = new ConfigurationBuilder();
    com.parse.twitter.Twitter tw = ParseTwitterUtils.getTwitter();

    builder.setOAuthConsumerKey(tw.getConsumerKey());
    builder.setOAuthConsumerSecret(tw.getConsumerSecret());
    builder.setOAuthAccessToken(tw.getAuthToken());
    builder.setOAuthAccessTokenSecret(tw.getAuthTokenSecret());

    Configuration configuration = builder.build();

    TwitterFactory factory = new TwitterFactory(configuration);

    return factory.getInstance();
  }
}
