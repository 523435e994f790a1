/*
 * Holds how a motif's scores are drawn as a line. The motif, its scoring settings and the line
 * config are fixed at construction. The smoothing flank size, strand relationship, merge
 * operation, missing-data value and minimum allowed score can all be changed. It also owns a list
 * of child settings of the same type, whose size getNumberSubSettings reports.
 * getCopyWithoutSubSettings makes a fresh object with the same values but no children.
 */
package gui.menus.util.compactXYPlot.settings;

import annotations.enums.DataMergeOperation;
import annotations.enums.StrandRelationship;
import annotations.motifs.MotifLocationScoringSettings;
import annotations.motifs.ScorableSeq;

import java.util.ArrayList;
import java.util.List;

public class CompactXySettingsMotif implements CompactXySettings{
	/**
	 * Always starts empty and is never replaced. getSubsettings hands out this same list, so
	 * callers add or remove children directly and getNumberSubSettings follows those changes.
	 */
	private final List<CompactXySettingsMotif> subsettings;
	private final ScorableSeq motif;
	private final CompactXyLineConfig lineConfig;
	private final MotifLocationScoringSettings motifScoringSettings;
	private StrandRelationship strandRelationship;
	private DataMergeOperation dataMergeOperation;
	private double valueForMissing;
	private int minimumAllowedScore;
	private int smoothingFlankSize;

	/**
	 * @param motifScoringSettings MUST have either maximum or PValue scoring
	 *                             turned on. Must also use a single Score type (not all)
	 */
	public CompactXySettingsMotif(ScorableSeq motif, MotifLocationScoringSettings motifScoringSettings, int smoothingFlankSize,
			CompactXyLineConfig lineConfig,
			StrandRelationship strandRelationship, DataMergeOperation dataMergeOperation, double valueForMissing,
			int minimumAllowedScore) {
		// Checked only when Java assertions are enabled. getCopyWithoutSubSettings builds new
		// scoring settings that also pass through this same check.
		assert (motifScoringSettings.getScoreTypeIfSingle() != null && (motifScoringSettings.isDoMax() || motifScoringSettings.isDoPValue()));
		this.smoothingFlankSize = smoothingFlankSize;
		this.motif = motif;
		this.motifScoringSettings = motifScoringSettings;
		this.lineConfig = lineConfig;
		this.strandRelationship = strandRelationship;
		this.dataMergeOperation = dataMergeOperation;
		this.valueForMissing = valueForMissing;
		this.minimumAllowedScore = minimumAllowedScore;
		this.subsettings = new ArrayList<CompactXySettingsMotif>();
	}
	
	/**
	 * The copy shares the motif object and the range axis, and gets a new line config with the
	 * same stroke and color. It also gets new scoring settings built from the original's single
	 * score type, background source and Markov order, plus a false flag. Its subsetting list
	 * starts empty, and the original's children are not carried over.
	 */
	public CompactXySettingsMotif getCopyWithoutSubSettings(){
		return new CompactXySettingsMotif(motif, 
				new MotifLocationScoringSettings(motifScoringSettings.getScoreTypeIfSingle(),
						motifScoringSettings.getBgSource(), motifScoringSettings.getMarkovOrder(), false),
						smoothingFlankSize,
				lineConfig.getCopyWithoutCloningAxis(), strandRelationship, dataMergeOperation,
				valueForMissing, minimumAllowedScore);
	}
	
	public double getValueForMissing() {
		return valueForMissing;
	}

	public void setValueForMissing(double valueForMissing) {
		this.valueForMissing = valueForMissing;
	}

	public ScorableSeq getMotif() {
		return motif;
	}
	
	public MotifLocationScoringSettings getMotifScoringSettings(){
		return motifScoringSettings;
	}

	public StrandRelationship getStrandRelationship() {
		return strandRelationship;
	}

	public void setStrandRelationship(StrandRelationship strandRelationship) {
		this.strandRelationship = strandRelationship;
	}

	public DataMergeOperation getDataMergeOperation() {
		return dataMergeOperation;
	}

	public void setDataMergeOperation(DataMergeOperation dataMergeOperation) {
		this.dataMergeOperation = dataMergeOperation;
	}

	public int getSmoothFlankSize() {
		return smoothingFlankSize;
	}

	public void setSmoothFlankSize(int smoothFlankSize) {
		this.smoothingFlankSize = smoothFlankSize;
	}

	public int getMinimumAllowedScore() {
		return minimumAllowedScore;
	}

	public void setMinimumAllowedScore(int minimumAllowedScore) {
		this.minimumAllowedScore = minimumAllowedScore;
	}
	
	public List<CompactXySettingsMotif> getSubsettings(){
		return subsettings;
	}

	@Override
	public CompactXyLineConfig getLineConfig() {
		return lineConfig;
	}

	@Override
	public int getNumberSubSettings() {
		return subsettings.size();
	}

}
