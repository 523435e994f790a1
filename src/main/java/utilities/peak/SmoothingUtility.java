/*
 * Smooths numeric values sitting at sorted midpoints along a sequence into one Gaussian-weighted
 * value per coordinate of a region. The constructor precomputes a weight for each distance, and
 * every smoothing method reads those weights together with the minimum-weight threshold.
 * smoothRegion slides a window across the region and marks coordinates with too little nearby
 * weight as NaN, then interpolateNaNentries fills short NaN runs, using getFirstFlankingNonNaN to
 * find values beyond the region's edges. smoothRegionForMultipleDataSets and
 * smoothRegionForTiledSetData smooth several datasets and merge them position by position through
 * an AddAndTransform. The static applySpikeFilter clamps isolated jumps before smoothing.
 */
package utilities.peak;

import annotations.Sequence;
import annotations.enums.DataMergeOperation;
import annotations.location.Location;
import annotations.location.ValuedLocation;

import gui.menus.workers.CancelRequester;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.math.MathException;
import org.apache.commons.math.distribution.NormalDistributionImpl;

import utilities.dataTransform.AddAndTransform;

public class SmoothingUtility {

	/**
	 * Half-width of the window in coordinates, and also the largest valid index into
	 * smoothingWeights.
	 */
	private final int smoothingFlankSize;
	/**
	 * Summed weight a window must reach before its average is kept; a single point exactly at the
	 * center contributes weight 1.
	 */
	private final double minWeightToSmoothOtherwiseNaN;
	/**Gaussian based weights with mean zero and SD equal to smoothingFlankSize/2.*/
	private final double[] smoothingWeights;
	/**
	 * Chooses the AddAndTransform that merges per-dataset smoothed values at each position.
	 */
	private final DataMergeOperation dataMergeOperation;
	/**
	 * When true, interpolation prints each flank attempt and each interpolated value to standard
	 * output.
	 */
	private boolean verbose = false;
	
	public SmoothingUtility(int smoothingFlankSize, double minWeightToSmoothOtherwiseNaN, DataMergeOperation dataMergeOperation) throws MathException{
		this.smoothingFlankSize = smoothingFlankSize;
		this.minWeightToSmoothOtherwiseNaN = minWeightToSmoothOtherwiseNaN;
		this.dataMergeOperation = dataMergeOperation;
		NormalDistributionImpl dist = new NormalDistributionImpl(0, ((double)smoothingFlankSize)/2);
		smoothingWeights = new double[smoothingFlankSize+1];
		for (int i=0; i<=smoothingFlankSize; i++){
			// Weight is the two-tailed probability of lying beyond distance i, so distance 0 gets
			// weight 1 and the weight falls off with distance; for flank 4 (SD 2), distance 2 gets
			// 2·Φ(-1) ≈ 0.317 and distance 4 gets about 0.046.
			smoothingWeights[i] = dist.cumulativeProbability(-i)*2;
		}
	}
	
	/**Returns null if (optional) cancel requested. Monitors mav when passing off work to 
	 * smoothRegion and THEN shouldn't cancel during the final stitching together!.*/
	public double[] smoothRegionForMultipleDataSets(Location regionToSmooth, List<MidpointsAndValues> mav, int maxGapToInterpolate, int minPercentOfValidValues, CancelRequester optionalCancelRequester){
		if (mav.size()==1) {
			// A single dataset bypasses both the valid-percentage rule and the merge operation and
			// returns that dataset's smoothed array directly.
			return smoothRegion(regionToSmooth, mav.get(0), maxGapToInterpolate);
		}
		
		//do all the smoothing
		double[][] smoothed = new double[mav.size()][regionToSmooth.getLength()];
		for (int i=0; i< smoothed.length; i++){
			smoothed[i] = smoothRegion(regionToSmooth, mav.get(i), maxGapToInterpolate);
			// Cancellation is checked only between datasets, so once every dataset is smoothed the
			// merge below always runs to completion.
			if (optionalCancelRequester != null && optionalCancelRequester.isCancelRequested()){
				return null;
			}
		}
		
		// Converts the percentage into a dataset count, rounding up; for example 4 datasets at 50%
		// gives 2.0 and 3 datasets at 50% gives 2. The small subtraction keeps a product that
		// lands a hair above a whole number from rounding up one extra.
		int minValid = (int) Math.ceil(mav.size()*(((double)minPercentOfValidValues)/100) - 0.00001);
		
		AddAndTransform aat = DataMergeOperation.getAddAndTransform(dataMergeOperation, mav.size());
		double[] combinedValues = new double[regionToSmooth.getLength()];
		for (int i=0; i<combinedValues.length; i++){
			int numValid = 0;
			aat.clear();
			for (int j=0; j<mav.size(); j++){
				// A NaN means that dataset had no smoothed or interpolated value here, so it
				// counts neither toward numValid nor toward the merge.
				if (Double.isNaN(smoothed[j][i])) continue;
				numValid++;
				aat.addValue(smoothed[j][i]);
			}
			if (numValid>=minValid) combinedValues[i] = aat.getResult();
			else combinedValues[i]=Double.NaN;
		}
		return combinedValues;
	}
	

