package utilities.peak;

import annotations.location.Location;
import annotations.location.ValuedLocation;

import java.util.ArrayList;
import java.util.List;

/**Simple class for storing numeric values along with their associated genomic loci.*/
public class MidpointsAndValues {
	
	private final int[] midpointsSortedAscending;
	private double[] sortedValues;
	
	/**
	 * Both arrays are kept as given, not copied. Midpoints must already be ascending and the same
	 * length as values, since the smoothing relies on that order.
	 */
	public MidpointsAndValues(int[] midpointsSortedAscending, double[] values) {
		this.midpointsSortedAscending = midpointsSortedAscending;
		this.sortedValues = values;
	}
	
	/**Keeps only the non-NaN values with their locations and sorts them by midpoint.*/
	public MidpointsAndValues(List<Location> locationsOnSameSequence, double[] values) {
		List<ValuedLocation> valueLocs = new ArrayList<ValuedLocation>(locationsOnSameSequence.size());
		for (int i=0; i<values.length; i++){
			if (Double.isNaN(values[i])) continue;
			valueLocs.add(new ValuedLocation(locationsOnSameSequence.get(i), values[i]));
		}
		// Sorting must come before the arrays are filled, so the midpoints come out ascending.
		ValuedLocation.sortValLocByMidpoint(valueLocs, true);
		
		this.midpointsSortedAscending = new int[valueLocs.size()];
		this.sortedValues = new double[valueLocs.size()];
		for (int i=0; i<sortedValues.length; i++){
			midpointsSortedAscending[i] = valueLocs.get(i).getMidpointRoundDown();
			sortedValues[i] = valueLocs.get(i).getValue();
		}
	}

	/**Keeps only the non-null values with their locations and sorts them by midpoint.*/
	public MidpointsAndValues(List<Location> locationsOnSameSequence, Integer[] values) {
		List<ValuedLocation> valueLocs = new ArrayList<ValuedLocation>(locationsOnSameSequence.size());
		for (int i=0; i<values.length; i++){
			if (values[i] == null) continue;
			// Integer values are stored as doubles from here on.
			valueLocs.add(new ValuedLocation(locationsOnSameSequence.get(i), values[i].intValue()));
		}
		ValuedLocation.sortValLocByMidpoint(valueLocs, true);
		
		this.midpointsSortedAscending = new int[valueLocs.size()];
		this.sortedValues = new double[valueLocs.size()];
		for (int i=0; i<sortedValues.length; i++){
			midpointsSortedAscending[i] = valueLocs.get(i).getMidpointRoundDown();
			sortedValues[i] = valueLocs.get(i).getValue();
		}
	}

	/**Replaces the saved sorted values with spike filtered ones.*/
	public void applySpikeFilter(double maxChangeRelativeToFlanks, int maxFlankDistanceBetweenMidpoints){
		// Swaps in a new array. Arrays taken earlier from getSortedValues keep the unfiltered
		// values.
		sortedValues = SmoothingUtility.applySpikeFilter(midpointsSortedAscending, sortedValues, maxChangeRelativeToFlanks, maxFlankDistanceBetweenMidpoints);
	}
	
	/**
	 * Returns the internal array, so edits by the caller change this object.
	 */
	public int[] getMidpointsSortedAscending() {
		return midpointsSortedAscending;
	}

	public double[] getSortedValues() {
		return sortedValues;
	}

}
