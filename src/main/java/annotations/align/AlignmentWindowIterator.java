package annotations.align;

/**
 * Iterates over a set of aligned strings in windows of constant size,
 * each window starting at the base after the previous window's start,
 * making sure to discount insertions and deletions with respect to the first
 * string in the series.  Indices are "book end" indexing.
 *
 */
public class AlignmentWindowIterator {



	private final String[] seqs;
	private final int windowSize;
	private int currentBeginIndex;
	private int currentEndIndex;

	boolean offEnd = false;

	/**
	 * @param seqs a string of sequences
	 * @param windowSize size in number of bases (gaps not included)
	 */
	public AlignmentWindowIterator(String[] seqs, int windowSize) {
		// Starting at -1 makes the constructor's first findNextWindow scan from index 0, so the
		// iterator already sits on its first window.
		currentBeginIndex = -1;
		currentEndIndex = -1;
		this.seqs = seqs;
		this.windowSize = windowSize;
		findNextWindow();
	}

	/**
	 * Tells if this iterator is at the end
	 * @return true if there are no more windows to iterate
	 */
	public boolean isAtEnd() {
		return offEnd;
	}

	/**
	 * Gets the current window
	 * @return a string representing the current window
	 */
	public String[] getCurrentWindow() {
		String[] subseqs = new String[seqs.length];

		for(int i=0; i < seqs.length; i++) {
			// Null rows, such as those from removeRefGapsAndNullNonAlignedSeqs, stay null.
			if(seqs[i] == null)
				subseqs[i] = null;
			else
				subseqs[i] = seqs[i].substring(currentBeginIndex, currentEndIndex);
		}
		return subseqs;
	}

	/**
	 * Finds the next window
	 */
	public void findNextWindow() {

		if(isAtEnd())
			return;


		currentBeginIndex++;

		boolean foundBegin = false;
		boolean foundEnd = false;
		int numBasesFound = 0;

		// Each window starts at the first reference base after the previous start and ends one
		// past its windowSize-th reference base. Example: reference "A-CGT" with size 2 gives
		// [0,3), [2,4) and [3,5), then ends.
		for(int i=currentBeginIndex; i < seqs[0].length(); i++) {
			boolean isBase = seqs[0].charAt(i) != '-';

			if(isBase) {
				numBasesFound++;

				if(!foundBegin) {
					currentBeginIndex = i;
					foundBegin = true;
				}
				else if(numBasesFound == windowSize) {
					foundEnd = true;
					currentEndIndex = i+1;
					break;
				}
			}
		}

		// With fewer than windowSize bases left, iteration ends for good; later calls return at
		// once.
		if(!foundEnd)
			offEnd = true;
	}
}
