/*
 * For each input location, builds a string in which bases outside the alignment set, or left
 * unconserved by the alignment check, become N. The alignment set's locations are fetched once,
 * and each input location is intersected with them. The result is split into aligned pieces and
 * unaligned gaps, sorted, and concatenated piece by piece. Minus-strand results are
 * reverse-complemented unless the flag asks for plus-strand output. The work runs off the event
 * thread, and a cancelled run returns null.
 */
package gui.menus.util.motifDistanceProfiler;

import annotations.align.AlignmentManager;
import annotations.enums.SequenceDirection;
import annotations.location.Location;
import annotations.location.NonContinuousLocation;

import gui.menus.components.alignment.AlignmentConstraintSettings;

import io.database.DatabaseFetcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.SwingWorker;

import utilities.sequence.SequenceUtilities;

public class AlignmentMaskingTask extends SwingWorker<List<String>, List<String>>{
	
	private final List<Location> locations;
	private final AlignmentConstraintSettings alignSettings;
	/**
	 * When false, each minus-strand result is reverse-complemented before being added; when true,
	 * results stay in plus-strand orientation.
	 */
	private final boolean returnAllSequencesOnPlusStrand;
	
	public AlignmentMaskingTask(final List<Location> locations, AlignmentConstraintSettings alignSettings, 
											  boolean returnAllSequencesOnPlusStrand) {
		this.locations = locations;
		this.alignSettings = alignSettings;
		this.returnAllSequencesOnPlusStrand = returnAllSequencesOnPlusStrand;
	}

	@Override
	protected List<String> doInBackground() throws Exception {
		NonContinuousLocation alignLocations = null;
		// The alignment locations are loaded once per run and merged into a single
		// NonContinuousLocation, so each input needs only one intersection.
		List<Location> alignLocs = DatabaseFetcher.getInstance().locations_GET(alignSettings.getAlignSet());
		alignLocations = new NonContinuousLocation(alignLocs);
		AlignmentManager am = new AlignmentManager(alignSettings.getAlignSet(), alignLocs);
		// The output follows input order, with one string per location.
		List<String> finalSequences = new ArrayList<String>(locations.size());
		long ttlSize = 0;
		for (Location loc : locations) {
			// Cancellation is checked once per location; a cancelled run returns null, not a
			// partial list.
			if (isCancelled()) {
				return null;
			}
			ttlSize += loc.getLength();
			NonContinuousLocation fullLoc = new NonContinuousLocation(loc);
			NonContinuousLocation intersect = NonContinuousLocation.getIntersection(alignLocations, fullLoc);
			List<Location> intersectLocs = intersect.getOrderedUnidirectionalLocations();
			// Nothing aligned here, so the whole plus-strand sequence is masked, and the strand
			// check below is never reached.
			if (intersectLocs.isEmpty()) {
				//no alignment at all, so the whole location is masked
				finalSequences.add(loc.attemptToFetchSequence(SequenceDirection.plusStrand).replaceAll(".", "N"));
				continue;
			}
			// After the aligned pieces are removed, fullLoc holds only the unaligned gaps.
			fullLoc.removeLocations(loc.getSequence(), intersectLocs);
			List<Location> noAlignLocs = fullLoc.getOrderedUnidirectionalLocations();
			//mark the unaligned pieces so they can be masked below
			for (Location l : noAlignLocs) {
				// The -100 id is the tag that the assembly loop below uses to tell gaps from
				// aligned pieces once both are merged into one list.
				l.setUNIQUE_ID(-100);
			}
			List<Location> allLocs = new ArrayList<Location>(noAlignLocs);
			allLocs.addAll(intersectLocs);
			// Sorting in Location's natural order sets the order in which the pieces are appended.
			Collections.sort(allLocs);
			StringBuilder sb = new StringBuilder();
			for (Location l : allLocs) {
				if (l.getUNIQUE_ID() == -100) {
					sb.append(SequenceUtilities.getCharacterChain('N', l.getLength()));
					continue;
				}
				String[] seqs = am.getSequencesIfAvailable(l);
				// Without alignment sequences for this piece, it is masked to its own length.
				if (seqs == null) {
					sb.append(SequenceUtilities.getCharacterChain('N', l.getLength()));
					continue;
				}
				sb.append(AlignmentManager.replaceNonConservedWithNs(seqs, alignSettings.getIndices(), alignSettings.getNumRequiredToPass()));
			}
			String sequence = sb.toString();
			
			// For example, a minus-strand location with the flag false gives back the reverse
			// complement of the string assembled above.
			if (!returnAllSequencesOnPlusStrand && !loc.isPlusStrand()) {
				sequence = SequenceUtilities.reverseComplement(sequence);
			}
			finalSequences.add(sequence);
		}
		return finalSequences;
	}
}
