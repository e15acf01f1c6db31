/*
 * Contract for any source that supplies a list of Location values.
 */
package cl.synonia.locationpicker;

import java.util.List;

public interface LocationReader {
    List<Location> readLocations();
}
