/*
 * Holds how one data set is drawn as a line. The data set and its line config are fixed at
 * construction. A strand relationship, two merge operations and a value for missing data can be
 * changed later through setters. Unlike the sibling classes it does not implement
 * CompactXySettings, though it offers the same getLineConfig.
 */
package gui.menus.util.compactXYPlot.settings;

import annotations.DataSet;
import annotations.enums.DataMergeOperation;
import annotations.enums.StrandRelationship;

public class CompactXySettingsDataSet {
	private final DataSet dataSet;
	/**
	 * Only the reference is final; the config itself, and the axis it may share, can still change
	 * through their own setters.
	 */
	private final CompactXyLineConfig lineConfig;
	private StrandRelationship strandRelationship;
	private DataMergeOperation intraAnchorMergeOperation;
	private DataMergeOperation dataMergeOperation;
	private double valueForMissing;

	/**
	 * Stores every argument as given, with no null checks and no copying. The first merge
	 * operation becomes intraAnchorMergeOperation and the second becomes dataMergeOperation, so
	 * the argument order matters.
	 */
	public CompactXySettingsDataSet(DataSet dataSet, CompactXyLineConfig lineConfig,
			StrandRelationship strandRelationship, DataMergeOperation intraAnchorMergeOperation, DataMergeOperation dataMergeOperation, double valueForMissing) {
		this.dataSet = dataSet;
		this.lineConfig = lineConfig;
		this.strandRelationship = strandRelationship;
		this.intraAnchorMergeOperation = intraAnchorMergeOperation;
		this.dataMergeOperation = dataMergeOperation;
		this.valueForMissing = valueForMissing;
	}
	
	public double getValueForMissing() {
		return valueForMissing;
	}

	public void setValueForMissing(double valueForMissing) {
		this.valueForMissing = valueForMissing;
	}

	public DataSet getDataSet() {
		return dataSet;
	}

	public CompactXyLineConfig getLineConfig() {
		return lineConfig;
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

	public DataMergeOperation getIntraAnchorMergeOperation() {
		return intraAnchorMergeOperation;
	}

	public void setIntraAnchorMergeOperation(
			DataMergeOperation intraAnchorMergeOperation) {
		this.intraAnchorMergeOperation = intraAnchorMergeOperation;
	}

}
