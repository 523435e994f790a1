/*
 * Holds how a tiled set's values are drawn as a line. The tiled set and its line config are fixed
 * at construction, alongside a changeable strand relationship, merge operation, missing-data value
 * and two transform flags, log2 and absolute value. getOptionalValueTransform turns the flags into
 * a TransformTiled only when at least one of them is on. Like the motif settings, it owns a list
 * of same-type children counted by getNumberSubSettings.
 */
package gui.menus.util.compactXYPlot.settings;

import annotations.TiledSet;
import annotations.enums.DataMergeOperation;
import annotations.enums.StrandRelationship;
import annotations.interfaces.ValueTransform;

import java.util.ArrayList;
import java.util.List;

import utilities.dataTransform.TransformTiled;

public class CompactXySettingsTiledSet implements CompactXySettings{
	/**
	 * Created empty in the constructor and handed out as the live list by getSubsettings, so
	 * changes made through that list change the reported count.
	 */
	private final List<CompactXySettingsTiledSet> subsettings;
	private final TiledSet tiledSet;
	private final CompactXyLineConfig lineConfig;
	private StrandRelationship strandRelationship;
	private DataMergeOperation dataMergeOperation;
	private double valueForMissing;
	private boolean isLog2tranform;
	private boolean isUseAbsoluteValue;

	public CompactXySettingsTiledSet(TiledSet tiledSet,
			boolean isLog2transform,
			boolean isUseAbsoluteValue,
			CompactXyLineConfig lineConfig,
			StrandRelationship strandRelationship, DataMergeOperation dataMergeOperation, double valueForMissing) {
		// With assertions enabled, only the three Either strand relationships are accepted. This
		// check runs only at construction; setStrandRelationship stores its value directly.
		assert (strandRelationship == StrandRelationship.EitherStrand || strandRelationship == StrandRelationship.EitherPlus || strandRelationship == StrandRelationship.EitherMinus);
		this.tiledSet = tiledSet;
		this.isLog2tranform = isLog2transform;
		this.isUseAbsoluteValue = isUseAbsoluteValue;
		this.lineConfig = lineConfig;
		this.strandRelationship = strandRelationship;
		this.valueForMissing = valueForMissing;
		this.dataMergeOperation = dataMergeOperation;
		this.subsettings = new ArrayList<CompactXySettingsTiledSet>();
	}
	
	/**
	 * No new inner settings are built here: the tiled set is shared, the line config is copied
	 * while its axis stays shared, and all flags and values are passed through unchanged. The new
	 * subsetting list starts empty.
	 */
	public CompactXySettingsTiledSet getCopyWithoutSubSettings(){
		return new CompactXySettingsTiledSet(tiledSet,
				isLog2tranform,
				isUseAbsoluteValue,
				lineConfig.getCopyWithoutCloningAxis(),
				strandRelationship, dataMergeOperation, valueForMissing);
	}
	
	public double getValueForMissing() {
		return valueForMissing;
	}

	public void setValueForMissing(double valueForMissing) {
		this.valueForMissing = valueForMissing;
	}

	public TiledSet getTiledSet() {
		return tiledSet;
	}

	public StrandRelationship getStrandRelationship() {
		return strandRelationship;
	}

	public void setStrandRelationship(StrandRelationship strandRelationship) {
		this.strandRelationship = strandRelationship;
	}
	
	/**
	 * Returns null when both flags are false, so callers must handle null. Otherwise a new
	 * transform is built on each call; for example, log2 off with absolute value on gives
	 * TransformTiled(false, true).
	 */
	public ValueTransform getOptionalValueTransform(){
		if (isUseAbsoluteValue || isLog2tranform){
			return new TransformTiled(isLog2tranform, isUseAbsoluteValue);
		} else {
			return null;
		}
	}

	public DataMergeOperation getDataMergeOperation() {
		return dataMergeOperation;
	}

	public void setDataMergeOperation(DataMergeOperation dataMergeOperation) {
		this.dataMergeOperation = dataMergeOperation;
	}

	public boolean isLog2tranform() {
		return isLog2tranform;
	}

	public void setLog2tranform(boolean isLog2tranform) {
		this.isLog2tranform = isLog2tranform;
	}

	public boolean isUseAbsoluteValue() {
		return isUseAbsoluteValue;
	}

	public void setUseAbsoluteValue(boolean isUseAbsoluteValue) {
		this.isUseAbsoluteValue = isUseAbsoluteValue;
	}
	
	public List<CompactXySettingsTiledSet> getSubsettings(){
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
