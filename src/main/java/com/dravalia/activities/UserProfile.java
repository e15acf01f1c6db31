/*
 * Shows a profile form filled from the current Parse user, with name required and email required
 * and well formed. The OK menu item checks the location picker first and then the form; if both
 * pass, RegisterTask saves every field to the Parse user in the background and then opens
 * Campaigns in place of this screen.
 */
package com.dravalia.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cl.synonia.locationpicker.LocationLevel;
import cl.synonia.locationpicker.LocationPicker;

import com.parse.ParseUser;
import com.dravalia.C;
import com.dravalia.R;
import com.dravalia.fragments.DatePickerFragment;
import com.dravalia.tasks.TaskDialog;
import com.throrinstudio.android.common.libs.validator.Form;
import com.throrinstudio.android.common.libs.validator.Validate;
import com.throrinstudio.android.common.libs.validator.validator.EmailValidator;
import com.throrinstudio.android.common.libs.validator.validator.NotEmptyValidator;

import java.util.Date;

import org.joda.time.DateTime;

public class UserProfile extends SignificantActivity {

	private EditText name;
	private EditText email;
	private EditText birthday;
	private RadioGroup gender;
	private EditText weight;
	private EditText occupation;
	private LocationPicker locationPicker;
	private Form form;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		// The intent must have extras. Up navigation is enabled unless "com.dravalia.showback"
		// is true.
		if (!getIntent().getExtras().getBoolean("com.dravalia.showback", false)) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		name = (EditText) findViewById(R.id.name);
		email = (EditText) findViewById(R.id.email);
		birthday = (EditText) findViewById(R.id.birthday);
		DatePickerFragment.setup(this, birthday);
		gender = (RadioGroup) findViewById(R.id.gender);
		weight = (EditText) findViewById(R.id.weight);
		occupation = (EditText) findViewById(R.id.occupation);
		locationPicker = (LocationPicker) findViewById(R.id.location);

		// With no current user, the fields stay blank and the location picker's levels are never
		// set up.
		ParseUser parseUser = ParseUser.getCurrentUser();
		if (parseUser != null) {
			name.setText((String) parseUser.get("name"));
			email.setText((String) parseUser.get("email"));
			weight.setText((String) parseUser.get("weight"));
			occupation.setText((String) parseUser.get("occupation"));
			// When no birthday is stored, the field stays empty.
			if (parseUser.get("birthday") != null) {
				DatePickerFragment.setDate(birthday, new DateTime((Date) parseUser.get("birthday")));
			}

			String userGender = (String) parseUser.get("gender");
			if (userGender != null) {
				// A gender's index in GENDERS is also the child index of its radio button in the
				// group; for example, a stored value equal to GENDERS[1] toggles the second child.
				// The loop does not stop at a match.
				for (int gi = 0; gi < C.User.Values.GENDERS.length; gi++) {
					if (userGender.equals(C.User.Values.GENDERS[gi])) {
						RadioButton btn = (RadioButton) gender.getChildAt(gi);
						btn.toggle();
					}
				}
			}

			LocationLevel.chileanLocationLevels(this, locationPicker);
			locationPicker.setText((String) parseUser.get("location"));
		}

		form = new Form();

		Validate nameField = new Validate(name);
		nameField.addValidator(new NotEmptyValidator(this));
		form.addValidates(nameField);

		Validate emailField = new Validate(email);
		emailField.addValidator(new NotEmptyValidator(this));
		emailField.addValidator(new EmailValidator(this));
		form.addValidates(emailField);
	}

	private void startCampaignsActivity() {
		// Finishing keeps Back from returning to the profile.
		startActivity(new Intent(this, Campaigns.class));
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_user_profile, menu);
		return true;
	}

	/**
	 * Runs the save off the UI thread while TaskDialog shows the registering message.
	 */
	class RegisterTask extends TaskDialog<Void, Void> {

		public RegisterTask(Context c) {
			super(c, R.string.registering);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				ParseUser pu = ParseUser.getCurrentUser();
				// The name text becomes the username, and the email is written both as a plain
				// field and through setEmail.
				pu.setUsername(name.getText().toString());
				pu.put("name", name.getText().toString());
				pu.put("email", email.getText().toString());
				pu.setEmail(email.getText().toString());
				// An empty birthday field writes nothing, so any previously stored birthday is
				// kept.
				if (birthday.length() > 0) {
					pu.put("birthday", DatePickerFragment.getDate(birthday).toDate());
				}
				// With no button checked, the id lookup yields no view, indexOfChild returns -1,
				// and the array access throws; the catch below then skips the save.
				pu.put("gender", C.User.Values.GENDERS[gender.indexOfChild(findViewById(gender.getCheckedRadioButtonId()))]);
				pu.put("location", locationPicker.getText());
				pu.put("weight", weight.getText().toString());
				pu.put("occupation", occupation.getText().toString());
				pu.put("registrationFormStatus", "done");
				// save() blocks until Parse responds, which is why it runs in doInBackground.
				pu.save();

			} catch (Exception e) {
				Log.e("RegisterTask", e.getMessage());
				handleException(e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void registerOk) {
			super.onPostExecute(registerOk);
			startCampaignsActivity();
		}
	}

	/**
	 * The form validates only when all location levels are set, so field errors never show
	 * together with the location error.
	 */
	private void validateAndSubmit() {
		if (!locationPicker.allSet()) {
			locationPicker.setError(getString(R.string.error_field_required));
		} else if (form.validate()) {
			new RegisterTask(this).execute();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.ok:
				validateAndSubmit();
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}
}
