/*
 * Holds summary statistics for one location set as eight parallel arrays, each indexed by strand
 * through PLUS (0), MINUS (1) and BOTH (2). PackCategory gives each statistic a tab title and
 * colour. getValue maps a category and strand index to the matching array cell, so a caller can
 * loop over getOrderedList and read every statistic without knowing the field names. The arrays
 * are stored and returned as given, so whoever holds one shares its contents with this object.
 */
package gui.menus.util.lsCompare;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class DataPack {

	/**
	 * Strand indices into every statistic array, so each array needs at least three elements.
	 */
	public static int PLUS = 0, MINUS = 1, BOTH = 2;
	
	
	public enum PackCategory {
		CoverageInLocations("Coverage (Locations)", Color.RED), CoverageInBP("Coverage (bp)", new Color(200,0,0)), OverlapInLocations("Overlap (Locations)", Color.GREEN), OverlapInBP("Overlap (bp)", new Color(0, 200,0)),
		LengthMean("Length (Avg.)", Color.BLUE), LengthMedian("Length (Med.)", new Color(0, 00, 200)), LengthMin("Length (Min.)", new Color(0,0,150)), LengthMax("Length (Max.)", new Color(0,0,100));

		public String tabName; public Color c;
		private PackCategory(String tabName, Color c) {
			this.tabName = tabName;
			this.c = c;
		}
		
		public Color getTabColor() {
			return c;
		}

		public String getTabName() {
			return tabName;
		}
		
		/**
		 * Builds a fresh list on each call, in declaration order, so a caller may change its copy
		 * without affecting others.
		 */
		public static List<PackCategory> getOrderedList() {
			List<PackCategory> c = new ArrayList<PackCategory>();
			c.add(CoverageInLocations); c.add(CoverageInBP); c.add(OverlapInLocations); c.add(OverlapInBP);  				
			c.add(LengthMean); c.add(LengthMedian); c.add(LengthMin); c.add(LengthMax);					
			return c;
		} 
	}
	
	private int[] coverageInLocationCounts;
	private long[] coverageInBasePairs;
	private int[] overlapInLocationCounts;
	private long[] overlapInBasePairs;
	private double[] averageLocationLength;
	private int[] medianLocationLength;
	private int[] minLocationLength;
	private int[] maxLocationLength;
	
	/**
	 * Starts every statistic at zero for all three strands.
	 */
	public DataPack() {
		this(new int[] {0,0,0}, new long[] {0,0,0}, 
				new int[] {0,0,0}, new long[] {0,0,0}, 
				new double[] {0,0,0}, new int[] {0,0,0}, new int[] {0,0,0}, new int[] {0,0,0});
	}
	
	public DataPack(int[] coverageInLocationCounts,long[] coverageInBasePairs,int[] overlapInLocationCounts,long[] overlapInBasePairs,double[] averageLocationLength,int[] medianLocationLength,
	int[] minLocationLength,int[] maxLocationLength) {
		this.coverageInLocationCounts = coverageInLocationCounts;
		this.coverageInBasePairs = coverageInBasePairs;
		this.overlapInLocationCounts = overlapInLocationCounts;
		this.overlapInBasePairs = overlapInBasePairs;
		this.averageLocationLength = averageLocationLength;
		this.medianLocationLength = medianLocationLength;
		this.minLocationLength = minLocationLength;
		this.maxLocationLength = maxLocationLength;
	}
	
	
	public int[] getCoverageInLocationCounts() {
		return coverageInLocationCounts;
	}
	public long[] getCoverageInBasePairs() {
		return coverageInBasePairs;
	}
	public int[] getOverlapInLocationCounts() {
		return overlapInLocationCounts;
	}
	public long[] getOverlapInBasePairs() {
		return overlapInBasePairs;
	}
	public double[] getAverageLocationLength() {
		return averageLocationLength;
	}
	public int[] getMedianLocationLength() {
		return medianLocationLength;
	}
	public int[] getMinLocationLength() {
		return minLocationLength;
	}
	public int[] getMaxLocationLength() {
		return maxLocationLength;
	}
	
	/**
	 * Boxes the cell as Integer, Long or Double according to the array type. For example,
	 * getValue(CoverageInBP, MINUS) returns coverageInBasePairs[1] as a Long. A strand index
	 * outside 0 to 2 throws ArrayIndexOutOfBoundsException.
	 */
	public Number getValue(PackCategory cat, int STRAND) {
		switch (cat) {
		case CoverageInLocations: return coverageInLocationCounts[STRAND]; 
		case CoverageInBP: return  coverageInBasePairs[STRAND];
		case OverlapInLocations: return overlapInLocationCounts[STRAND];
		case OverlapInBP: return overlapInBasePairs[STRAND];
		case LengthMean: return averageLocationLength[STRAND];
		case LengthMedian: return medianLocationLength[STRAND];
		case LengthMin: return minLocationLength[STRAND];
		case LengthMax: return  maxLocationLength[STRAND];
		default: return -1;
		}
	}
}
