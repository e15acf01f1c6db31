/*
 * Turns an EditText into a date field: setup blocks typing and opens a date picker dialog whenever
 * the field is clicked or gains focus. The chosen date is written back as day-month-year text.
 * Each dialog gets its field through setDateEditText, which also keeps the field's view id in the
 * arguments so a recreated dialog can find the field again. The static helpers format and parse
 * the text with the shared day-month-year pattern.
 */
package com.dravalia.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import org.joda.time.DateTime;
import org.joda.time.Years;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
	private EditText mDateEditText;
	public static final DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("dd-MM-yyyy");
	
	/**
	 * Expects a 1-based month and writes the numbers without padding. For example, year 1990,
	 * month 3, day 5 gives "5-3-1990", unlike the zero-padded output of the other overload.
	 */
	public static void setDate(EditText dateEditText, int year, int monthOfYear, int dayOfMonth) {
		dateEditText.setText(dayOfMonth + "-" + monthOfYear + "-" + year);
	}
	
	public static void setDate(EditText dateEditText, DateTime date) {
		dateEditText.setText(dateFormatter.print(date));
	}
	
	/**
	 * Parses with the same pattern as the formatter; text that does not match it makes
	 * parseDateTime throw an IllegalArgumentException.
	 */
	public static DateTime getDate(EditText dateEditText) {
		return dateFormatter.parseDateTime(dateEditText.getText().toString());
	}
	
	public static void setup(final ActionBarActivity activity, final EditText dateEditText) {
		// A null key listener stops keyboard editing, so the picker is the only way to enter a
		// date.
		dateEditText.setKeyListener(null);
		dateEditText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				create(activity, dateEditText);
			}
		});
		// Focus is handled as well as clicks because the first tap on an unfocused field may only
		// give it focus, without a click.
		dateEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					create(activity, dateEditText);
				}
			}
		});
	}
	
	private static void create(ActionBarActivity activity, EditText dateEditText) {
		DatePickerFragment newFragment = new DatePickerFragment();
        newFragment.setDateEditText(dateEditText);
        newFragment.show(activity.getSupportFragmentManager(), "com.dravalia.views.datePicker");
	}
		
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Default the picker to the date 22 years ago
        DateTime date = new DateTime().minus(Years.years(22));
        // Create a new instance of DatePickerDialog and return it (the dialog expects a 0-based month)
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), this, date.getYear(), date.getMonthOfYear() - 1, date.getDayOfMonth());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	// Hides the calendar beside the spinners; getDatePicker exists only from API level 11,
        	// hence the version check.
        	datePickerDialog.getDatePicker().setCalendarViewShown(false);
        }
        return datePickerDialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
    	// A fragment recreated after a rotation finds the new activity's field by its id.
    	if (mDateEditText == null) {
    		mDateEditText = (EditText) getActivity().findViewById(getArguments().getInt("com.dravalia.keys.datefield"));
    	}
    	// The dialog reports a 0-based month, so 1 is added before writing; March arrives as 2 and
    	// is written as 3.
    	setDate(mDateEditText, year, monthOfYear + 1, dayOfMonth);
    }

    /**
     * Must be set before the fragment is shown; only the field's id is kept across fragment
     * recreation, in the arguments.
     */
    public void setDateEditText(EditText dateEditText) {
    	mDateEditText = dateEditText;
    	Bundle arguments = new Bundle();
    	arguments.putInt("com.dravalia.keys.datefield", dateEditText.getId());
    	setArguments(arguments);
    }
}
