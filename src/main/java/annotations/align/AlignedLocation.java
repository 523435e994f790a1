package annotations.align;

import annotations.LocationSet;
import annotations.Sequence;
import annotations.align.AlignmentIterator.SeqBlock;
import annotations.location.Location;

import io.database.DatabaseFetcher;

import java.lang.ref.SoftReference;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/** AlignedLocation is a location in the context of an multiple alignment. 
 * In addition to containing a multiple alignment, it can also contain
 * header information about the alignments (and its sequences), and scores.
 */
public class AlignedLocation extends Location{

	protected String[] headers = null;
	private final String[] genomes;
	private final LocationSet locationSet;
	/**
	 * Held softly so the garbage collector can drop large alignments under memory pressure;
	 * getAlignSeqs fetches them again when that happens.
	 */
	private SoftReference<String[]> seqs = null;
	/**
	 * Pairs of [start, end-exclusive) column indices for each gap-free run in the first sequence.
	 */
	private List<Integer> seqIndices = null;
	protected int[][] scores = null;
	/**
	 * Stays null until setScores finds a non-empty score row.
	 */
	private Integer numScoreWindows = null;

	/**
	 * Constructor for AlignedLocation given a location set, genome names and a basic location.
	 * 
	 * @param locationSet The LocationSet to which the location belongs (must not be null).
	 * @param genomes Array of genomes in the alignment.
	 * @param loc The Location to serve as the basis for the AlignedLocation.
	 */
	public AlignedLocation(LocationSet locationSet, String[] genomes, Location loc) {
		this(locationSet, genomes, loc.getUNIQUE_ID(), loc.getMin(), loc.getMax(), loc.getSequence());		
	}

	public AlignedLocation(LocationSet locationSet, String[] genomes, int UNIQUE_ID, int minX, int maxX, Sequence seq) {
		super(UNIQUE_ID, minX, maxX, true, seq);
		this.locationSet = locationSet;
		this.genomes = genomes;
	}

	/** Return the alignment sequences of all genomes. A missing sequence
	 *  is replaced by gaps, and a sequence stored as "+" is replaced by
	 *  the primary (first) sequence.
	 */
	public String[] getAlignSeqs() {
		// Gap-run indices are computed only on this first load. A refetch after the soft reference
		// is cleared keeps the earlier indices.
		if (seqs == null){
			String[] newseqs;
			try {
				newseqs = DatabaseFetcher.getInstance().align_GET_SEQS(locationSet, this);
				// Index 0 is the primary sequence. A missing sequence becomes gaps of the
				// primary's length, and "+" reuses the primary string itself.
				for (int i=1; i<newseqs.length; i++){
					if (newseqs[i] == null)
						newseqs[i] = getHyphens(newseqs[0].length());
					else if (newseqs[i].equals("+"))
						newseqs[i] = newseqs[0];
				}
			} catch (SQLException e) {
				e.printStackTrace();
				newseqs = new String[genomes.length];
			}
			seqs = new SoftReference<String[]>(newseqs);
			calculateSeqIndices(newseqs[0] != null ? newseqs[0] : "");
			return newseqs;
		}
		else{
			String[] currentSeqs;
			if ((currentSeqs = seqs.get()) == null) {
				String[] newseqs;
				try {
					newseqs = DatabaseFetcher.getInstance().align_GET_SEQS(locationSet, this);
					for (int i=1; i<newseqs.length; i++){
						if (newseqs[i] == null)
							newseqs[i] = getHyphens(newseqs[0].length());
						else if (newseqs[i].equals("+"))
							newseqs[i] = newseqs[0];
					}
				} catch (SQLException e) {
					e.printStackTrace();
					newseqs = new String[genomes.length];
				}
				seqs = new SoftReference<String[]>(newseqs);
				return newseqs;
			}
			else{
				return currentSeqs;
			}
		}
	}

	/** Returns an iterator over the alignment 
	 */
	public AlignmentIterator getIterator(){
		// getAlignSeqs must run before seqIndices is read, because the first load is what fills
		// seqIndices.
		String seq = getAlignSeqs()[0];
		return new AlignmentIterator(this, seqIndices, seq);
	}

	/* Returns the sequence block representing an insert of the specified start and end. 
	 * Returns null if no such insert is found */
	public SeqBlock getInsertSpanning(int start, int end) {
		String seq = getAlignSeqs()[0];
		AlignmentIterator iter = new AlignmentIterator(this, seqIndices, seq);
		// Only an insert block whose start and end both match is returned.
		while(iter.hasNextBlock()){
			SeqBlock sb = iter.getNextBlock();
			if (sb.isInsert){
				if (sb.getStart() == start && sb.getEnd() == end)
					return sb;
			}
		}
		return null;
	}

