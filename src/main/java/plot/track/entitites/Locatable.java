/*
 * Contract for hotspot entities that expose the Location they represent.
 */
package plot.track.entitites;

import annotations.location.Location;

public interface Locatable {

	public Location getLocation();
}
