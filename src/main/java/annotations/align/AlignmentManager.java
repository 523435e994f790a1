package annotations.align;

import annotations.LocationSet;
import annotations.Sequence;
import annotations.enums.LocationOverlapCriterion;
import annotations.indices.AnnoIndex;
import annotations.location.Location;

import io.database.DatabaseFetcher;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles requests for aligned sequence data.  Aligned locations are kept per
 * sequence, sorted, and stitched together on request when a queried location
 * spans several contiguous aligned regions.
 *
 */
public class AlignmentManager {

	/**
	 * Each list is sorted once in the constructor, and the overlap scan in getSequencesIfAvailable
	 * depends on that order.
	 */
	private final Map<Sequence,List<AlignedLocation>> seq2al = new HashMap<Sequence,List<AlignedLocation>>();
	private final String[] genomes;

	/**
	 * Constructor for AlignmentManager object
	 * @param locationSet associated location set
	 * @param alignments list of alignments present during this annotations set
	 * @throws SQLException thrown when database cannot be contacted
	 */
	public AlignmentManager(LocationSet locationSet, Collection<Location> alignments) throws SQLException {
		List<Sequence> sequences = AnnoIndex.getInstance().sequences_GET_ORDERED(locationSet.getSequenceSet());
		for (Sequence seq : sequences)
			seq2al.put(seq, new ArrayList<AlignedLocation>(100));

		genomes = DatabaseFetcher.getInstance().align_anno_GET(locationSet);
		for (Location l : alignments) {
			AlignedLocation loc = new AlignedLocation(locationSet,genomes,l);
			// Every alignment must lie on a sequence of the location set. Otherwise get returns
			// null and add throws.
			seq2al.get(l.getSequence()).add(loc);
		}
		for (Sequence seq : seq2al.keySet())
			Collections.sort(seq2al.get(seq));
	}

	/**
	 * Get the aligned sequence associated with the given location
	 * @param loc the location which sequence you want
	 * @return an array of strings for each genome in the alignment, or null if not available
	 */
	public synchronized String[] getSequencesIfAvailable(Location loc) {

		//Null if there is no genomeAlignment on that sequence
		if(!seq2al.containsKey(loc.getSequence()))
			return null;

		List<AlignedLocation> locs = seq2al.get(loc.getSequence());
		List<AlignedLocation> overlappingLocs = new ArrayList<AlignedLocation>();

		//Find all the regions that overlap.  Note, it might not be possible to stitch
		//a single sequence together from all of them.
		int locMax = loc.getMax();
		int locMin = loc.getMin();

		// Stopping at the first region that starts past the query is only correct if the list is
		// ordered by ascending start.
		for(AlignedLocation al : locs) {
			if(al.getMax() < locMin)
				continue;
			if(al.getMin() > locMax)
				break;
			overlappingLocs.add(al);
		}

		if(overlappingLocs.isEmpty())
			return null;

		if(overlappingLocs.size() == 1) {

			AlignedLocation al = overlappingLocs.get(0);
			// A single region must cover the whole query; partial coverage gives null.
			if(!al.containsLocationIgnoreStrand(loc, LocationOverlapCriterion.FullyContained))
				return null;

			//Inserts at either end are not included
			return al.getSubsequences(loc, true, false, false);
		}

		// With several regions, both ends of the query must be covered and each region must start
		// right after the previous one ends. Example: 1-100 then 101-250 stitch, but 1-100 then
		// 102-250 return null.
		if(overlappingLocs.get(0).containsCoordinate(locMin) &&
				overlappingLocs.get(overlappingLocs.size()-1).containsCoordinate(locMax)) {

			//Check continuity
			for(int i=1; i < overlappingLocs.size(); i++) {
				if(overlappingLocs.get(i).getMin()-1 != overlappingLocs.get(i-1).getMax()) {
					return null;
				}
			}

			// Starting from empty strings keeps += from prefixing "null".
			String[] fullseqs = new String[genomes.length];
			for(int i=0; i<fullseqs.length; i++)
				fullseqs[i] = "";

			int locNum = 1;
			for (AlignedLocation al : overlappingLocs) {
				// Each piece is the part of the query that this region covers.
				Location subloc = new Location(Math.max(locMin, al.getMin()),
						Math.min(locMax, al.getMax()), al.isPlusStrand(), al.getSequence());

				// Inserts are kept only at inner joins, so, as in the single-region case, none
				// appear at either outer end.
				boolean includeUpstreamInserts = locNum > 1;
				boolean includeDownstreamInserts = locNum < overlappingLocs.size();

				String[] subseqs = al.getSubsequences(subloc, true, includeUpstreamInserts, includeDownstreamInserts);

				for(int i=0; i<fullseqs.length; i++) {
					fullseqs[i] += subseqs[i];
				}
				locNum++;
			}

			return fullseqs;
		}

		return null;
	}

