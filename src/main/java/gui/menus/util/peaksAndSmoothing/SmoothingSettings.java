/*
 * Holds an immutable set of smoothing parameters. Every field is set once in the constructor and
 * exposed by a getter. SmoothingPanel builds it from its inputs.
 */
package gui.menus.util.peaksAndSmoothing;

import annotations.enums.DataMergeOperation;

public class SmoothingSettings{
	private final int smoothingWindowFlank;
	private final double minWeightedLocationSum;
	private final int maxGapToInterpolate;
	/**
	 * A boxed Double, so it can be null. SmoothingPanel passes null when the spike filter is
	 * unchecked.
	 */
	private final Double optionalDataSpikeMaxChange;
	private final DataMergeOperation dataMergeOperation;
	
	public SmoothingSettings (int smoothingWindowFlank, double minWeightedLocationSum, int maxGapToInterpolate, Double optionalDataSpikeMaxChange, DataMergeOperation dataMergeOperation){
		this.smoothingWindowFlank = smoothingWindowFlank;
		this.minWeightedLocationSum = minWeightedLocationSum;
		this.maxGapToInterpolate = maxGapToInterpolate;
		this.optionalDataSpikeMaxChange = optionalDataSpikeMaxChange;
		this.dataMergeOperation = dataMergeOperation;
	}
	public int getSmoothingWindowFlank() {
		return smoothingWindowFlank;
	}
	public double getMinWeightedLocationSum() {
		return minWeightedLocationSum;
	}
	public int getMaxGapToInterpolate() {
		return maxGapToInterpolate;
	}
	public Double getOptionalDataSpikeMaxChange() {
		return optionalDataSpikeMaxChange;
	}
	public DataMergeOperation getDataMergeOperation() {
		return dataMergeOperation;
	}

}
