/*
 * Keeps the most recent values in a fixed-size circular array: add writes at currentIndex and then
 * advances it, wrapping to 0, so once the array is full each add overwrites the oldest value.
 */
package utilities;

/**
 * Holds a max of n double value. Iterating over these values starts over when it reaches the n+1 entry
 */
public class RollingDoubleArray {

	private final double[] values;
	private int currentIndex=0;
	private long numAdded=0;
	
	public RollingDoubleArray(int maxValuesStored){
		values = new double[maxValuesStored];
	}
	
	public void add(double val){
		values[currentIndex] = val;
		numAdded++;
		advanceIndex();
	}
	
	public double getNextValueToBeReplacedOrZeroIfNotYetRolling(){
		return values[currentIndex];
	}
	
	public double getLastValAdded(){
		if (numAdded==0) throw new IllegalArgumentException("Cannot retrieve last value when none have been added");
		if (currentIndex==0) return values[values.length-1];
		return values[currentIndex-1];
	}
	
	private void advanceIndex(){
		currentIndex++;
		if (currentIndex == values.length) currentIndex = 0;
	}
	
	private void retreatIndex(){
		currentIndex--;
		if (currentIndex<0) currentIndex = values.length-1;
	}
	
	public double[] getCurrentValuesInOrderAdded(){
		// Before the array fills, only numAdded slots hold values; for example, capacity 4 with 2
		// added gives length 2.
		int length = numAdded < values.length ? (int) numAdded: values.length;
		double[] ordered = new double[length];
		int savedIndex = currentIndex;
		for (int i=0; i < ordered.length; i++){
			// Retreating before reading lands on the newest value first, so filling from the end
			// leaves the oldest value at index 0; currentIndex is restored afterwards.
			retreatIndex();
			ordered[length-i-1] = values[currentIndex];
		}
		currentIndex = savedIndex;
		return ordered;
	}
	
	public double getCurrentMax(){
		return MathStatics.getMax(values);
	}
	
}
