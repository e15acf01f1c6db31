/*
 * Routes the user at launch and handles login with Twitter or Facebook through Parse. A cached,
 * authenticated user goes straight to Campaigns when the registration form is done, and to
 * UserProfile otherwise; anyone else sees the login buttons. After a first-time login, the user's
 * profile is fetched from the provider (a Facebook Graph "me" request, or a twitter4j showUser
 * lookup), copied into the ParseUser and saved. The user is then tracked and sent to Campaigns,
 * while returning users go there directly. onActivityResult forwards results to ParseFacebookUtils
 * so that the Facebook login can complete.
 */
package com.dravalia.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bugsense.trace.BugSenseHandler;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.model.GraphUser;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;
import com.dravalia.C;
import com.dravalia.MixPanelHelper;
import com.dravalia.R;
import com.dravalia.SignificantApplication;
import com.dravalia.models.SQLiteHelper;
import com.dravalia.tasks.TaskDialog;

import java.util.Arrays;
import java.util.Collection;

import org.joda.time.format.DateTimeFormat;
import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.User;

public class Login extends SignificantActivity {
	private LinearLayout loginLayout;
	private ProgressBar progressBar;
	/**
	 * These permissions let facebookSignUp read the email, birthday and location it copies into
	 * the profile.
	 */
	public final static Collection<String> FACEBOOK_PERMISSIONS = Arrays
			.asList("email", "user_birthday", "user_location");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		ActionBar actionBar = getSupportActionBar();
		actionBar.hide();
		Button facebookAuth = (Button) findViewById(R.id.facebook_auth_button);
		Button twitterAuth = (Button) findViewById(R.id.twitter_auth_button);
		loginLayout = (LinearLayout) findViewById(R.id.login_layout);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		// Open the database once so that its tables get created
		new SQLiteHelper(this).getWritableDatabase().close();
		ParseUser u = ParseUser.getCurrentUser();
		if (u == null) {
			showLoginLayout();
		} else {
			if (u.isAuthenticated()) {
				String rfs = u.getString("registrationFormStatus");
				// Any other value, including a missing field, sends the user to the profile form
				// with the back option shown.
				if ("done".equals(rfs)) {
					startCampaignsActivity();
				} else {
					startUserProfileActivity();
				}
			} else {
				showLoginLayout();
			}
		}

