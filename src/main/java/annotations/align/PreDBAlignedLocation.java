package annotations.align;

import annotations.LocationSet;
import annotations.location.Location;

import settings.StaticSettings;

/**
 * An AlignedLocation that has only been created from in-memory aligned
 * sequences and headers, and computes its scores directly from them.
 *
 */
public class PreDBAlignedLocation extends AlignedLocation {



	private String[] seqs;

	/**
	 * Constructor
	 * @param headers array of names for each genome
	 * @param seqs array containing aligned sequence for each genome
	 * @param genomes name of each input genome
	 * @param locationSet associated location set
	 * @param loc location where this alignment is
	 */
	public PreDBAlignedLocation(String[] headers, String[] seqs, String[] genomes, LocationSet locationSet, Location loc) {
		super(locationSet, genomes, loc);
		// headers and scores are fields of AlignedLocation, set directly here.
		this.headers = headers;
		this.seqs = seqs;
		calculateSeqIndices(seqs[0]);
	}


	@Override
	protected void loadHeadersAndScores() {

		int xMin = this.getMin();
		int xMax = this.getMax();

		// Windows sit on fixed boundaries at multiples of the window size. Example with size 10:
		// xMin 23 gives xStart 21, and xMax 47 gives 2 full windows plus 1, covering 21 to 50.
		int xStart = xMin - (xMin-1)%StaticSettings.ALIGNMENT_SCORING_WINDOW_SIZE;
		int numWindows = (xMax - xStart+1)/StaticSettings.ALIGNMENT_SCORING_WINDOW_SIZE;

		//If it does not fall exactly on a boundary, just tack an additional
		//window to its end.
		if(xMax % StaticSettings.ALIGNMENT_SCORING_WINDOW_SIZE != 0)
			numWindows++;

		// Row 0, the reference, stays zero, as do rows of null sequences.
		int[][] seq2windowvals = new int[ seqs.length ][ numWindows ];

		//Scan for alignment strength
		String refSeq = seqs[0];

		int window = 0;
		int numRefSeqBasesScanned = 0;

		int windowRefSeqBasesScanned = 0;
		int[] currentCountsForEachSeq = new int[ seqs.length ];

		// Runs one step past the end so the last, possibly partial, window is closed.
		for(int pos=0; pos <= refSeq.length(); pos++) {
			// Coordinate of the last reference base read. The reference row must hold one base per
			// coordinate from getMin to getMax, or window would pass numWindows.
			int lastSeqPositionRead = numRefSeqBasesScanned + this.getMin()-1;

			//A window is considered completed when the last reference base read falls on a window boundary.
			//Note: it is possible that the very last window will not be complete.  In that case, we will still
			//		need to do the window completion code.
			//Note: a window will not be complete if nothing has been added to it.
			boolean windowCompleted =
					((windowRefSeqBasesScanned != 0) &&
					  (lastSeqPositionRead % StaticSettings.ALIGNMENT_SCORING_WINDOW_SIZE == 0));

			//If the last window is not complete, but it has something in it, complete it
			if(windowRefSeqBasesScanned != 0 && pos == refSeq.length()) {
				windowCompleted = true;
			}

			// The nonzero count keeps a window from closing while empty: at the start when
			// getMin()-1 is on a boundary, or again on a reference gap right after a close.
			if(windowCompleted) {
				//Calculate average score in each window
				for(int i=1; i<seqs.length; i++) {
					if(seqs[i] == null) {
						//Nothing to do, just leave it zero
					}
					else {
						// The score is tenths of the window's reference bases matched, capped at
						// 9. Example: 7 of 10 gives 7, and 10 of 10 gives 9.
						seq2windowvals[i][window] = Math.min(9,(int)(currentCountsForEachSeq[i]*10.0/windowRefSeqBasesScanned));
					}
				}

				windowRefSeqBasesScanned = 0;
				currentCountsForEachSeq = new int[ seqs.length ];
				window++;
			}

			if(pos == refSeq.length())
				break;

			char refChar = refSeq.charAt(pos);

			//Skip inserts with respect to the reference sequence
			if(refChar == '-')
				continue;

			windowRefSeqBasesScanned++;
			numRefSeqBasesScanned++;

			// A gap in another genome counts as a mismatch.
			for(int i=1; i<seqs.length; i++) {
				if(seqs[i] == null) {
					//Nothing to do, just leave it zero
				}
				else if(seqs[i].charAt(pos) == refChar) {
					currentCountsForEachSeq[i]++;
				}
			}
		}

		this.scores = seq2windowvals;
	}

	/**
	 * Get the aligned sequences this location was created with
	 */
	@Override
	public String[] getAlignSeqs() {
		return this.seqs;
	}

	/**
	 * Get the array of header names
	 */
	@Override
	public String[] getHeaders() {
		return this.headers;
	}
}
