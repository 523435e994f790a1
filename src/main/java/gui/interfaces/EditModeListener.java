/*
 * Callback given the data set, the location, and the previous and new Integer values there.
 */
package gui.interfaces;

import annotations.DataSet;
import annotations.location.Location;

public interface EditModeListener {

	public void editModeToggled(DataSet dataSet, Location loc, Integer prevValueAtLoc, Integer newValueAtLoc);
	
}