	/**Returns an array of the same length of regionToSmooth with the smoothed values.*/
	public double[] smoothRegion(Location regionToSmooth, MidpointsAndValues mav, int maxGapToInterpolate){
		double[] smoothedValues = new double[regionToSmooth.getLength()];
		int start = regionToSmooth.getMin();
		int[] midpointsSortedAscending = mav.getMidpointsSortedAscending();
		double[] values = mav.getSortedValues();
		int numVals = values.length;
		// Because the window bounds only grow as i advances, this index only moves forward, which
		// depends on the midpoints being ascending.
		int minSearchIndex = 0;
		int length = regionToSmooth.getLength();
		for (int i=0; i< length; i++){
			int centerCoordinate = i+start;
			int lowerBound = centerCoordinate-smoothingFlankSize;
			int upperBound = centerCoordinate+smoothingFlankSize;
			
			//binary search on first one
			if (i==0 && midpointsSortedAscending.length > 0) {
				// binarySearch returns either the match or -(insertionPoint)-1, and abs turns the
				// latter into insertionPoint+1. After clamping, the walk back leaves the index at
				// 0 or at a midpoint at or below lowerBound, and the forward scan below then lands
				// on the first midpoint at or above it.
				minSearchIndex = Math.min(midpointsSortedAscending.length-1, Math.abs(Arrays.binarySearch(midpointsSortedAscending, lowerBound)));
				while (minSearchIndex>0 && midpointsSortedAscending[minSearchIndex]>lowerBound) minSearchIndex--;
			}
			
			//consume points til lowerbound met
			while (minSearchIndex < numVals && midpointsSortedAscending[minSearchIndex] < lowerBound) minSearchIndex++;
			
			//anything to smooth?
			if (minSearchIndex == numVals || midpointsSortedAscending[minSearchIndex] > upperBound){
				smoothedValues[i] = Double.NaN;
				continue;
			}
			
			//smooth
			double ttlWeightSum = 0;
			double sumOfWeightedValues = 0;
			for (int currentIndex = minSearchIndex; currentIndex < numVals && midpointsSortedAscending[currentIndex] <= upperBound; currentIndex++) {
				// Every midpoint reached here lies within [lowerBound, upperBound], so |distance|
				// never exceeds smoothingFlankSize and the weight lookup stays in range.
				int distance = centerCoordinate-midpointsSortedAscending[currentIndex];
				double weight = smoothingWeights[Math.abs(distance)];
				ttlWeightSum += weight;
				sumOfWeightedValues += values[currentIndex] * weight;
			}
			// A window holding only distant points can fall short; with flank 4 a lone point at
			// distance 4 weighs about 0.046, so a threshold of 0.1 leaves the position NaN.
			if (ttlWeightSum < minWeightToSmoothOtherwiseNaN){
				smoothedValues[i] = Double.NaN;
			}
			else{
				smoothedValues[i] = sumOfWeightedValues/ttlWeightSum;
			}
		}
		// Interpolation runs only for a positive gap size; otherwise NaN positions stay as they
		// are.
		if (maxGapToInterpolate > 0) interpolateNaNentries(mav, smoothedValues, regionToSmooth, maxGapToInterpolate);
		return smoothedValues;
	}
	
