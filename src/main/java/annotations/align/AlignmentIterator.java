package annotations.align;

import annotations.location.Location;

import java.util.List;

/**
 * An iterator for walking along the alignment of a location
 * with a reference genome.  A sequence of SeqBlock objects
 * will be returned where insertion and undeleted bases alternate
 * along the way.
 *
 */
public class AlignmentIterator {

	private final String seq;
	/**
	 * Read as consecutive start/end pairs of book-end indices into seq, each pair bounding a run
	 * of aligned bases. Insert blocks fill the spaces before, between and after these runs.
	 */
	private final List<Integer> seqIndices;

	//indicates what the next SeqBlock should be
	boolean insertPhase;

	//Basically, walking through seqIndices all along,
	//but stop points need a little more info so as to point
	//at where the next SeqBlock block should come from.
	int currentSeqIndicesIndex = 0;
	int currentScanIndex = 0;
	/**
	 * 1-indexed coordinate of the next aligned base.
	 */
	int currentLocCoordinate;

	public AlignmentIterator(
			Location loc, List<Integer> seqIndices,
			String seq) {
		// A null seq is only reported here; hasNextBlock then returns false, so no blocks are
		// produced.
		if(seq == null)
			System.out.println("Coding error... seq=null");
		this.seq = seq;
		this.seqIndices = seqIndices;
		currentLocCoordinate = loc.getMin();

		// With no aligned runs, the whole of seq becomes one insert block. If the first run starts
		// at index 0 there is no leading insert, so iteration begins with an aligned block.
		if(seqIndices.isEmpty())
			insertPhase = true;
		else
			insertPhase = seqIndices.get(0) > 0;
	}

	/**
	 * Indicates if there are any more SeqBlock objects which should be returned
	 * @return true if there are more to process
	 */
	public boolean hasNextBlock() {
		return this.seq != null && currentScanIndex < this.seq.length();
	}

	/**
	 * Get the next SeqBlock object
	 * @return the next SeqBlock object
	 */
	public SeqBlock getNextBlock() {
		SeqBlock b;
		if(insertPhase) {
			// After the last pair, the trailing insert runs to the end of seq. An insert is empty
			// when a run starts exactly where the previous one ended.
			int newScanIndex = currentSeqIndicesIndex < seqIndices.size() ?
					seqIndices.get(currentSeqIndicesIndex) : seq.length();
			// Inserts take no reference coordinates, so the location pair names the two bases they
			// sit between.
			b = new SeqBlock(
					new int[]{currentScanIndex, newScanIndex},
					new int[]{currentLocCoordinate-1, currentLocCoordinate},
					true);
			currentScanIndex = newScanIndex;
			insertPhase = !insertPhase;
			return b;
		}
		else {
			// An odd number of entries in seqIndices makes this read past the end of the list.
			int newScanIndex = seqIndices.get(currentSeqIndicesIndex+1);
			// Indices are end-exclusive and locations are inclusive. Example: indices 3 to 8 at
			// coordinate 100 give locations 100 to 104, and the next run starts at 105.
			int newLocCoordinate = currentLocCoordinate + (newScanIndex - currentScanIndex - 1);
			b = new SeqBlock(
					new int[]{currentScanIndex, newScanIndex},
					new int[]{currentLocCoordinate, newLocCoordinate},
					false);
			currentScanIndex = newScanIndex;
			currentLocCoordinate = newLocCoordinate + 1;
			currentSeqIndicesIndex += 2;
			insertPhase = !insertPhase;
			return b;
		}
	}


	/**
	 * Represents a block of the alignment, either an insert or a run of aligned bases.
	 * The object keeps track of two "interpretations" of the block.  The indices
	 * version keeps indices starting from the 0-indexed which are used for extracting
	 * substrings from output strings produced during the alignment.  The locations
	 * version utilizes a more traditional 1-indexed location system for specifying
	 * a location.
	 *
	 * This class is essentially immutable, save for the fact that the start and end locations
	 * can be adjusted.
	 *
	 */
	public class SeqBlock {


		boolean isInsert;
		/**
		 * The iterator gives each block fresh arrays, so trimming one block never moves another.
		 */
		int[] startEndIndices;
		int[] startEndLocations;

