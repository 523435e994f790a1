/*
 * Indexes each sequence of a sequence set by k-mer and locates a query on either strand. The
 * constructor fetches each sequence's plus-strand text, and makeMap then maps each k-mer bin to
 * the 1-based start positions of that k-mer; the lists of sequences, locations, texts and maps all
 * share one index. findSequence looks up only the query's first k-mer and its reverse complement,
 * then checks each candidate against the stored text. It returns a location only when exactly one
 * hit is found.
 */
package utilities.sequence;

import annotations.Sequence;
import annotations.SequenceSet;
import annotations.enums.SequenceDirection;
import annotations.indices.AnnoIndex;
import annotations.location.Location;
import annotations.motifs.MotifUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A k-mer hash of the genome sequences, used to locate a sequence within a genome of generic size.
 **/
public class GenomeSeqHash {
	
	/**
	 * Caps the number of verified hits per search; once the cap is reached, remaining candidates
	 * are skipped.
	 */
	private static int maxNumberMatches = 100;
	private final SequenceSet seqSet;
	private final int kMerSize;
	private final int[] powers;
	private final List<Sequence> targetChromosomes;
	private final List<Location> targetChromosomeLocations;
	private final List<String> targetChromsomeSequences;
	private final List<Map<Integer, List<Integer>>> maps ;


	public GenomeSeqHash (SequenceSet seqSet, int kMerSize) {
		this.seqSet = seqSet;
		this.kMerSize = kMerSize;
		this.powers = SequenceUtilities.getPowersForConversionFunction(kMerSize, 5);
		this.targetChromosomes = AnnoIndex.getInstance().sequences_GET_ORDERED(this.seqSet);
		this.targetChromosomeLocations = new ArrayList<Location>();
		this.targetChromsomeSequences = new ArrayList<String>();
		for (Sequence seq: this.targetChromosomes) this.targetChromosomeLocations.add(seq.getAsLocation());
		for (Location chr: this.targetChromosomeLocations) this.targetChromsomeSequences.add(chr.attemptToFetchSequence(SequenceDirection.plusStrand));
		// This call must come last, because makeMap reads the location and text lists filled just
		// above.
		this.maps = makeMap();
	}

	private List<Map<Integer, List<Integer>>> makeMap() {
		// min and max are the sums of powers and 5*powers, and serve only to size each map's
		// initial capacity.
		int min = 0;
		int max = 0;
		for (int i=0; i<powers.length; i++) {
			min += powers[i];
			max += (5*powers[i]);
		}
		List<Map<Integer, List<Integer>>> maps = new ArrayList<Map<Integer, List<Integer>>>(targetChromosomeLocations.size());
		int index = -1;
		for (String chrSeq : this.targetChromsomeSequences ) {
			Map<Integer, List<Integer>> bin2locStarts = new HashMap<Integer, List<Integer>> (max - min + 1);
			List<Location> split = Location.splitLocationForScan(this.targetChromosomeLocations.get(++index), 500000, kMerSize);
			for (Location chunk: split) {
				// chunk.getMin()-1 turns the 1-based chunk start into a String index; for example,
				// chunk 1..10 reads substring(0, 10), which is all ten bases.
				int[] charIndices = MotifUtilities.convertSequenceToMatrixIndicesNegOneIfNotRecognized(chrSeq.substring(chunk.getMin()-1, chunk.getMax())); //split does 1-based coordinates
				// This is the last offset where a full k-mer fits; for example, 10 bases with k=4
				// gives offsets 0 to 6.
				int lastIndex = charIndices.length - kMerSize;
				for (int i=0; i<=lastIndex; i++) {
					int bin = SequenceUtilities.convert(charIndices, powers, i, kMerSize);
					// Bins reported as -1 are skipped, so those k-mers are never indexed.
					if (bin == -1) continue;
					// Stored positions are 1-based genome starts, equal to the chunk start plus
					// the offset; offset 0 in a chunk starting at 1 stores 1.
					if (bin2locStarts.containsKey(bin)) bin2locStarts.get(bin).add(chunk.getMin() + i);
					else {
						List<Integer> starts = new ArrayList<Integer>(1);
						starts.add(chunk.getMin() + i);
						bin2locStarts.put(bin, starts);
					}
				}
			}
			maps.add(bin2locStarts);
		}
		return maps;
	}

