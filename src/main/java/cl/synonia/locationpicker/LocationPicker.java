/*
 * Picks a place level by level, one spinner a level: each spinner offers the places under the one
 * picked above it, after a first entry with the level's name that stands for "not picked". The
 * picked place reads as text from the lowest level up, such as "Providencia, Santiago, Región
 * Metropolitana de Santiago, Chile".
 */
package cl.synonia.locationpicker;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LocationPicker extends LinearLayout {
    private static final String SEPARATOR = ", ";

    /**
     * Added in the constructor, so the spinners later inserted at index i sit above it; visible
     * only while setError holds a message.
     */
    private final TextView error;
    private final List<Spinner> spinners = new ArrayList<Spinner>();
    private List<LocationLevel> levels = new ArrayList<LocationLevel>();
    /**
     * picked[i] is the place chosen at level i, or null. setLevels sizes it, and after pick or
     * setText every entry after a null is null as well.
     */
    private Location[] picked = new Location[0];

    public LocationPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        error = new TextView(context);
        error.setTextColor(Color.RED);
        error.setVisibility(GONE);
        addView(error);
    }

    public void setLevels(List<LocationLevel> levels) {
        this.levels = levels;
        picked = new Location[levels.size()];
        for (int i = 0; i < levels.size(); i++) {
            final int level = i;
            Spinner spinner = new Spinner(getContext());
            spinner.setPrompt(levels.get(i).getName());
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Position 0 is the level-name entry and picks null. Position p picks
                    // choices(level).get(p - 1), the same list showChoices built from the current
                    // picks.
                    pick(level, position == 0 ? null : choices(level).get(position - 1));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Inserting at i keeps the spinners in level order, above the error line.
            addView(spinner, i);
            spinners.add(spinner);
        }
        // Fills every spinner; until something is picked, only level 0 has choices.
        showChoices(0);
    }

    private List<Location> choices(int level) {
        List<Location> choices = new ArrayList<Location>();
        for (Location location : levels.get(level).getLocations()) {
            // A lower place qualifies only if its parent is the very object picked one level up,
            // compared by reference; with nothing picked there, the level has no choices.
            if (level == 0 || (picked[level - 1] != null && location.getParent() == picked[level - 1])) {
                choices.add(location);
            }
        }
        return choices;
    }

    private void pick(int level, Location location) {
        // A repeated report of the same selection returns here, so it doesn't clear the levels
        // below.
        if (picked[level] == location) {
            return;
        }
        picked[level] = location;
        // A new pick wipes every pick below it. For example, a new region at level 1 clears
        // provincia and comuna at levels 2 and 3.
        Arrays.fill(picked, level + 1, picked.length, null);
        // Rebuilds only the lower levels; the spinner just used keeps its adapter.
        showChoices(level + 1);
        // Once every level has a place, any error shown earlier is hidden.
        if (allSet()) {
            setError(null);
        }
    }

    private void showChoices(int fromLevel) {
        for (int level = fromLevel; level < levels.size(); level++) {
            List<Location> choices = choices(level);
            List<String> items = new ArrayList<String>();
            items.add(levels.get(level).getName());
            for (Location location : choices) {
                items.add(location.getName());
            }
            Spinner spinner = spinners.get(level);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, items);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            // indexOf(null) is -1, so an unpicked level selects entry 0, its name. A pick at
            // choice index k selects entry k + 1.
            spinner.setSelection(choices.indexOf(picked[level]) + 1);
            // A level with nothing picked above it, or with no places under the pick, can't be
            // opened.
            spinner.setEnabled(!choices.isEmpty());
        }
    }

    /**
     * Picks the places a stored text names, level by level from the top; the levels from the first
     * name that isn't one of that level's choices on are left unpicked.
     */
    public void setText(String text) {
        Arrays.fill(picked, null);
        if (text != null) {
            // split takes a regular expression; ", " holds no special characters, so it splits on
            // the plain separator.
            List<String> names = Arrays.asList(text.split(SEPARATOR));
            for (int level = 0; level < picked.length && level < names.size(); level++) {
                // The text lists the lowest level first, so the walk reads it from the end. For
                // "A, B, C", level 0 reads "C" and level 2 reads "A".
                String name = names.get(names.size() - 1 - level);
                // Only the choices under the place matched one level up are searched, so the same
                // name under another parent doesn't match; if a name appears twice, the later one
                // wins.
                for (Location location : choices(level)) {
                    if (location.getName().equals(name)) {
                        picked[level] = location;
                    }
                }
                if (picked[level] == null) {
                    break;
                }
            }
        }
        // Refreshes every spinner, so levels the text didn't reach, or all levels for a null text,
        // show their name entry.
        showChoices(0);
    }

    public String getText() {
        StringBuilder text = new StringBuilder();
        // Goes from the lowest level up and skips nulls, so with only country and region picked it
        // gives "region, country".
        for (int level = picked.length - 1; level >= 0; level--) {
            if (picked[level] != null) {
                text.append(text.length() == 0 ? "" : SEPARATOR).append(picked[level].getName());
            }
        }
        return text.toString();
    }

    /**
     * True only when every level has a place, and also true before setLevels, while the array is
     * empty.
     */
    public boolean allSet() {
        for (Location location : picked) {
            if (location == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * A null message hides the error line; any other message shows it.
     */
    public void setError(CharSequence message) {
        error.setText(message);
        error.setVisibility(message == null ? GONE : VISIBLE);
    }
}