		// The listeners are attached even when the routing above has already called finish.
		twitterAuth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showLoading();
				ParseTwitterUtils.logIn(Login.this, new LogInCallback() {
					@Override
					public void done(ParseUser user, ParseException err) {

						// A null user is treated as a cancellation, and err is not inspected.
						if (user == null) {
							loginCanceled();
						} else if (user.isNew()) {
							Log.d("MyApp",
									"User signed up and logged in through Twitter!");
							new TwitterLoginTask(Login.this).execute();
						} else {
							Log.d("MyApp",
									"User logged in through Twitter!");
							startCampaignsActivity();
						}
					}
				});
			}
		});

		facebookAuth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showLoading();
				ParseFacebookUtils.logIn(FACEBOOK_PERMISSIONS, Login.this,
						new LogInCallback() {
							@Override
							public void done(ParseUser user, ParseException err) {
								if (user == null) {
									loginCanceled();
								} else if (user.isNew()) {
									Log.d("Login",
											"User signed up and logged in through Facebook!");
									facebookSignUp();
								} else {
									Log.d("Login",
											"User logged in through Facebook!");
									startCampaignsActivity();
								}
							}
						});
			}
		});
		MixPanelHelper.trackEnterLogin(this);
	}

	private void showLoginLayout() {
		loginLayout.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
	}

	private void showLoading() {
		loginLayout.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
	}

	private void loginCanceled() {
		Toast.makeText(Login.this, getString(R.string.login_cancelled),
				Toast.LENGTH_LONG).show();
		showLoginLayout();
	}

	/**
	 * Requests the Facebook profile asynchronously and fills the ParseUser in the callback. Any
	 * exception in the outer block is sent to BugSense, and in that case no navigation happens.
	 */
	private void facebookSignUp() {
		Request.newMeRequest(ParseFacebookUtils.getSession(),
				new Request.GraphUserCallback() {
					@Override
					public void onCompleted(GraphUser user, Response response) {
						// When the Graph request returns no user, nothing is saved and the screen
						// does not change.
						if (user != null) {
							ParseUser parseUser = ParseUser.getCurrentUser();
							try {
								String updatedPictureURL = "http://graph.facebook.com/"
										+ user.getId() + "/picture?type=large";
								String location = "";
								// The inner try keeps a malformed location from aborting the other
								// fields; location then stays an empty string.
								try {
									JSONObject jloc = (JSONObject) user
											.getProperty("location");
									if (jloc != null) {
										location = jloc.getString("name");
									}
								} catch (Exception e) {
									BugSenseHandler.sendException(e);
								}
								parseUser.put("pictureUrl", updatedPictureURL);
								if (location != null) {
									parseUser.put("location", location);
								}
								if (user.getProperty("email") != null) {
									parseUser.put("email", (String) user
											.getProperty("email"));
								}
								if (user.getName() != null) {
									parseUser.put("name", user.getName());
								}
								Object genderProperty = user.getProperty("gender");
								String gender = genderProperty != null ? genderProperty
										.toString() : null;
								if (gender != null) {
									// Gender is stored only when it equals one of
									// C.User.Values.GENDERS; any other value leaves the field
									// unset.
									for (int gi = 0; gi < C.User.Values.GENDERS.length; gi++) {
										if (gender
												.equals(C.User.Values.GENDERS[gi])) {
											parseUser.put("gender",
													C.User.Values.GENDERS[gi]);
										}
									}
								}
								// The birthday must match MM/dd/yyyy; any other format throws,
								// which skips the save and the navigation.
								if (user.getProperty("birthday") != null) {
									parseUser
											.put("birthday",
													DateTimeFormat
															.forPattern(
																	"MM/dd/yyyy")
															.parseDateTime(
																	(String) user
																			.getProperty("birthday"))
															.toDate());
								}
								parseUser.put("os", "android");
								// save blocks until Parse responds, and tracking and navigation
								// happen only after it succeeds.
								parseUser.save();
								trackLogin(Login.this, "Facebook");
								startCampaignsActivity();
							} catch (Exception e) {
								BugSenseHandler.sendException(e);
							}
						}
					}
				}).executeAsync();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without this call, the Facebook login started by ParseFacebookUtils.logIn would not
		// complete, and its LogInCallback would not fire.
		ParseFacebookUtils.finishAuthentication(requestCode, resultCode, data);
	}

	/**
	 * This needs a non-null current user, because its object id becomes the BugSense user
	 * identifier.
	 */
	private void trackLogin(Context c, String identityProvider) {
		MixPanelHelper.trackLogin(c, identityProvider);
		BugSenseHandler.setUserIdentifier(ParseUser.getCurrentUser()
				.getObjectId());
		MixPanelHelper.identify(c, ParseUser.getCurrentUser());
	}

	private void startUserProfileActivity() {
		Intent intent = new Intent(this, UserProfile.class);
		// showback is true here, whereas the Campaigns menu opens the same screen with false.
		intent.putExtra("com.dravalia.showback", true);
		startActivity(intent);
		finish();
	}

	private void startCampaignsActivity() {
		startActivity(new Intent(this, Campaigns.class));
		// finish removes Login from the back stack, so pressing Back does not return to the login
		// screen.
		finish();
	}

	class TwitterLoginTask extends TaskDialog<Void, User> {
		public TwitterLoginTask(Context c) {
			super(c, R.string.logging_in_with_twitter);
		}

		@Override
		protected User doInBackground(Void... params) {
			Twitter twitter = SignificantApplication.getTwitter(Login.this);
			com.parse.twitter.Twitter pt = ParseTwitterUtils.getTwitter();
			try {
				// The screen name from Parse's Twitter session is used to look up the full profile
				// through twitter4j.
				String screenName = pt.getScreenName();
				User twitterUser = twitter.showUser(screenName);
				ParseUser parseUser = ParseUser.getCurrentUser();
				if (twitterUser.getName() != null) {
					// The Twitter display name becomes both the Parse username and the name field.
					parseUser.setUsername(twitterUser.getName());
					parseUser.put("name", twitterUser.getName());
				}
				if (twitterUser.getLocation() != null) {
					parseUser.put("location", twitterUser.getLocation());
				}
				if (twitterUser.getProfileImageURL() != null) {
					parseUser.put("pictureUrl", twitterUser.getProfileImageURL());
				}
				parseUser.put("os", "android");
				parseUser.save();
				trackLogin(Login.this, "Twitter");
				startCampaignsActivity();
			} catch (Exception e) {
				Log.e("Login", e.getMessage());

			}
			// The result is always null; the effects happen through the saved ParseUser and the
			// navigation above.
			return null;
		}
	}

}
