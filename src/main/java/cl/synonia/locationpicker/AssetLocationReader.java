/*
 * Reads places from a text asset with one place a line, indented by one tab for each level below
 * the top one; a place belongs to the nearest place above it with one tab less.
 */
package cl.synonia.locationpicker;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class AssetLocationReader implements LocationReader {
    private final Context context;
    private final String assetName;

    public AssetLocationReader(Context context, String assetName) {
        this.context = context;
        this.assetName = assetName;
    }

    @Override
    public List<Location> readLocations() {
        List<Location> locations = new ArrayList<Location>();
        // The last place read at each level, so each line finds the place it belongs to.
        List<Location> path = new ArrayList<Location>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(assetName), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                int level = 0;
                while (line.charAt(level) == '\t') {
                    level++;
                }
                Location location = new Location(line.trim(), level, level == 0 ? null : path.get(level - 1));
                path.subList(level, path.size()).clear();
                path.add(location);
                locations.add(location);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return locations;
    }
}