	/* Utility method that returns the blocks corresponding to an internal location. 
	 * First and last blocks are trimmed appropriately. 
	 */
	public List<SeqBlock> getBlocksForSubLocation(Location loc, boolean includeInternalInserts, boolean includeUpstreamInsert, boolean includeDownstreamInsert){
		// Loads the sequences first, which also fills seqIndices for the iterator.
		String seq = getAlignSeqs()[0];
		AlignmentIterator iter = new AlignmentIterator(this, seqIndices, seq);
		SeqBlock lastInsertBlockBeforeSeq = null;
		SeqBlock lastInsertBlockAfterSeq = null;
		List<SeqBlock> blocks = new ArrayList<SeqBlock>();
		boolean foundAllBlocks = false;;
		//Assign to blocks the start through end blocks for the location
		while (!foundAllBlocks && iter.hasNextBlock()){
			SeqBlock block = iter.getNextBlock();
			if (block.isInsert){
				// Remembers the last insert seen before collection starts, for the optional
				// upstream insert.
				lastInsertBlockBeforeSeq = block;
				continue;
			}
			// The first non-insert block that reaches loc's min starts collection, and collection
			// stops at the block that reaches its max.
			if (block.getEnd() >= loc.getMin()){
				blocks.add(block);
				if (block.getEnd() >= loc.getMax()){
					foundAllBlocks = true;
					break;
				}
				//Go until the block that ends at or after the max
				while (!foundAllBlocks && iter.hasNextBlock()){
					SeqBlock innerBlock = iter.getNextBlock();
					if (!innerBlock.isInsert) {
						blocks.add(innerBlock);
						if (innerBlock.getEnd() >= loc.getMax()){
							foundAllBlocks = true;
							break;
						}
					}
					else if (includeInternalInserts){
						blocks.add(innerBlock);
					}
				}
			}
		}
		// The block right after the collected range is the candidate downstream insert.
		if (iter.hasNextBlock())
			lastInsertBlockAfterSeq = iter.getNextBlock();

		// No block reaches loc's min, meaning the location lies beyond the alignment.
		if (blocks.isEmpty()) return new ArrayList<SeqBlock>();

		//Trim the start and end
		blocks.get(0).trimStart(loc.getMin());
		blocks.get(blocks.size()-1).trimEnd(loc.getMax());

		//Add the boundary insert blocks if requested
		if (includeUpstreamInsert && lastInsertBlockBeforeSeq != null && lastInsertBlockBeforeSeq.getEnd() == loc.getMin())
			blocks.add(0, lastInsertBlockBeforeSeq);
		if (includeDownstreamInsert && lastInsertBlockAfterSeq != null && lastInsertBlockAfterSeq.getStart() == loc.getMax())
			blocks.add(lastInsertBlockAfterSeq);
		return blocks;
	}

	/** Returns the start and end indices of an internal location, or null if no blocks are found.
	 * @param internalLoc Specify the location in this alignment.
	 * @param includeInternalInserts Include insert blocks internal to the location
	 * @param includeUpstreamInsert Include insert blocks upstream of the location's min
	 * @param includeDownstreamInsert Include insert blocks downstream of the location's max
	 */
	public int[] getSubsequenceIndices(Location internalLoc, boolean includeInternalInserts, boolean includeUpstreamInsert, boolean includeDownstreamInsert){
		List<SeqBlock> blocks = getBlocksForSubLocation(internalLoc, includeInternalInserts, includeUpstreamInsert, includeDownstreamInsert);

		if (blocks.isEmpty()) return null;
		// The range spans from the first block's start column to the last block's end column,
		// inserts included when requested.
		int beginIndex = blocks.get(0).getStartIndex();
		int endIndex = blocks.get(blocks.size()-1).getEndIndex();
		return new int[]{beginIndex, endIndex};
	}

