/*
 * Holds how one location set is drawn as a line. The set and its line config are fixed at
 * construction. A strand filter for the set, a strand relationship and a proximal-or-overlapping
 * check flag can each be changed through setters. The type carries no subsetting list.
 */
package gui.menus.util.compactXYPlot.settings;

import annotations.LocationSet;
import annotations.enums.Strand;
import annotations.enums.StrandRelationship;

public class CompactXySettingsLocationSet implements CompactXySettings {
	private final LocationSet locationSet;
	private final CompactXyLineConfig lineConfig;
	private Strand strandFilterForLocationSet;
	private StrandRelationship strandRelationship;
	private boolean checkForProximalOrOverlapping;
	
	/**
	 * Stores every argument as given, without null checks and without copying the location set.
	 */
	public CompactXySettingsLocationSet(LocationSet locationSet, CompactXyLineConfig lineConfig,
			Strand strandFilterForLocationSet, 
			StrandRelationship strandRelationship,
			boolean checkForProximalOrOverlapping) {
		this.locationSet = locationSet;
		this.lineConfig = lineConfig;
		this.strandRelationship = strandRelationship;
		this.strandFilterForLocationSet = strandFilterForLocationSet;
		this.checkForProximalOrOverlapping = checkForProximalOrOverlapping;
	}

	public LocationSet getLocationSet() {
		return locationSet;
	}

	public StrandRelationship getStrandRelationship() {
		return strandRelationship;
	}

	public void setStrandRelationship(StrandRelationship strandRelationship) {
		this.strandRelationship = strandRelationship;
	}

	public boolean isCheckForProximalOrOverlapping() {
		return checkForProximalOrOverlapping;
	}

	public void setCheckForProximalOrOverlapping(
			boolean checkForProximalOrOverlapping) {
		this.checkForProximalOrOverlapping = checkForProximalOrOverlapping;
	}

	public Strand getStrandFilterForLocationSet() {
		return strandFilterForLocationSet;
	}

	public void setStrandFilterForLocationSet(
			Strand strandFilterForLocationSet) {
		this.strandFilterForLocationSet = strandFilterForLocationSet;
	}

	@Override
	public CompactXyLineConfig getLineConfig() {
		return lineConfig;
	}

	/**
	 * Always 0; this type has no subsetting list, unlike the motif and tiled-set settings.
	 */
	@Override
	public int getNumberSubSettings() {
		return 0;
	}

}