	/**Each entry in valuesAllSameLength must have the same length, values can be NaN.
	 * Returned array length is that entry length - 2*smoothingFlankSize.
	 * If an optionalResultArray is supplied it is used for the returned result, be careful with this! No interpolation of missing values occurs!
	 * The first entry in the optionalResultArray and returned array represents the input index smoothingFlankSize.*/
	public double[] smoothRegionForTiledSetData(double[] optionalResultArray, List<double[]> valuesAllSameLength, int minNumberValidValues, CancelRequester optionalCancelRequester){
		// Needs a non-empty list; every array is assumed to have this same length.
		int suppliedLength = valuesAllSameLength.get(0).length;
		int startIndexInclusive = smoothingFlankSize;
		int stopIndexInclusive = suppliedLength-smoothingFlankSize-1;
		// Drops smoothingFlankSize entries at each end so that every window fits inside the array;
		// for length 10 and flank 2, input indices 2..7 produce 6 values.
		int returnedLength = stopIndexInclusive - startIndexInclusive + 1;
		if (returnedLength<=0) throw new IllegalArgumentException("Region too small to smooth any values!");
		if (optionalResultArray!=null && returnedLength!= optionalResultArray.length) throw new IllegalArgumentException("Result array is wrong size: "+returnedLength+" vs "+optionalResultArray.length);
		double[] smoothedValues = (optionalResultArray!=null) ? optionalResultArray : new double[returnedLength];
		
		AddAndTransform aat = DataMergeOperation.getAddAndTransform(dataMergeOperation, valuesAllSameLength.size());
		
		for (int i= startIndexInclusive; i <= stopIndexInclusive; i++){
			int startWindowIndexInclusive = i - smoothingFlankSize;
			int stopWindowIndexInclusive = i + smoothingFlankSize;

			//for each dataset
			aat.clear();
			int numVals = 0;
			for (double[] sequentialValuesIncludingNaN: valuesAllSameLength){
				//smooth
				double ttlWeightSum = 0;
				double sumOfWeightedValues = 0;
				for (int windowIndex = startWindowIndexInclusive; windowIndex <= stopWindowIndexInclusive; windowIndex++) {
					if (!Double.isNaN(sequentialValuesIncludingNaN[windowIndex])){
						int distance = i-windowIndex;
						double weight = smoothingWeights[Math.abs(distance)];
						ttlWeightSum += weight;
						sumOfWeightedValues += sequentialValuesIncludingNaN[windowIndex] * weight;
					}
				}
				// The zero check also rejects windows that are entirely NaN when the threshold is
				// zero or negative, which would otherwise divide 0 by 0.
				if (ttlWeightSum < minWeightToSmoothOtherwiseNaN || ttlWeightSum==0) continue;
				// numVals counts datasets, not points: each dataset adds at most one smoothed
				// value per position.
				numVals++;
				aat.addValue(sumOfWeightedValues/ttlWeightSum);
			}
			if (numVals>= minNumberValidValues) smoothedValues[i-startIndexInclusive] = aat.getResult();
			else smoothedValues[i-startIndexInclusive] = Double.NaN;
		}
		return smoothedValues;
	}
	

	/**Smoothes just a segment of an array, returns a smoothed value or NaN if no values were found.*/
	public double getSmoothedValueForSuppliedRegion(int centerCoordinate, int[] midpointsSortedAscending, double[] values, int startIndex, int stopIndexInclusive) throws Exception{
		//smooth
		double ttlWeightSum = 0;
		double sumOfWeightedValues = 0;
		for (int i = startIndex; i <= stopIndexInclusive; i++) {
			int distance = centerCoordinate-midpointsSortedAscending[i];
			// The caller must choose startIndex..stopIndexInclusive so that every midpoint lies
			// within smoothingFlankSize of centerCoordinate. A midpoint too far below the center
			// makes distance too large, and this raises the checked Exception.
			if (distance >= smoothingWeights.length) throw new Exception("Programmer error! Write him an e-mail =(.");
			double weight = smoothingWeights[Math.abs(distance)];
			ttlWeightSum += weight;
			sumOfWeightedValues += values[i] * weight;
		}
		if (ttlWeightSum < minWeightToSmoothOtherwiseNaN){
			return Double.NaN;
		}
		return sumOfWeightedValues/ttlWeightSum;
	}
	
	/**Searches flanks either upstream or downstream of a location, user provides the maximum search distance. Retuns null if none found.*/
	private ValuedLocation getFirstFlankingNonNaN(Location loc, MidpointsAndValues mav, boolean searchUpstream, int maxDistanceToSearch){
		// Treats the location's whole span as already searched, so the search begins just outside
		// it, with no index hint.
		return getFirstFlankingNonNaN(loc.getSequence(), loc.getMin(), loc.getMax(), mav, searchUpstream, maxDistanceToSearch, null);
	}
	
