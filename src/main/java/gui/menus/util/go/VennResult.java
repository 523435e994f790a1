/*
 * Holds the three region counts of a two-set Venn diagram (left only, shared, right only) and
 * derives side totals that add the shared count to each side.
 */
package gui.menus.util.go;

public class VennResult {

	private final int numInLeft;
	private final int numInMiddle;
	private final int numInRight;
	
	public VennResult(int numInLeft, int numInMiddle, int numInRight) {
		
		this.numInLeft = numInLeft;
		this.numInMiddle = numInMiddle;
		this.numInRight = numInRight;
		
	}
	
	public int getTtlNumInLeft() {
		
		return numInLeft + numInMiddle;
		
	}
	
	public int getTtlNumInRight() {
		
		return numInRight + numInMiddle;
		
	}
	
	public int getMaxTtlNum() {
		
		return Math.max(getTtlNumInLeft(), getTtlNumInRight());
		
	}
	
	public int getNumInLeftOnly() {
		
		return numInLeft;
		
	}
	
	public int getNumInMiddle() {
		
		return numInMiddle;
		
	}
	
	public int getNumInRightOnly() {
		
		return numInRight;
		
	}
	
	/**
	 * Largest fraction of either set that is shared: left-only 3, middle 2 and right-only 5 give
	 * max(2/5, 2/7) = 0.4; all zeros give NaN.
	 */
	public double getMaxFreqShared() {
		
		return Math.max((double) numInMiddle / getTtlNumInLeft(), (double) numInMiddle / getTtlNumInRight());
		
	}
	
}
