/*
 * Holds the choices that define an anchor built from a location set: which anchor point to use,
 * whether plotting is relative to the anchor's strand, the strand to keep, and an overlap filter
 * and a data filter. Every field is final and is only read through getters, so the object cannot
 * change once built. The set and filters it refers to are stored as given, not copied.
 */
package gui.menus.util.compactXYPlot.settings;

import annotations.LocationSet;
import annotations.enums.AnchorPoint;
import annotations.enums.Strand;

import data.filters.DataFilter;
import data.filters.OverlapFilter;

public class CompactXyAnchorLocationSet {
	private final LocationSet locationSet;
	private final OverlapFilter overlapFilter;
	private final DataFilter dataFilter;
	private final AnchorPoint anchorPoint;
	private final boolean plotRelativeToAnchorStrand;
	private final Strand strandToKeep;

	public CompactXyAnchorLocationSet(AnchorPoint anchorPoint,
			boolean plotRelativeToAnchorStrand, LocationSet locationSet,
			Strand strandToKeep, OverlapFilter overlapFilter, DataFilter dataFilter) {
		this.anchorPoint = anchorPoint;
		this.plotRelativeToAnchorStrand = plotRelativeToAnchorStrand;
		this.locationSet = locationSet;
		this.strandToKeep = strandToKeep;
		this.overlapFilter = overlapFilter;
		this.dataFilter = dataFilter;
	}
	
	public AnchorPoint getAnchorPoint() {
		return anchorPoint;
	}

	public LocationSet getLocationSet() {
		return locationSet;
	}

	public OverlapFilter getOverlapFilter() {
		return overlapFilter;
	}

	public DataFilter getDataFilter() {
		return dataFilter;
	}

	public Strand getStrandToKeep() {
		return strandToKeep;
	}

	public boolean isPlotRelativeToAnchorStrand() {
		return plotRelativeToAnchorStrand;
	}
}
