/*
 * One level of a country's divisions (country, region, ...) with its name and all its places.
 */
package cl.synonia.locationpicker;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The list is stored as given, without a copy, so the picker sees the same list object.
 */
public class LocationLevel {
    private final String name;
    private final List<Location> locations;

    public LocationLevel(String name, List<Location> locations) {
        this.name = name;
        this.locations = locations;
    }

    public String getName() {
        return name;
    }

    public List<Location> getLocations() {
        return locations;
    }

    /**
     * Gives the picker Chile's four levels: country, region, provincia and comuna.
     */
    public static void chileanLocationLevels(Context context, LocationPicker picker) {
        // The index in this array is the tab count the reader gives each line, so a line with two
        // leading tabs lands under R.string.provincia.
        int[] names = {R.string.country, R.string.region, R.string.provincia, R.string.comuna};
        List<Location> all = new AssetLocationReader(context, "chilean_locations.txt").readLocations();
        List<LocationLevel> levels = new ArrayList<LocationLevel>();
        // Each level scans the whole list, so places keep their file order within a level; a line
        // with four or more tabs falls in no level.
        for (int level = 0; level < names.length; level++) {
            List<Location> ofLevel = new ArrayList<Location>();
            for (Location location : all) {
                if (location.getLevel() == level) {
                    ofLevel.add(location);
                }
            }
            levels.add(new LocationLevel(context.getString(names[level]), ofLevel));
        }
        // Hands all four levels to the picker at once; it builds one spinner for each.
        picker.setLevels(levels);
    }
}
