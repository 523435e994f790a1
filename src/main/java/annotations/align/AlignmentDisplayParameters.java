package annotations.align;

import java.util.Arrays;

/**
 * Contains the information about the choices a user makes with
 * respect to how the alignment should be displayed.
 *
 */
public class AlignmentDisplayParameters {

	private boolean showPolymorphismsOnly;
	/**
	 * Indexed by genome index, not by display position.
	 */
	private final boolean[] showSequence;
	/**
	 * Entry i is the genome index shown at display position i. It must hold each genome index
	 * exactly once, which getIndicesForDisplayedGenomes relies on.
	 */
	private final int[] displayOrder;

	/**
	 * Creates display parameters object where everything displayed and ordered as in the original alignment
	 */
	public AlignmentDisplayParameters(int numItemsAllStartingSelected, boolean showPolymorphismsOnly) {
		showSequence = new boolean[numItemsAllStartingSelected];
		displayOrder = new int[numItemsAllStartingSelected];
		for (int i=0; i<numItemsAllStartingSelected; i++) {
			showSequence[i] = true;
			displayOrder[i] = i;
		}
		this.showPolymorphismsOnly = showPolymorphismsOnly;
	}

	/**
	 * Creates simple wrapper around given variables where no internal copies are made
	 */
	public AlignmentDisplayParameters(
			boolean[] showSequence, int[] displayOrder, boolean showPolymorphismsOnly) {
		// The arrays are shared with the caller, so later changes made by either side show
		// through.
		this.showSequence = showSequence;
		this.displayOrder = displayOrder;
		this.showPolymorphismsOnly = showPolymorphismsOnly;
	}

	/**
	 * Get a deep copy of this object
	 * @return the copy
	 */
	public AlignmentDisplayParameters getCopy() {
		// The arrays are copied, so changing the copy's flags or order leaves this object
		// unchanged.
		return new AlignmentDisplayParameters(
				Arrays.copyOf(showSequence, showSequence.length),
				Arrays.copyOf(displayOrder, displayOrder.length),
				showPolymorphismsOnly);
	}

	/**
	 * Get an array which contains true or false for each sequence indicating whether or not
	 * the sequence should be displayed or not
	 * @return boolean array which contains the display flags
	 */
	public boolean[] getShowSequence() {
		// Returns the live array; writing to it changes these parameters.
		return showSequence;
	}

	/**
	 * Returns an array which gives the display order for each of the genomes in the alignment
	 * @return the display order
	 */
	public int[] getDisplayOrder() {
		// Also the live array, so reordering it reorders the display.
		return displayOrder;
	}

	/**
	 * Get the display indices of the genomes which should be displayed.
	 * Note: an alternative index which will be the same as the original displayOrder
	 * array except all the elements which are to be skipped will be removed
	 * @return the genome indices to display, in display order
	 */
	public int[] getIndicesForDisplayedGenomes() {
		// Counting first sizes the result exactly. Example: flags {true,false,true} with order
		// {2,0,1} give {2,0}.
		int numVisible = 0;
		for (int i=0; i<showSequence.length; i++)
			if (showSequence[i])
				numVisible++;
		int[] indices = new int[numVisible];
		int index = 0;
		for (int i=0; i<showSequence.length; i++) {
			// Flags are looked up by genome index, so a repeated index in displayOrder would
			// overrun the result array.
			if (showSequence[displayOrder[i]]) {
				indices[index] = displayOrder[i];
				index++;
			}
		}
		return indices;
	}

	/**
	 * Whether or not histogram should be shown only at positions of non match
	 * @return true if you want to show only non-consensus positions
	 */
	public boolean isShowOnlyDivergedBases() {
		return showPolymorphismsOnly;
	}

	/**
	 * Set whether or not the histogram should be drawn only at non-consensus positions
	 * @param showDivergedOnly true to show only non-consensus positions
	 */
	public void setShowOnlyDivergedBases(boolean showDivergedOnly) {
		showPolymorphismsOnly = showDivergedOnly;
	}


}
