/*
 * Lets the user share a run of a race on Facebook or Twitter; the run and race come from intent
 * extras on first creation and from saved state after recreation. Facebook sharing goes through
 * the share dialog: the pending call is tracked by uiHelper, and its result comes back through
 * onActivityResult, where a "post" gesture starts FinishSocialActionTask. Twitter sharing first
 * ensures the Parse user is linked, then starts TweetTask. Every lifecycle method forwards to
 * uiHelper. On creation, a missing or closed Facebook session brings up a dialog that either logs
 * in again or closes the screen.
 */
package com.dravalia.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.bugsense.trace.BugSenseHandler;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.dravalia.MixPanelHelper;
import com.dravalia.R;
import com.dravalia.SignificantApplication;
import com.dravalia.models.Race;
import com.dravalia.models.Run;
import com.dravalia.tasks.FacebookPostTask;
import com.dravalia.tasks.FinishSocialActionTask;
import com.dravalia.tasks.MessageInterpolator;
import com.dravalia.tasks.TweetTask;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import twitter4j.Twitter;
import twitter4j.TwitterException;

public class SocialActions extends SignificantActivity {

	/**
	 * Built in onCreate before any other lifecycle call forwards to it.
	 */
	private UiLifecycleHelper uiHelper;
	/**
	 * Read once at construction, then refreshed by the status callback and after the re-login
	 * dialog's login completes.
	 */
	private Session session = ParseFacebookUtils.getSession();
	/**
	 * When true, the next status callback whose session holds every permission in PERMISSIONS
	 * clears it and starts FacebookPostTask; it is kept across recreation through
	 * onSaveInstanceState.
	 */
	private boolean pendingPublishReauthorization = false;
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
	private Run run;
	private Race race;
	private Button post;
	private Button tweet;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_social_actions);

		post = (Button) findViewById(R.id.post);
		tweet = (Button) findViewById(R.id.tweet);

		// A fresh start requires intent extras; otherwise getExtras() is null and reading the run
		// fails.
		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
			run = extras.getParcelable("com.dravalia.keys.run");
			race = extras.getParcelable("com.dravalia.keys.race");
		} else {
			run = savedInstanceState.getParcelable("com.dravalia.keys.run");
			race = savedInstanceState.getParcelable("com.dravalia.keys.race");
			pendingPublishReauthorization = savedInstanceState.getBoolean("com.dravalia.facebook.pendingPublishReauthorization", false);
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Facebook sharing is offered only when the sponsor has an Android share message, so race
		// and its sponsor must be non-null here.
		post.setEnabled(!(race.getSponsor().getFacebookAndroidShareMessage() == null));
		post.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Built on each click so the message uses the current run and race.
				final MessageInterpolator messageInterpolator = new MessageInterpolator(SocialActions.this, run, race);

				// The share dialog can be presented only when the installed Facebook app supports
				// it; otherwise an alert explains that sharing is not available.
				if (FacebookDialog.canPresentShareDialog(getApplicationContext(), 
						FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
					// Publish the post using the Share Dialog
					FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(SocialActions.this)
					.setName(race.getSponsor().getFacebookPostTitle())
					.setLink(race.getSponsor().getWebPage())
					.setDescription(messageInterpolator.fromString(race.getSponsor().getFacebookAndroidShareMessage()))
					.build();
					// Tracking the pending call lets uiHelper match the result delivered to
					// onActivityResult and call the FacebookDialog.Callback defined there.
					uiHelper.trackPendingDialogCall(shareDialog.present());

				} else {
					// Fallback: tell the user the share dialog is not available
					AlertDialog.Builder builder = new AlertDialog.Builder(SocialActions.this);
					builder
						.setMessage(R.string.error_no_fb_text)
						.setTitle(R.string.error_no_fb_title)
						.setCancelable(false)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								dialogInterface.dismiss();
							}
						});
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			}
		});

		// With no Twitter message the button is disabled, and it is hidden below; INVISIBLE keeps
		// its layout space.
		tweet.setEnabled(!(race.getSponsor().getTwitterAndroidStatusMessage() == null));
		tweet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ensureTwitterLink(new TwitterAction() {
					@Override
					public void afterLogin(Twitter twitter) throws TwitterException {
						new TweetTask(SocialActions.this, run, race, twitter).execute();
					}
				});
			}
		});
		if (race.getSponsor().getTwitterAndroidStatusMessage() == null) {
			tweet.setVisibility(View.INVISIBLE);
		}

		// The callback re-reads the session from ParseFacebookUtils and ignores the session
		// parameter, so the field always tracks Parse's session.
		uiHelper = new UiLifecycleHelper(this, new Session.StatusCallback() {			
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				Log.d("Login#StatusCallback#call", state.toString());
				SocialActions.this.session = ParseFacebookUtils.getSession();

				// For example, with permissions {"public_profile", "publish_actions"} the post
				// continues; with only {"public_profile"} the flag stays set and nothing happens.
				if (pendingPublishReauthorization && 
						isSubsetOf(PERMISSIONS, SocialActions.this.session.getPermissions())) {
					// Continue with the post
					Log.d("Login#StatusCallback#call", "publish permission granted, continuing with post");
					pendingPublishReauthorization = false;
					new FacebookPostTask(SocialActions.this, run, race, SocialActions.this.session).execute();
				}
			}
		});

		// Must follow the helper's construction; it receives the saved state so that pending
		// dialog calls survive recreation.
		uiHelper.onCreate(savedInstanceState);		

		if (session == null || !session.isOpened()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Su sesión de Facebook ha expirado y debe ser re-iniciada para continuar.");
			builder.setPositiveButton("Iniciar sesión", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(final DialogInterface dialogInterface, int i) {
					// The dialog is dismissed and the session field refreshed whether or not login
					// succeeded.
					ParseFacebookUtils.logIn(SocialActions.this, new LogInCallback() {
						@Override
						public void done(ParseUser user, ParseException e) {
							session = ParseFacebookUtils.getSession();
							dialogInterface.dismiss();
						}
					});
				}

			});
			builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Cancelling closes the screen, because sharing needs an open session.
					finish();
				}
			});
			builder.create().show();
		}
		// The run's type must be non-null because its name resource is tracked here.
		MixPanelHelper.trackEntersSocialActions(this, race, getString(run.getRunType().getNameResId()));
	}

	interface TwitterAction {
		public void afterLogin(Twitter twitter) throws TwitterException;
	}

	/**
	 * If already linked, the action runs at once; otherwise linking runs first and the action runs
	 * only when the user ends up linked. A TwitterException from the action is shown through
	 * handleException.
	 */
	private void ensureTwitterLink(final TwitterAction action) {
		if (ParseTwitterUtils.isLinked(ParseUser.getCurrentUser())) {
			try {
				action.afterLogin(SignificantApplication.getTwitter(this));
			} catch (TwitterException e) {
				handleException(e);
			}
		} else {
			ParseTwitterUtils.link(ParseUser.getCurrentUser(), this, new SaveCallback() {
				@Override
				public void done(ParseException ex) {
					if (ParseTwitterUtils.isLinked(ParseUser.getCurrentUser())) {
						try {
							action.afterLogin(SignificantApplication.getTwitter(SocialActions.this));
						} catch (TwitterException e) {
							handleException(e);
						}
					} else {
						// Covers a failed or abandoned link; the ParseException itself is not
						// inspected.
						Toast.makeText(SocialActions.this, R.string.twitter_login_error, Toast.LENGTH_LONG).show();
					}
				};
			});
		}
	}

	/**
	 * A null exception is ignored; otherwise the message is logged and shown as a long toast.
	 */
	private void handleException(Exception e) {
		if (e != null) {
			Log.e("Twitter Action Error", e.getMessage());
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns true for an empty subset; it stops at the first element missing from the superset.
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		uiHelper.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {		
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 6523 goes to Parse's Facebook authentication; any other result goes to
		// uiHelper, which settles the pending share dialog call.
		if (requestCode == 6523) {
			ParseFacebookUtils.finishAuthentication(requestCode, resultCode, data);
		} else {

			uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
				@Override
				public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
					// A "post" gesture records the share using the post id appended to the
					// Facebook base address, "cancel" does nothing, and any other or missing
					// gesture is sent to onError.
					String gesture = FacebookDialog.getNativeDialogCompletionGesture(data);
					String postId = FacebookDialog.getNativeDialogPostId(data);

					if (gesture != null) {
						if ("post".equals(gesture)) {
							new FinishSocialActionTask(SocialActions.this, run, race, "Post Editable Facebook", "http://facebook.com/" + postId).execute();
						} else if ("cancel".equals(gesture)) {
							// cancelado
						} else {
							onError(pendingCall, new IllegalArgumentException("unknown gesture"), data);
						}
					} else {
						onError(pendingCall, new NullPointerException("gesture == null"), data);
					}
				}

				@Override
				public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
					// Reports the error to BugSense and shows a generic alert with an OK button.
					BugSenseHandler.sendException(error);
					AlertDialog.Builder builder = new AlertDialog.Builder(SocialActions.this);
					builder.setMessage(R.string.exception_happened);
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface d, int which) {
							d.dismiss();							
						}
					});
					builder.show();					
				}
			});
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys match the ones read back in onCreate's restore branch.
		uiHelper.onSaveInstanceState(outState);

		outState.putBoolean("com.dravalia.facebook.pendingPublishReauthorization", pendingPublishReauthorization);
		outState.putParcelable("com.dravalia.keys.race", race);
		outState.putParcelable("com.dravalia.keys.run", run);
	}

	/**
	 * Implemented by callers and run by FacebookLinkCallback once the user is linked.
	 */
	interface FacebookAction {
		public void afterLogin();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home closes the screen; other items go to the superclass.
		boolean handled = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			default:
				handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
}
