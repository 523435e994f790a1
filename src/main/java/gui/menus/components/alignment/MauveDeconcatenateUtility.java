package gui.menus.components.alignment;

import annotations.Sequence;
import annotations.SequenceSet;
import annotations.align.AlignHeader;
import annotations.align.PreDBAlignedLocation;
import annotations.enums.LocationOverlapCriterion;
import annotations.indices.AnnoIndex;
import annotations.location.Location;

import io.flatfiles.ImportAlignment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Pieces together concatenatedSequence into an alingment where columns match up
 * (deconcatenates into usual files)
 * 
 *
 */
public class MauveDeconcatenateUtility {

	/**
	 * The actual concatenated sequence which should be used for SequenceSet
	 */
	private final Sequence concatenatedSequence;

	/**
	 * Assume Pseudo sequence was made with plus strands
	 */
	private final List<Location> pseudoChroms;

	/**
	 * One to one with pseudoChroms
	 */
	private final List<Sequence> orderedChromsomes;

	/**
	 * Builds one plus-strand pseudo sequence as long as all ordered sequences together, with each
	 * sequence placed end to end.
	 */
	public MauveDeconcatenateUtility(SequenceSet ss) {

		orderedChromsomes = AnnoIndex.getInstance().sequences_GET_ORDERED(ss);
		pseudoChroms = new ArrayList<Location>(orderedChromsomes.size());
		int ttlSize = 0;
		for (Sequence s : orderedChromsomes) {
			ttlSize += s.getLength();
		}
		this.concatenatedSequence = new Sequence("PseudoSeq", ss, ttlSize);

		// Pseudo coordinates are 1-based and inclusive. For example, lengths 100 and 50 give spans
		// 1-100 and 101-150.
		int size = 1;
		for (Sequence s : orderedChromsomes) {
			int start = size;
			size += s.getLength();
			int end = size - 1;
			pseudoChroms.add(new Location(start, end, true, concatenatedSequence));
		}

	}

	/**
	 * Takes the concatenated block and splits it according to the loci of the actual
	 * underlying sequences
	 * 
	 * @param alignHeaders
	 * @param concatBlock
	 * @return blocks corresponding to the split concatBlock
	 * @throws IOException
	 */
	public List<PreDBAlignedLocation> splitIntoActualChromosomes( AlignHeader[] alignHeaders ,PreDBAlignedLocation concatBlock)
			throws IOException {
		List<PreDBAlignedLocation> split = new ArrayList<PreDBAlignedLocation>();

		List<Integer> overlappingSequenceIndices = new ArrayList<Integer>();
		for (int i = 0; i < orderedChromsomes.size(); i++) {
			if (pseudoChroms.get(i).containsLocationIgnoreStrand(concatBlock,LocationOverlapCriterion.AnyOverlap)) {
				overlappingSequenceIndices.add(i);
			}
		}
		// Any overlap counts, so a block crossing a boundary produces one sub-block per sequence
		// it touches.
		boolean spansMultipleSequences = overlappingSequenceIndices.size() > 1;
		for (Integer i : overlappingSequenceIndices) {
			Location concatChromLoc = pseudoChroms.get(i);
			// Clip the block to this sequence's span, then shift into the sequence's own 1-based
			// coordinates. For example, with span 101-150 and block 90-120, the clipped span is
			// 101-120 and the actual span is 1-20.
			int concatStart = Math.max(concatBlock.getMin(), concatChromLoc.getMin());
			int concatEnd = Math.min(concatBlock.getMax(), concatChromLoc.getMax());
			int actualStart = concatStart - concatChromLoc.getMin() + 1;
			int actualEnd = concatEnd - concatChromLoc.getMin() + 1;
			Location actualLocation = new Location(actualStart, actualEnd, true, orderedChromsomes.get(i));

			Location concatSubSeqLoc = new Location(concatStart, concatEnd, true, concatChromLoc.getSequence());

			PreDBAlignedLocation subBlock = null;

			// Do if exactly equal, otherwise get a subBlock of the end
			if (concatSubSeqLoc.getMin() == concatBlock.getMin() && concatSubSeqLoc.getMax() == concatBlock.getMax()) {
				subBlock = concatBlock;
				String[] headers = concatBlock.getHeaders();
				//TOdo make sure I'm handling unparsable headers well!
				for( int j = 0 ; j < headers.length ; j++){
					// Null or invalid parsed headers keep their existing text. alignHeaders must
					// be at least as long as the block's headers.
					if( alignHeaders[j] != null && alignHeaders[j].isValid()){
						headers[j] = alignHeaders[j].toString();
					}
				}
				
			} else {
				subBlock = ImportAlignment.getSubBlock(concatBlock.getHeaders() ,  alignHeaders , concatBlock.getAlignSeqs(), concatSubSeqLoc, concatBlock, true,
						spansMultipleSequences);
			}

			
			String[] headers = subBlock.getHeaders();
			// The first header is rewritten in real-sequence coordinates as genome:min-max + name.
			headers[0] = subBlock.getGenomes()[0] + ":" + actualLocation.getMin() + "-" + actualLocation.getMax()
					+ " + " + actualLocation.getSequence().getName();
			
			// Rebuilt so that the block's location points at the real sequence instead of the
			// pseudo sequence.
			subBlock = new PreDBAlignedLocation(headers, subBlock.getAlignSeqs(), subBlock.getGenomes(),
					subBlock.getLocationSet(), actualLocation);



			split.add(subBlock);

		}

		// Checked after the loop, which adds nothing when no sequence overlaps the block.
		if (overlappingSequenceIndices.isEmpty()) {
			throw new IOException("Could not match concatenated sequence to Sequence Set: " + concatBlock.toString());
		}

		return split;
	}

	public Sequence getConcatenatedSequence() {

		return concatenatedSequence;

	}

}
