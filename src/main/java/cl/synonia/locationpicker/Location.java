/*
 * One place of a location list: its name, its level (0 for a country, then its divisions) and the
 * place of the level above that it belongs to.
 */
package cl.synonia.locationpicker;

public class Location {
    private final String name;
    private final int level;
    private final Location parent;

    public Location(String name, int level, Location parent) {
        this.name = name;
        this.level = level;
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    public int getLevel() {
        return level;
    }

    public Location getParent() {
        return parent;
    }
}