	/** Returns the unique location of the sequence, or null if it is absent or found more than once.*/
	public Location findSequence(String targetSeq) throws IOException {

		// This is always true here, so a second verified hit ends the search with null.
		boolean abortIfNotUnique = true;
		targetSeq = targetSeq.toUpperCase();
		// Queries shorter than k cannot form the lookup k-mer and are rejected; the check after it
		// also rejects characters other than A, C, G, T and N once the query is upper-cased.
		if (targetSeq.length() < kMerSize) throw new IOException("Sequence too small ("+targetSeq.length()+"bp)");
		if (!targetSeq.matches("[ACGTN]+"))throw new IOException("Sequence contains non-ACGTN base");

		List<Location> matches = new ArrayList<Location>();
		String subseq = targetSeq.substring(0, kMerSize);

		//bins of the first k-mer on both strands
		int binFwd = SequenceUtilities.convert(MotifUtilities.convertSequenceToMatrixIndicesFourIfNotRecognized(subseq), powers, 0, kMerSize);
		// The reverse complement of the first k-mer is what appears on the plus strand at the end
		// of a minus-strand hit.
		int binRev = SequenceUtilities.convert(MotifUtilities.convertSequenceToMatrixIndicesFourIfNotRecognized(SequenceUtilities.reverseComplement(subseq)), powers, 0, kMerSize);

		int numHits = 0;
		for (int i=0; i<targetChromosomeLocations.size() && numHits < maxNumberMatches; i++){
			//fwd strand lookup
			List<Integer> startMatches = maps.get(i).get(binFwd);
			if (startMatches !=null) for (Integer match: startMatches) {
				if (numHits >= maxNumberMatches) break;
				// Converts the 1-based start to a 0-based String start with an exclusive end; for
				// example, match 101 with a 30-base query gives indices 100..130 and Location
				// 101..130.
				int chromStartIndex = match-1;
				int chromEndIndex = chromStartIndex+targetSeq.length();
				// Candidates that would run past the sequence end are skipped.
				if (chromEndIndex > targetChromsomeSequences.get(i).length()) continue;
				String seqLoc = targetChromsomeSequences.get(i).substring(chromStartIndex, chromEndIndex);
				if (targetSeq.equals(seqLoc)) {
					numHits++;
					matches.add(new Location(chromStartIndex+1, chromEndIndex, true, this.targetChromosomes.get(i)));
					if (abortIfNotUnique && matches.size() > 1) return null;
				}
			}
			//rev strand lookups
			startMatches = maps.get(i).get(binRev);
			if (startMatches !=null) {
				String revTargetSeq = SequenceUtilities.reverseComplement(targetSeq);
				for (Integer match: startMatches) {
					if (numHits >= maxNumberMatches) break;
					//match is the start of the hit's last k-mer
					int chromEndIndex = (match-1) + kMerSize;
					// For example, with k=12, match 201 and a 30-base query, the end index is 212
					// and the start 182, giving minus-strand Location 183..212.
					int chromStartIndex = chromEndIndex - targetSeq.length();
					if (chromStartIndex < 0 || chromEndIndex > targetChromsomeSequences.get(i).length()) continue;
					String seqLoc = targetChromsomeSequences.get(i).substring(chromStartIndex, chromEndIndex);
					// The plus-strand text is compared with the query's reverse complement, so a
					// palindromic query matches on both strands at the same place and yields null.
					if (revTargetSeq.equals(seqLoc)) {						
						numHits++;
						matches.add(new Location(chromStartIndex+1, chromEndIndex, false, this.targetChromosomes.get(i)));
						if (abortIfNotUnique && matches.size() > 1) return null;
					}
				}
			}
		}
		if (matches.isEmpty()) return null;
		if (matches.size() > maxNumberMatches) return null;
		if (matches.size() > 1) return null;
		return matches.get(0);
	}


}