	/**Searches flanks either upstream or downstream of a location. Returns null if not found. Can optionally supply a previous sorted midpoint value index
	 *  to start searching from */
	public ValuedLocation getFirstFlankingNonNaN(Sequence seq, int minCoordinateAlreadySearched, int maxCoordinateAlreadySearched, MidpointsAndValues mav, boolean searchUpstream, int maxDistanceToSearch, Integer startSearchIndexIfAlreadyKnown){
		// A zero search distance finds nothing, and interpolation passes its gap limit here, so
		// flanks farther than that are never found.
		if (maxDistanceToSearch == 0) return null;
		int[] midpointsSortedAscending = mav.getMidpointsSortedAscending();
		double[] values = mav.getSortedValues();
		int numVals = values.length;
		
		if (searchUpstream == false){
			int start = maxCoordinateAlreadySearched + 1;
			// Downstream scan covers maxCoordinateAlreadySearched+1 onward, capped at the sequence
			// length; for max 100 and distance 5 that is 101..105.
			int stop = Math.min(seq.getLength(),start + maxDistanceToSearch - 1);
			// Without a hint the forward scan starts at index 0 and walks up to the window.
			int minSearchIndex = (startSearchIndexIfAlreadyKnown == null) ? 0 : startSearchIndexIfAlreadyKnown;
			for (int i=start; i<=stop; i++){
				int centerCoordinate = i;
				int lowerBound = centerCoordinate-smoothingFlankSize;
				int upperBound = centerCoordinate+smoothingFlankSize;

				//consume points til lowerbound met
				while (minSearchIndex < numVals && midpointsSortedAscending[minSearchIndex] < lowerBound) minSearchIndex++;

				//anything to smooth?
				if (minSearchIndex == numVals || midpointsSortedAscending[minSearchIndex] > upperBound) continue;

				//smooth
				double ttlWeightSum = 0;
				double sumOfWeightedValues = 0;
				for (int currentIndex = minSearchIndex; currentIndex < numVals && midpointsSortedAscending[currentIndex] <= upperBound; currentIndex++) {
					int distance = centerCoordinate-midpointsSortedAscending[currentIndex];
					double weight = smoothingWeights[Math.abs(distance)];
					ttlWeightSum += weight;
					sumOfWeightedValues += values[currentIndex] * weight;
				}
				if (ttlWeightSum < minWeightToSmoothOtherwiseNaN) continue;
				// Returns a one-coordinate location at the first position whose window clears the
				// weight threshold, carrying its smoothed value.
				return new ValuedLocation(centerCoordinate, centerCoordinate, true, seq,sumOfWeightedValues/ttlWeightSum);
			}
		}
		else {
			int start = minCoordinateAlreadySearched - 1;
			// Upstream scan runs downward from min-1 and stops at coordinate 1; for min 100 and
			// distance 5 that is 99 down to 95.
			int stop = Math.max(1, start - maxDistanceToSearch + 1);
			// Despite its name this holds an index into the midpoint array: the highest one still
			// eligible, which only moves down as upperBound shrinks.
			int maxSearchCoordinate = (startSearchIndexIfAlreadyKnown == null) ? midpointsSortedAscending.length-1 : startSearchIndexIfAlreadyKnown;

			for (int i=start; i>=stop; i--){
				int centerCoordinate = i;
				int lowerBound = centerCoordinate-smoothingFlankSize;
				int upperBound = centerCoordinate+smoothingFlankSize;

				//consume points til upper bound met, moving downstream
				while (maxSearchCoordinate > -1 && midpointsSortedAscending[maxSearchCoordinate] > upperBound) maxSearchCoordinate--;

				//anything to smooth?
				if (maxSearchCoordinate == -1 || midpointsSortedAscending[maxSearchCoordinate] < lowerBound) continue;

				//smooth
				double ttlWeightSum = 0;
				double sumOfWeightedValues = 0;
				// Walks downward from the highest in-window midpoint, so points are summed in
				// descending order; the weights are the same as in the downstream branch.
				for (int currentIndex = maxSearchCoordinate; currentIndex > -1 && midpointsSortedAscending[currentIndex] >= lowerBound; currentIndex--) {
					int distance = centerCoordinate-midpointsSortedAscending[currentIndex];
					double weight = smoothingWeights[Math.abs(distance)];
					
					ttlWeightSum += weight;
					sumOfWeightedValues += values[currentIndex] * weight;
				}
				if (ttlWeightSum < minWeightToSmoothOtherwiseNaN) continue;
				return new ValuedLocation(centerCoordinate, centerCoordinate, true, seq,sumOfWeightedValues/ttlWeightSum);
			}
		}
		return null;
	}

