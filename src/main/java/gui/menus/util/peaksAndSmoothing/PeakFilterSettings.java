/*
 * Carries the peak-finding choices from PeakFilterPanel to the code that finds peaks. Everything
 * except the control-sampling values is fixed at construction; those three values keep defaults
 * that disable control sampling until setCtrlSamplingValues is called. The doX methods turn raw
 * counts and optional references into on/off switches.
 */
package gui.menus.util.peaksAndSmoothing;

import annotations.LocationSet;
import annotations.enums.LocationOverlapCriterion;

/**
 * Stores the values chosen by a user for peak finding.
 * 
 *
 */
public class PeakFilterSettings{
	//first pass
	private final int peakWidth;
	private final int minDistanceBetweenPeaks;
	private final double minValueForPeakConsideration;
	private final int minPercentOfDataSetsContributingValuesToPeak;
	private final double plateauEntryTolerance;
	//second pass
	private final int filteringWindowFlankSpan;
	private final  double minPeakHeightForSecondPass;
	//overlap condition for final Location(s)
	private final LocationSet optionalLocationSetFilter, optionalTRNALocationSetFilter;
	private final LocationOverlapCriterion optionalOverlapCriterion;
	//sampling
	private final int numSamplesToTest;
	private final int maxNumPassingSamples;
	//control sampling
	private double minCtrlValueToConsider = Double.NaN;
	private int numCtrlSamplesToTest = 0;
	private int minNumCtrlPassingSamples = 0;
	//constructors
	public PeakFilterSettings(int peakWidth, int minDistanceBetweenPeaks, double minValueForPeakConsideration, double plateauEntryTolerance,
			int filteringWindowFlankSpan, double minPeakHeightForSecondPass, int numSamplesToTest, int maxNumPassingSamples,
			int minPercentOfDataSetsContributingValuesToPeak, LocationSet optionalLocationSetFilter, LocationOverlapCriterion optionalOverlapCriterion, 
			LocationSet optionalTRNALocationSetFilter){
		// Values are stored as given, with no range checks; the only limits are those set by the
		// panel's spinner models.
		this.peakWidth = peakWidth;
		this.minDistanceBetweenPeaks =minDistanceBetweenPeaks;
		this.minValueForPeakConsideration =minValueForPeakConsideration;
		this.plateauEntryTolerance = plateauEntryTolerance;
		this.filteringWindowFlankSpan =filteringWindowFlankSpan;
		this.minPeakHeightForSecondPass =minPeakHeightForSecondPass;
		this.numSamplesToTest = numSamplesToTest;
		this.maxNumPassingSamples= maxNumPassingSamples;
		this.minPercentOfDataSetsContributingValuesToPeak= minPercentOfDataSetsContributingValuesToPeak;
		this.optionalLocationSetFilter = optionalLocationSetFilter;
		this.optionalOverlapCriterion = optionalOverlapCriterion;
		this.optionalTRNALocationSetFilter = optionalTRNALocationSetFilter;
	}
	//methods
	public void setCtrlSamplingValues(double minCtrlValueToConsider, int numCtrlSamplesToTest, int minNumCtrlPassingSamples){
		this.minCtrlValueToConsider = minCtrlValueToConsider;
		this.numCtrlSamplesToTest = numCtrlSamplesToTest;
		this.minNumCtrlPassingSamples = minNumCtrlPassingSamples;
	}
	
	public int getPeakWidth() {
		return peakWidth;
	}
	public int getMinDistanceBetweenPeaks() {
		return minDistanceBetweenPeaks;
	}
	public double getMinValueForPeakConsideration() {
		return minValueForPeakConsideration;
	}
	public double getPlateauEntryTolerance() {
		return plateauEntryTolerance;
	}

	public int getFilteringWindowFlankSpan() {
		return filteringWindowFlankSpan;
	}

	public double getMinPeakHeightForSecondPass() {
		return minPeakHeightForSecondPass;
	}
	public int getNumSamplesToTest() {
		return numSamplesToTest;
	}
	public int getMaxNumPassingSamples() {
		return maxNumPassingSamples;
	}
	public int getNumCtrlSamplesToTest() {
		return numCtrlSamplesToTest;
	}
	public int getMinNumCtrlPassingSamples() {
		return minNumCtrlPassingSamples;
	}
	
	public int getMinPercentOfDataSetsContributingValuesToPeak() {
		return minPercentOfDataSetsContributingValuesToPeak;
	}
	/**
	 * True if either kind of sampling is on. For example, 0 experimental samples and 100 control
	 * samples still gives true.
	 */
	public boolean doSampling(){
		return doExperimentSampling() || doCtrlSampling();
	}
	public boolean doExperimentSampling(){
		// Zero turns experimental sampling off, matching the panel spinner that allows 0.
		return numSamplesToTest > 0;
	}
	public boolean doCtrlSampling(){
		return numCtrlSamplesToTest>0;
	}
	public LocationSet getOptionalLocationSetFilter() {
		return optionalLocationSetFilter;
	}

	public LocationOverlapCriterion getOptionalOverlapCriterion() {
		return optionalOverlapCriterion;
	}
	public LocationSet getOptionalTRNALocationSetFilter() {
		return optionalTRNALocationSetFilter;
	}
	/**
	 * Needs both a set and a criterion; a set without a criterion counts as no overlap filtering.
	 * The tRNA set is not checked here.
	 */
	public boolean doOverlapFiltering(){
		if (optionalLocationSetFilter== null || optionalOverlapCriterion== null) return false;
		return true;
	}
	/**
	 * Stays NaN until set, and any comparison with NaN is false.
	 */
	public double getMinCtrlValueToConsider() {
		return minCtrlValueToConsider;
	}
}