	/** Returns the aligned subsequences of all genomes for a given location,
	 *  or null if no blocks are found. 
	 *  
	 *  @param internalLoc Specify the location of the subsequences in this alignment.
	 *  @param includeInternalInserts Insert blocks internal to the location
	 *  @param includeUpstreamInsert Include insert blocks upstream of the location's min
	 *  @param includeDownstreamInsert Include insert blocks downstream of the location's max
	 */
	public String[] getSubsequences(Location internalLoc, boolean includeInternalInserts, boolean includeUpstreamInsert, boolean includeDownstreamInsert){
		List<SeqBlock> blocks = getBlocksForSubLocation(internalLoc, includeInternalInserts, includeUpstreamInsert, includeDownstreamInsert);
		if (blocks.isEmpty()) return null;
		if (blocks.size() == 1) //Quick solution for just the single block case
			return getSubsequences(blocks.get(0));

		int beginIndex = blocks.get(0).getStartIndex();
		int endIndex = blocks.get(blocks.size()-1).getEndIndex();		

		return getSubsequences(beginIndex, endIndex);
	}		

	public String[] getSubsequences(SeqBlock block){
		return getSubsequences(block.getStartIndex(), block.getEndIndex());
	}

	/** Returns the indicated subsequences between start (inclusive) and end index (exclusive).
	 *  Missing sequences are returned as gaps.
	 */
	public String[] getSubsequences(int beginIndex, int endIndex){
		String[] seqs = getAlignSeqs();
		String[] subseqs = new String[seqs.length];
		for (int i=0; i< seqs.length; i++){
			if (seqs[i] != null && ! seqs[i].isEmpty())
				subseqs[i] = seqs[i].substring(beginIndex, endIndex);
			else
				subseqs[i] = getHyphens(endIndex-beginIndex);
		}
		return subseqs;		
	}

	protected String getHyphens(int num) {
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<num; i++)
			sb.append('-');
		return sb.toString();
	}

	/**
	 * For example, "AC--GTA-" gives [0, 2, 4, 7].
	 */
	protected void calculateSeqIndices(String seq){
		seqIndices = new ArrayList<Integer>();
		for (int i=0; i<seq.length(); i++){
			if (seq.charAt(i) == '-') //Skip gaps
				continue;
			else{ //Block of non-gaps
				int start = i;
				while (i+1 < seq.length() && seq.charAt(i+1) != '-')
					i++;
				int end = i+1; //End exclusive
				seqIndices.add(start);
				seqIndices.add(end);
			}
		}
	}

	protected void loadHeadersAndScores() {
		try {
			// The fetcher fills headers and scores through setHeaders and setScores. On a database
			// error, both fields keep their previous values.
			DatabaseFetcher.getInstance().align_LOAD_HEADERS_AND_SCORES(locationSet, this);
		} catch (SQLException e) {
			e.printStackTrace();
		}		
	}

	public LocationSet getLocationSet() {
		return locationSet;
	}

	public String[] getHeaders() {
		if (headers == null)
			loadHeadersAndScores();
		return headers;
	}

	public void setHeaders(String[] headers) {
		this.headers = headers;
	}

	public int[][] getScores() {
		if (scores == null)
			loadHeadersAndScores();
		return scores;
	}
	
	public int getScore(int genomeIndex, int window){
		if (scores == null)
			loadHeadersAndScores();
		// Unavailable scores, or a missing or empty row for a genome, yield 0. Otherwise, window
		// must lie within that row.
		if (scores == null || scores[genomeIndex] == null || scores[genomeIndex].length == 0) return 0;
		return scores[genomeIndex][window];
	}
	

	public void setScores(int[][] scores) {
		this.scores = scores;
		//Set the number of windows from the first non-empty score array
		for (int i=0; i<scores.length; i++){
			if (scores[i] != null && scores[i].length != 0){
				numScoreWindows = scores[i].length;
				break;
			}
		}		
	}

	public int getNumScoreWindows() {
		if (scores == null)
			loadHeadersAndScores();
		return numScoreWindows == null ? 0 : numScoreWindows;
	}

	public void printSequences(String[] seqs) {
		for (int i=0; i<seqs.length; i++){
			// seqs must line up with genomes by index. At most 1000 characters are printed per
			// sequence.
			System.out.println("> " + genomes[i] + " (" + seqs[i].length() + " bp)");
			System.out.println(seqs[i].substring(0, Math.min(1000, seqs[i].length())));			
		}
	}

	public void printPartOfSeqIndices() {
		System.out.println("> " + getAlignSeqs()[0].substring(0, Math.min(200, getAlignSeqs()[0].length())));		
		// Prints at most 12 index pairs, since the loop stops after i reaches 22.
		for (int i=0; i<seqIndices.size(); i+=2){
			System.out.println("SEQ: " + seqIndices.get(i) + ", " + seqIndices.get(i+1));
			if (i > 20) break;
		}		
	}

	public String[] getGenomes() {
		return genomes;
	}

}