	/**
	 * Fills NaN runs by linear interpolation between the known values on either side, but only
	 * when the run is at most maxGapToInterpolate positions long. Leading and trailing runs, or a
	 * region that is all NaN, take their outside value from getFirstFlankingNonNaN; interior runs
	 * use neighbouring entries of smoothedValues. Runs that are too long stay NaN.
	 */
	private void interpolateNaNentries(MidpointsAndValues mav, double[] smoothedValues, Location smoothedRegion, int maxGapToInterpolate) {
		if (smoothedValues.length == 0) return;
		int stop = smoothedValues.length;
		int firstValidIndex = 0;
		while (firstValidIndex < stop && Double.isNaN(smoothedValues[firstValidIndex]) ) firstValidIndex++;
		//all NaN case
		if (firstValidIndex == stop){
			//search flanks
			if (verbose) System.out.println("Attempting full-region interpolation from flanks: "+smoothedRegion.toDetailedString());
			ValuedLocation firstLeftValue = getFirstFlankingNonNaN(smoothedRegion, mav, true, maxGapToInterpolate);
			ValuedLocation firstRightValue = getFirstFlankingNonNaN(smoothedRegion, mav, false, maxGapToInterpolate);
			//sufficient flanks?
			if (firstLeftValue == null || firstRightValue == null) return;
			
			double leftVal = firstLeftValue.getValue();
			int leftCoordinate = firstLeftValue.getMin();
			double rightVal = firstRightValue.getValue();
			int rightCoordinate = firstRightValue.getMin();
			double ttlDistance = rightCoordinate - leftCoordinate;
			// ttlDistance - 1 is the number of missing positions strictly between the two known
			// coordinates; known values at 100 and 104 leave a gap of 3.
			if (ttlDistance - 1 > maxGapToInterpolate) return;
			//interpolate values
			for (int i=0; i<stop; i++){
				int leftDistance = smoothedRegion.getMin()+i - leftCoordinate;
				int rightDistance = rightCoordinate - (smoothedRegion.getMin()+i);
				// Weights each end by its distance to the other end; with 2 at coordinate 100 and
				// 6 at 104, coordinate 101 gets (3·2 + 1·6)/4 = 3.
				smoothedValues[i] = (rightDistance * leftVal + leftDistance * rightVal)/ttlDistance;
			}
			return;
		}
		if (firstValidIndex >0){
			if (verbose) System.out.println("Attempting left-side interpolation from flanks: "+smoothedRegion.toDetailedString());
			ValuedLocation firstLeftValue = getFirstFlankingNonNaN(smoothedRegion, mav, true, maxGapToInterpolate);
			if (firstLeftValue != null){
				double leftVal = firstLeftValue.getValue();
				int leftCoordinate = firstLeftValue.getMin();
				double rightVal = smoothedValues[firstValidIndex];
				int rightCoordinate = smoothedRegion.getMin() + firstValidIndex;
				double ttlDistance = rightCoordinate - leftCoordinate;
				if (ttlDistance - 1 <= maxGapToInterpolate) {
					for (int i=0; i<firstValidIndex; i++){
						int leftDistance = smoothedRegion.getMin() + i - leftCoordinate;
						int rightDistance = rightCoordinate - (smoothedRegion.getMin() + i);
						smoothedValues[i] = (rightDistance * leftVal + leftDistance * rightVal)/ttlDistance;
						if (verbose) System.out.println(leftCoordinate+":"+leftVal+"\t"+rightCoordinate+":"+rightVal+"\t"+(smoothedRegion.getMin() + i)+":"+smoothedValues[i]);
					}
				}
			}
		}
		
		//any other healing to merge in edges
		int currentIndex = firstValidIndex+1;
		// Starts one past firstValidIndex, whose value is known, so the first NaN found always has
		// a valid entry just before it.
		while (currentIndex<stop){
			if (!Double.isNaN(smoothedValues[currentIndex])){
				currentIndex++;
				continue;
			}
			//hit a NaN segment, search for the next one
			int nextValidIndex = currentIndex+1;
			while (nextValidIndex<stop && Double.isNaN(smoothedValues[nextValidIndex]) ) nextValidIndex++;

			//reached the end?
			if (nextValidIndex == stop){
				// The NaN run reaches the region's end, so the right value must come from
				// downstream of the region; the method returns afterwards because nothing is left
				// to scan.
				if (verbose) System.out.println("Attempting right-side interpolation from flanks: "+smoothedRegion.toDetailedString()+"\t"+smoothedRegion.getSequence().getLength());
				ValuedLocation firstRightValue = getFirstFlankingNonNaN(smoothedRegion, mav, false, maxGapToInterpolate);
				if (firstRightValue != null){
					double rightVal = firstRightValue.getValue();
					int rightCoordinate = firstRightValue.getMin();
					double leftVal = smoothedValues[currentIndex-1];
					int leftCoordinate = smoothedRegion.getMin() + (currentIndex-1);
					double ttlDistance = rightCoordinate - leftCoordinate;
					if (ttlDistance - 1 <= maxGapToInterpolate) {
						for (int i=currentIndex; i<stop; i++){
							int leftDistance = smoothedRegion.getMin() + i - leftCoordinate;
							int rightDistance = rightCoordinate - (smoothedRegion.getMin() + i);
							smoothedValues[i] = (rightDistance * leftVal + leftDistance * rightVal)/ttlDistance;
							if (verbose) System.out.println(leftCoordinate+":"+leftVal+"\t"+rightCoordinate+":"+rightVal+"\t"+(smoothedRegion.getMin() + i)+":"+smoothedValues[i]);
						}
					}
				}
				return;
			}
			//smooth between the flanks
			double leftVal = smoothedValues[currentIndex-1];
			double rightVal = smoothedValues[nextValidIndex];
			// Distance is measured in array indices here, equal to coordinate distance because
			// entries are one coordinate apart.
			double ttlDistance = nextValidIndex - (currentIndex-1);
			if (ttlDistance - 1 <= maxGapToInterpolate) {
				for (int i=currentIndex; i<nextValidIndex; i++){
					int leftDistance = i - (currentIndex-1);
					int rightDistance = nextValidIndex - i;
					smoothedValues[i] = (rightDistance * leftVal + leftDistance * rightVal)/ttlDistance;
				}
			}

			// nextValidIndex holds a known value, so scanning resumes just past it.
			currentIndex = nextValidIndex+1;
		}
	}
	
