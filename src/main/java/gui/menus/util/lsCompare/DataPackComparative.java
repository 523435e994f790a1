/*
 * Holds overlap statistics between two location sets, ls1 and ls2, as per-strand arrays indexed by
 * PLUS (0), MINUS (1) and BOTH (2). Location counts are kept separately for each set, while
 * base-pair overlap is a single shared array. PackCompCategory labels each statistic for display.
 * getValue picks the array for a category and reads the requested strand.
 */
package gui.menus.util.lsCompare;

import annotations.LocationSet;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class DataPackComparative {

	public static int PLUS = 0, MINUS = 1, BOTH = 2;
	
	
	public enum PackCompCategory {
		OverlapInLocations1("LS1: Overlap (Locations)", new Color(0,200,100)), OverlapInLocations2("LS2: Overlap (Locations)", new Color(0,150,150)), 
		FullyContainedLocations1("LS1: Full Overlap (Locations)", new Color(100,200,0)), FullyContainedLocations2("LS2: Full Overlap (Locations)", new Color(150,150,0)), 
		OverlapInBP("Overlap (bp)", new Color(0, 255,0));

		public String tabName; public Color c;
		private PackCompCategory(String tabName, Color c) {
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
		 * Puts OverlapInBP first, unlike the declaration order, and builds a new list on each
		 * call.
		 */
		public static List<PackCompCategory> getOrderedList() {
			List<PackCompCategory> c = new ArrayList<PackCompCategory>();
			c.add(OverlapInBP); c.add(OverlapInLocations1); c.add(OverlapInLocations2); 
			c.add(FullyContainedLocations1); c.add(FullyContainedLocations2);
			return c;
		} 
	}
	
	private int[] overlapInLocationCounts1;
	private int[] overlapInLocationCounts2;
	private int[] fullOverlapInLocationCounts1;
	private int[] fullOverlapInLocationCounts2;
	private long[] overlapInBasePairs;
	/**
	 * Package-private; the lookup getters compare against these to decide which set's arrays to
	 * return.
	 */
	LocationSet ls1, ls2;
	
	public DataPackComparative(LocationSet ls1, LocationSet ls2, int[] overlapInLocationCounts1,
			int[] overlapInLocationCounts2, int[] fullOverlapInLocationCounts1,
			int[] fullOverlapInLocationCounts2, long[] overlapInBasePairs) {
		this.ls1 = ls1; this.ls2 = ls2;
		this.overlapInLocationCounts1 = overlapInLocationCounts1;
		this.overlapInLocationCounts2 = overlapInLocationCounts2;
		this.fullOverlapInLocationCounts1 = fullOverlapInLocationCounts1;
		this.fullOverlapInLocationCounts2 = fullOverlapInLocationCounts2;
		this.overlapInBasePairs = overlapInBasePairs;
	}


	/**
	 * Matches by object identity, not equality, so a set equal to ls1 but held in a different
	 * instance gets null. If ls1 and ls2 are the same instance, ls1's counts are returned.
	 */
	public int[] getOverlapInLocationCounts(LocationSet ls) {
		if(ls == ls1)
			return overlapInLocationCounts1;
		else if (ls == ls2)
			return overlapInLocationCounts2;
		else
			return null;

	}


	public int[] getFullOverlapInLocationCounts(LocationSet ls) {
		if(ls == ls1)
			return fullOverlapInLocationCounts1;
		else if (ls == ls2)
			return fullOverlapInLocationCounts2;
		else
			return null;
	}


	public long[] getOverlapInBasePairs() {
		return overlapInBasePairs;
	}

	
	public LocationSet getLs1() {
		return ls1;
	}
	
	public LocationSet getLs2() {
		return ls2;
	}
	
	/**
	 * For example, getValue(FullyContainedLocations2, BOTH) returns
	 * fullOverlapInLocationCounts2[2] boxed as an Integer; only OverlapInBP yields a Long.
	 */
	public Number getValue(PackCompCategory cat, int STRAND) {
		switch (cat) {
		case OverlapInLocations1: return overlapInLocationCounts1[STRAND]; 
		case OverlapInLocations2: return  overlapInLocationCounts2[STRAND];
		case FullyContainedLocations1: return fullOverlapInLocationCounts1[STRAND];
		case FullyContainedLocations2: return fullOverlapInLocationCounts2[STRAND];
		case OverlapInBP: return overlapInBasePairs[STRAND];
		default: return -1;
		}
	}
}
