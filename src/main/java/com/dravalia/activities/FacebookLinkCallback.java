/*
 * Handles the end of a Parse save that tries to link Facebook: if the current user is now linked
 * it runs the stored action, otherwise it shows a long error toast. Both fields must be set before
 * done runs.
 */
package com.dravalia.activities;

import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.dravalia.R;

class FacebookLinkCallback extends SaveCallback {
	SocialActions.FacebookAction action;
	SocialActions activity;

	@Override
	public void done(ParseException ex) {
		ParseUser currentUser = ParseUser.getCurrentUser(); 
		if (ParseFacebookUtils.isLinked(currentUser)) {
			action.afterLogin();
		} else {
			Toast.makeText(activity, R.string.facebook_login_error, Toast.LENGTH_LONG).show();
		}

	}
}