	/**Looks for midpoint values to jump since this can lead your peak fitter to offfset the named peak 
	 * maximum coordinate, this works by looking for either the upstream or downstream flank differing
	 * from the values considerably.  Returns a new double array with alterred values.
	 * Assumes no NaNs!*/
	public static double[] applySpikeFilter(int[] midpoints, double[] vals, double maxChangeRelativeToFlankingValues, int maxFlankDistanceBetweenMidpoints){
		// Endpoints are copied unchanged because they lack a neighbour on one side; a length-1
		// array just copies its single value.
		if (vals.length == 0) return new double[0];
		double[] newVals = new double[vals.length];
		newVals[0]=vals[0];
		newVals[vals.length-1]=vals[vals.length-1];
		int stop = vals.length-1;
		for (int i=1; i<stop; i++){
			// Only points whose two neighbours are both within maxFlankDistanceBetweenMidpoints
			// are filtered; this relies on ascending midpoints.
			if ((midpoints[i] - midpoints[i-1] > maxFlankDistanceBetweenMidpoints) || (midpoints[i+1] - midpoints[i] > maxFlankDistanceBetweenMidpoints)) {
				newVals[i] = vals[i];
				continue;
			}
			// Clamps into the range spanned by the two neighbours, widened by the allowed change.
			// With neighbours 5 and 7 and a change of 2, a value of 15 becomes 9 and a value of 1
			// becomes 3. Neighbours are read from the original vals, so a clamped value never
			// affects the next one.
			double min = Math.min(vals[i-1], vals[i+1]) - maxChangeRelativeToFlankingValues;
			double max = Math.max(vals[i-1], vals[i+1]) + maxChangeRelativeToFlankingValues;
			
			if (vals[i]<min) newVals[i] = min;
			else if (vals[i]>max) newVals[i] = max;
			else newVals[i] = vals[i];
		}
		
		return newVals;
	}

	public int getSmoothingFlankSize(){
		return smoothingFlankSize;
	}
}
