package gui.menus.util.motifDistanceProfiler;

import annotations.interfaces.ToolTipped;

import java.util.ArrayList;
import java.util.List;

/**
 * How an offset along the longest location maps onto shorter ones: aligned at their starts, ends
 * or midpoints.
 */
public enum DistributionOffsetType implements ToolTipped{
	Start("Measure distribution relative to Location starts", 
		  "(Rarely useful.) The distribution is measured relative to the beginning of the Location on whichever strand it lies."),
	
	End("Measure distribution relative to Location ends", 
		 "(Use this for promoters.) The distribution is measured relative to the end of the Location on whichever strand it lies."),

	Middle("Measure distribution relative to Location midpoints", 
		  "(Use this for binding regions.) The distribution is measured relative to the midpoint of the Location on whichever strand it lies.");
	

	private final String text, tooltip;
	private DistributionOffsetType(String text, String tooltip) {
		this.text = text;
		this.tooltip = tooltip;
	}


	/**
	 * The min/max offset X coords of the motif window such that it is always fully enclosed within the bounds
	 * @param dot
	 * @param motifLength
	 * @param minLocationLength
	 * @param maxLocationLength
	 * @return {min, max}, or null for an unknown type
	 */
	public static int[] getMinMaxBaseOffsetForCoverage(final DistributionOffsetType dot, final int motifLength, 
												 final int minLocationLength, final int maxLocationLength) {
		// Example with motif 6, shortest 100, longest 120: Start {0, 94}, End {20, 114}, Middle
		// flanks 60 and 50 give {10, 104}.
		int min, max;
		// A null type throws NullPointerException from the switch instead of returning null.
		switch (dot) {
		case Start:
			return new int[]{0, minLocationLength-motifLength};
		case End:
			min = maxLocationLength - minLocationLength;
			max = maxLocationLength - motifLength;
			return new int[] {min, max};
		case Middle:
			int maxFlank = maxLocationLength / 2;
			int minFlank = minLocationLength / 2;
			min = maxFlank - minFlank;
			max = min + minLocationLength - motifLength;//rounds down == good
			return new int[]{min, max};
		default:
			return null;
		}
	}
	
	/**
	 * Based on the value of dot, return an offset matching the relative offset from the TSS of the motif
	 * @param dot
	 * @param locLength
	 * @param maxLocationLength
	 * @param baseOffset
	 * @return the adjusted offset, or -1 for an unknown type
	 */
	public static int getAdjustedOffset(final DistributionOffsetType dot, final int locLength, final int maxLocationLength,
										final int baseOffset) {
		switch (dot) {
		case Start:
			return baseOffset;
		case End:
			// Example: location 100, longest 120, base offset 30 gives 10.
			return locLength - maxLocationLength + baseOffset;
		case Middle:
			// Halves are floored. Example: location 101, longest 120 gives flanks 50 and 60, so
			// baseOffset - 10.
			int maxFlank = maxLocationLength / 2;
			int thisFlank = locLength / 2;
			return thisFlank - maxFlank + baseOffset;
		}
		return -1;
	}


	/**
	 * Based on the value of {@link MotifDistanceProfiler}.DistributionOffsetType, return an offset matching the exact offset from the TSS
	 * of the motif. If we go to the maximum extent before the TSS, the number of bases will be negative. If we go after, it'll be positive
	 * We also adjust the number to be centered at the end of the TSS (which is base index 0 - 1)
	 * @param dot
	 * @param motifLength
	 * @param maxLocationLength
	 * @param baseOffset
	 * @param numWindowsInSpan
	 * @return the relative offset, or -1 for an unknown type
	 */
	public static int getRelativeOffset(final DistributionOffsetType dot, final int motifLength, final int maxLocationLength,
										final int baseOffset, final int numWindowsInSpan) {
		// Each case subtracts half the smoothing windows so the value refers to their centre.
		// Example End: longest 120, base 100, motif 6, 4 windows gives -(20 - 3 + 2) = -19.
		switch (dot) {
			case Start:
				//keep going BACK from the start
				return -1 * (baseOffset +  motifLength / 2 - numWindowsInSpan/2);
			case End:
				//keep going DOWNSTREAM from the TSS (i.e., the end)
				return -1 * (maxLocationLength - baseOffset - motifLength / 2 + numWindowsInSpan/2);
			case Middle:
				//go back plus half (to get to the TSS) then downstream half (to get to the end = TSS); remember that maxLocationLength/2 is floored, so we may be off by 1
				int maxFlank = maxLocationLength / 2;
				return baseOffset - maxFlank + motifLength/2 - numWindowsInSpan/2;
		}
		return -1;
	}

	@Override
	public String getToolTip() {
		return tooltip;
	}

	@Override
	public String toString() {
		return text;
	}

	/**
	 * Display order is End, Middle, Start, not declaration order.
	 */
	public static List<DistributionOffsetType> getSortedList() {
		List<DistributionOffsetType> list = new ArrayList<DistributionOffsetType>();
		list.add(End);
		list.add(Middle);
		list.add(Start);
		return list;
	}
}