	/**
	 * Replaces all of the bases that are not conserved in the given alignment with a 'N'.  This
	 * is useful for automatically turning an alignment into a count of the number of SNP
	 * differences between one sequence and the other.
	 * @param seqs string of sequences produced by an alignment
	 * @param validIndices indices of the genomes you want to include in the calculation
	 * @param minNumberMatching the minimum amount of genomes that must share a common particular base
	 * @return a string in which non-conserved sites are replaced by N
	 */
	public static String replaceNonConservedWithNs(String[] seqs, int[] validIndices, int minNumberMatching) {
		StringBuffer sb = new StringBuffer();
		for(int charIndex=0; charIndex < seqs[0].length(); charIndex++) {
			// Row 0 is the reference. Columns with a gap there are dropped, so the output has one
			// character per reference base.
			char c = seqs[0].charAt(charIndex);

			//Drop insertions with respect to the reference sequence
			if(c == '-')
				continue;

			int numMatching = 0;
			for(int x=0; x < validIndices.length; x++) {
				// A gap in another genome counts as a mismatch, and row 0 counts as a match when
				// it is listed in validIndices. Example: rows A, A, C with all three indices give
				// A for a minimum of 2 and N for 3. Every listed row must be non-null and as long
				// as row 0.
				char c2 = seqs[validIndices[x]].charAt(charIndex);
				if(c == c2)
					numMatching++;
			}

			if(numMatching < minNumberMatching) {
				sb.append('N');
			}
			else {
				sb.append(c);
			}
		}
		return sb.toString();
	}


	/**
	 * Take a set of aligned genomes and strip out indels with respect to the reference genome.
	 * If a particular genome has an insert where the reference does not, then that entire genome
	 * will be blanked out and a null value will be returned in the position of that genome.
	 * @param seqs an alignment of sequences
	 * @return an array with strings for the reference sequence plus all matching indices in the case
	 *         that the rest of the sequences do not have deletions in the reference, where the array
	 *         element is null.
	 */
	public static String[] removeRefGapsAndNullNonAlignedSeqs(String[] seqs) {
		//Drop all bases in the reference alignment that we do not have actual sequence for
		//in the comparison genomes
		String ref = seqs[0].replaceAll("-", "");

		// sbs[0] is never filled; row 0 is taken from ref below.
		StringBuffer[] sbs = new StringBuffer[seqs.length];
		for(int i=0; i<seqs.length; i++) {
			sbs[i] = new StringBuffer(ref.length());
		}


		for(int charIndex=0; charIndex < seqs[0].length(); charIndex++) {
			char c = seqs[0].charAt(charIndex);

			for(int genome=1; genome < seqs.length; genome++) {
				// Once a genome is dropped, its remaining columns are skipped.
				if(sbs[genome] == null)
					continue;
				char c2 = seqs[genome].charAt(charIndex);

				// A genome is kept only if its gaps fall exactly where the reference's gaps do;
				// columns gapped in both are skipped. Example: reference "AC-G" keeps "AT-G" as
				// "ATG" but drops "ACTG" and "A--G".
				if(c != '-' && c2 != '-') {
					sbs[genome].append(c2);
				}
				else if(c == '-' && c2 != '-') {
					//The genome has bases where the reference has a gap, so
					//this comparison is unworkable.
					sbs[genome] = null;
				}
				else if(c != '-' && c2 == '-') {
					sbs[genome] = null;
				}
			}
		}

		String[] newseqs = new String[seqs.length];
		newseqs[0] = ref;
		for(int i=1; i<sbs.length; i++) {
			if(sbs[i] == null)
				newseqs[i] = null;
			else
				newseqs[i] = sbs[i].toString();
		}

		return newseqs;
	}
}
