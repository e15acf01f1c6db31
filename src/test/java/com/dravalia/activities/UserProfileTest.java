/*
 * Robolectric tests of the UserProfile registration form as Login opens it, with the showback
 * extra. The setup signs in with Twitter and fills name, email, weight, occupation and gender.
 * Each test then picks a location through pick(), which walks the four spinners of the
 * LocationPicker, and presses the ok menu item. A valid form saves the fields on the ParseUser
 * with registrationFormStatus "done" and opens Campaigns; a missing location or name stops the
 * save.
 */
package com.dravalia.activities;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.dravalia.Host;
import com.dravalia.R;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

import cl.synonia.locationpicker.LocationPicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserProfileTest {
    /**
     * Kept as fields because the recreate in the first test replaces the activity, after which
     * profile and location must be fetched again.
     */
    private ActivityController<UserProfile> controller;
    private UserProfile profile;
    private LocationPicker location;

    @Before
    public void openTheFormAfterSigningIn() {
        Host.signInWithTwitter();
        Intent fromLogin = new Intent(Host.app(), UserProfile.class).putExtra("com.dravalia.showback", true);
        controller = Robolectric.buildActivity(UserProfile.class, fromLogin).setup();
        profile = controller.get();
        location = (LocationPicker) profile.findViewById(R.id.location);
        ((EditText) profile.findViewById(R.id.name)).setText("Camila Rojas");
        ((EditText) profile.findViewById(R.id.email)).setText("camila.rojas@example.cl");
        ((EditText) profile.findViewById(R.id.weight)).setText("58");
        ((EditText) profile.findViewById(R.id.occupation)).setText("Profesora");
        ((RadioButton) profile.findViewById(R.id.female)).setChecked(true);
    }

    /**
     * Selects the spinner item equal to place at level 0 to 3, then waits until it is selected
     * and, below the last level, until the next spinner holds more than one item.
     */
    private void pick(int level, String place) {
        Spinner spinner = (Spinner) location.getChildAt(level);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (place.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
            }
        }
        Host.await(() -> place.equals(spinner.getSelectedItem()) && (level == 3 || ((Spinner) location.getChildAt(level + 1)).getCount() > 1));
    }

    private TextView locationError() {
        // The error text is the last child of the LocationPicker, after its spinners.
        return (TextView) location.getChildAt(location.getChildCount() - 1);
    }

    @Test
    public void savesTheFilledFormAndOpensCampaigns() throws Exception {
        assertEquals("", ((EditText) profile.findViewById(R.id.birthday)).getText().toString());
        profile.findViewById(R.id.birthday).performClick();
        Host.await(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        // The date is picked in the dialog that a rotation brings back.
        controller.recreate();
        // recreate() builds a new activity, so the old profile and location references would point
        // at views no longer shown.
        profile = controller.get();
        location = (LocationPicker) profile.findViewById(R.id.location);
        Host.await(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog && ShadowDialog.getLatestDialog().isShowing());
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so 3 is April: the field shows 23-4-1990 and the saved
        // birthday is 23 April 1990.
        picker.updateDate(1990, 3, 23);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        EditText birthday = (EditText) profile.findViewById(R.id.birthday);
        Host.await(() -> "23-4-1990".equals(birthday.getText().toString()));
        pick(0, "Chile");
        pick(1, "Región Metropolitana de Santiago");
        pick(2, "Santiago");
        pick(3, "Providencia");

        // Pressing ok validates the form and, when it passes, saves the user and starts Campaigns.
        shadowOf(profile).clickMenuItem(R.id.ok);

        assertEquals(Campaigns.class.getName(), Host.nextStartedActivity(profile).getComponent().getClassName());
        ParseUser saved = ParseQuery.<ParseUser>getQuery("_User").get(ParseUser.getCurrentUser().getObjectId());
        assertEquals("done", saved.getString("registrationFormStatus"));
        assertEquals("Camila Rojas", saved.getString("username"));
        assertEquals("Camila Rojas", saved.getString("name"));
        assertEquals("camila.rojas@example.cl", saved.getString("email"));
        assertEquals(new DateTime(1990, 4, 23, 0, 0).toDate(), (Date) saved.get("birthday"));
        assertEquals("female", saved.getString("gender"));
        // The location is stored from the smallest place up to the country, joined with commas.
        assertEquals("Providencia, Santiago, Región Metropolitana de Santiago, Chile", saved.getString("location"));
        assertEquals("58", saved.getString("weight"));
        assertEquals("Profesora", saved.getString("occupation"));
    }

    @Test
    public void anUnpickedLocationOrAnEmptyNameStopsTheSave() throws Exception {
        pick(0, "Chile");
        pick(1, "Región de Valparaíso");
        shadowOf(profile).clickMenuItem(R.id.ok);
        // With only two of the four levels picked, the location error reads error_field_required.
        assertEquals(profile.getString(R.string.error_field_required), locationError().getText().toString());

        pick(2, "Valparaíso");
        pick(3, "Viña del Mar");
        // Picking the last two levels hides the error again.
        assertEquals(View.GONE, locationError().getVisibility());
        EditText name = (EditText) profile.findViewById(R.id.name);
        name.setText("");
        shadowOf(profile).clickMenuItem(R.id.ok);
        // An empty name puts the required-field error on the name field itself.
        assertEquals("Este campo es obligatorio", name.getError().toString());

        Host.await(() -> true);
        assertNull(shadowOf(profile).getNextStartedActivity());
        // Nothing was saved: no activity started and the current user still has no
        // registrationFormStatus.
        assertNull(ParseUser.getCurrentUser().getString("registrationFormStatus"));

        // Without a birthday, which the form leaves optional, the profile is saved without one.
        name.setText("Camila Rojas");
        shadowOf(profile).clickMenuItem(R.id.ok);
        assertEquals(Campaigns.class.getName(), Host.nextStartedActivity(profile).getComponent().getClassName());
        assertNull(ParseQuery.<ParseUser>getQuery("_User").get(ParseUser.getCurrentUser().getObjectId()).get("birthday"));
    }
}
