/*
 * Holds the choices for an anchor found by scanning a motif: the motif, its scoring settings, a
 * score cutoff, the region to scan, the anchor point, strand handling and the overlap and data
 * filters. The region is held as a general Annotated value. getSequenceSet and
 * isScanFullSequenceSet tell callers whether that region is a whole SequenceSet or a LocationSet,
 * and which sequence set lies under it. Building the object also pushes the cutoff into the motif
 * itself.
 */
package gui.menus.util.compactXYPlot.settings;

import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.enums.AnchorPoint;
import annotations.interfaces.Annotated;
import annotations.motifs.MotifLocationScoringSettings;
import annotations.motifs.ScorableSeq;

import data.filters.DataFilter;
import data.filters.OverlapFilter;

public class CompactXyAnchorMotif {
	private final ScorableSeq motif;
	private final MotifLocationScoringSettings motifScoringSettings;
	private final Annotated regionToScan;
	private final OverlapFilter overlapFilter;
	private final DataFilter dataFilter;
	private final boolean plotRelativeToAnchorStrand;
	private final double cutoff;
	private final AnchorPoint anchorPoint;
	
	/**
	 * @param motifScoringSettings MUST have either maximum or PValue scoring turned on. Must also use a single Score type (not all)
	 * @param regionToScan either a LocationSet or a SequenceSet
	 */
	public CompactXyAnchorMotif(AnchorPoint anchorPoint,
			boolean plotRelativeToAnchorStrand, ScorableSeq motif,
			MotifLocationScoringSettings motifScoringSettings, double cutoff,
			Annotated regionToScan, OverlapFilter overlapFilter, DataFilter dataFiter) {
		// This is checked only when Java assertions are enabled; otherwise settings without a
		// single score type, or with neither max nor p-value scoring on, are accepted.
		assert (motifScoringSettings.getScoreTypeIfSingle() != null && (motifScoringSettings.isDoMax() || motifScoringSettings.isDoPValue()));
		this.anchorPoint = anchorPoint;
		this.plotRelativeToAnchorStrand = plotRelativeToAnchorStrand;
		this.motif = motif;
		this.motifScoringSettings = motifScoringSettings;
		this.cutoff = cutoff;
		// The motif object is changed in place, so any other holder of this same motif sees the
		// new suggested cutoff.
		motif.setSuggestedCutoff(cutoff);
		this.regionToScan = regionToScan;
		this.overlapFilter = overlapFilter;
		this.dataFilter = dataFiter;
	}
	
	/**
	 * A SequenceSet region is returned as is, and a LocationSet region yields whatever its own
	 * getSequenceSet returns. Any other Annotated type, or a null region, gives null.
	 */
	public SequenceSet getSequenceSet(){
		if (regionToScan instanceof SequenceSet) {
			return (SequenceSet) regionToScan;
		} else if (regionToScan instanceof LocationSet){
			return ((LocationSet)regionToScan).getSequenceSet();
		} else {
			return null;
		}
	}
	
	public boolean isPlotRelativeToAnchorStrand() {
		return plotRelativeToAnchorStrand;
	}
	
	/**
	 * True only for a SequenceSet region; a LocationSet region or a null region gives false.
	 */
	public boolean isScanFullSequenceSet() {
		return regionToScan instanceof SequenceSet;
	}

	public AnchorPoint getAnchorPoint() {
		return anchorPoint;
	}
	
	public ScorableSeq getMotif() {
		return motif;
	}

	/**
	 * @return MUST have either maximum or PValue scoring turned on. Must also use a single Score type (not all) 
	 */
	public MotifLocationScoringSettings getMotifScoringSettings() {
		return motifScoringSettings;
	}

	public double getCutoff() {
		return cutoff;
	}

	public Annotated getRegionToScan() {
		return regionToScan;
	}

	public OverlapFilter getOverlapFilter() {
		return overlapFilter;
	}

	public DataFilter getDataFilter() {
		return dataFilter;
	}

}
