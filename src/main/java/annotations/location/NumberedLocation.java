/*
 * Attaches a Number to a Location so callers can read it back as the original object, as a double
 * or as an int; the value is fixed at construction.
 */
package annotations.location;

import annotations.Sequence;

public class NumberedLocation extends Location {
	private final Number val;
	
	public NumberedLocation(int UNIQUE_ID, int minX, int maxX, boolean isPlusStrand, Sequence seq, Number val) {
		super(UNIQUE_ID, minX, maxX, isPlusStrand, seq);
		this.val = val;
	}
	
	public NumberedLocation(int minX, int maxX, boolean isPlusStrand, Sequence seq, Number val) {
		super(minX, maxX, isPlusStrand, seq);
		this.val = val;
	}
	
	public Number getValue() {
		return val;
	}
	
	/**
	 * Only a Double counts as decimal, so a Float or Long value gives false.
	 */
	public boolean isDecimal() {
		return (val instanceof Double);
	}
	
	public double getDoubleValue() {
		return val.doubleValue();
	}
	
	public int getIntValue() {
		return val.intValue();
	}
}