		/**
		 * Constructor
		 * @param startEndIndices start and end idices representing this block
		 * @param startEndLocations start and end locations also representing this block
		 * @param isInsert whether or not this block is an insert (where bases from only one genome exist)
		 */
		public SeqBlock(int[] startEndIndices, int[] startEndLocations, boolean isInsert) {
			this.isInsert = isInsert;
			this.startEndIndices = startEndIndices;
			this.startEndLocations = startEndLocations;
		}

		/**
		 * Gets the start location of this block (1 indexed)
		 * @return the start location of this block
		 */
		public int getStart() {
			return startEndLocations[0];
		}

		/**
		 * Gets the end location of this block (1 indexed)
		 * @return the end location of this block
		 */
		public int getEnd() {
			return startEndLocations[1];
		}

		/**
		 * Gets the start book-end index of this block (0 indexed)
		 * @return the start indx of this block
		 */
		public int getStartIndex() {
			return startEndIndices[0];
		}

		/**
		 * Gets the end book-end index of this block (0 indexed)
		 * @return the end index of this block
		 */
		public int getEndIndex() {
			return startEndIndices[1];
		}

		/**
		 * Indicates whethe or not this block is an insert (that is there are
		 * bases from only a subset of the genomes in the alignment)
		 * @return true if this is an insert block
		 */
		public boolean isInsert() {
			return isInsert;
		}

		/**
		 * If it is not an insert, it will return the number of
		 * bases in the block between its start and end locations.
		 * If it is an insert, then it will return 0.
		 * @return number of bases in this block
		 */
		public int getNumberOfBases() {
			if(isInsert)
				return 0;
			return this.getEnd() - this.getStart() + 1;
		}

		/**
		 * Gets the number of indels (bases of each genomes)
		 * that are in this block.  If it is not an insert,
		 * zero will be returned.
		 * @return number of indels within the block
		 */
		public int getInsertSize() {
			if(!isInsert)
				return 0;
			// Indices are end-exclusive, so there is no +1 here, unlike getNumberOfBases.
			return this.getEndIndex() - this.getStartIndex();
		}

		/**
		 * Gets the index of the given base coordinate, useful for scanning strings
		 * which include insertions
		 * @param locationCoordinate coordinate of the base you want to find the index of
		 * @return index of the given base
		 */
		public int getIndex(int locationCoordinate) {
			// Only meaningful for aligned blocks, where index and coordinate advance together.
			// Example: start 100 at index 3 puts coordinate 102 at index 5.
			return locationCoordinate - startEndLocations[0] + startEndIndices[0];
		}

		/**
		 * Adjust the start location of this Block to the new defined
		 * @param locationCoordinate new start coordinate
		 */
		public void trimStart(int locationCoordinate) {
			// Insert blocks are left as they are because their coordinates do not step with their
			// indices.
			if(isInsert)
				return;
			// The index moves by the same amount as the location: trimming the start from 100 to
			// 102 moves index 3 to 5.
			startEndIndices[0] += (locationCoordinate - startEndLocations[0]);
			startEndLocations[0] = locationCoordinate;
		}

		/**
		 * Adjust the end location of this Block to the new defined
		 * @param locationCoordinate new end coordinate
		 */
		public void trimEnd(int locationCoordinate) {
			if(isInsert)
				return;
			// Example: an end of 104 at index 8, trimmed to 103, moves the index to 7.
			startEndIndices[1] -= (startEndLocations[1] - locationCoordinate);
			startEndLocations[1] = locationCoordinate;
		}

		/**
		 * Convert this Seqblock to a user-friendly string describing resident info
		 */
		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			if(this.isInsert)
				sb.append("--> INSERT: "+this.getInsertSize()+" bp\n");
			else
				sb.append("--> SEQ: "+this.getNumberOfBases()+" bp\n");
			sb.append("  --> LOCATION: "+this.getStart()+", "+this.getEnd());
			sb.append("  --> INDICES: "+this.getStartIndex()+", "+this.getEndIndex());
			return sb.toString();
		}
	}
}
