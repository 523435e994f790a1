package utilities.sequence;

import annotations.enums.LocationOverlapCriterion;
import annotations.location.Location;
import annotations.location.gene.GeneIsoform;

import java.util.ArrayList;
import java.util.List;

/** A utility class to iterate along the codons in a transcript */
public class CodonIterator {

	private final GeneIsoform iso;
	private final Location[] codingExons;
	private final int[] firstCodonForEachExon;
	private final int[] lastCodonForEachExon;
	private final int[] firstBaseForEachExon;
	private final int[] lastBaseForEachExon;

	/**
	 * Codons and coding bases are numbered from 1, running through the coding exons in array
	 * order. For exon lengths 4 and 5, exon 0 covers bases 1-4 and codons 1-2, and exon 1 covers
	 * bases 5-9 and codons 2-3. Codon 2 is split across both exons.
	 */
	public CodonIterator (GeneIsoform iso) {
		this.iso = iso;
		this.codingExons = iso.getExonsCoding();
		this.firstCodonForEachExon = new int[codingExons.length];
		this.lastCodonForEachExon = new int[codingExons.length];
		this.firstBaseForEachExon = new int[codingExons.length];
		this.lastBaseForEachExon = new int[codingExons.length];

		int baseCount = 0;
		for (int i=0; i < codingExons.length; i++) {
			// This is the codon containing base baseCount+1.
			int firstCodon = baseCount/3 + 1;
			this.firstBaseForEachExon[i] = baseCount + 1;
			baseCount += codingExons[i].getLength();
			this.lastBaseForEachExon[i] = baseCount;
			int lastCodon = baseCount/3;
			// A codon only partly inside this exon still counts as its last codon.
			if (baseCount % 3 != 0) lastCodon++;
			this.firstCodonForEachExon[i] = firstCodon;
			this.lastCodonForEachExon[i] = lastCodon;
		}
	}
	
	/** Method to find the first codon visible to a feature. */
	public int getFirstVisibleCodon (Location loc) {
		// Stays -1 when no coding exon overlaps loc.
		int firstVisibleCodon = -1;
		int numBasesUpstream = 0;
		for (int i=0; i<this.codingExons.length; i++) {
			Location codingExon = this.codingExons[i];
			if (codingExon.containsLocationIgnoreStrand(loc, LocationOverlapCriterion.AnyOverlap) == false) numBasesUpstream += codingExon.getLength();
			else {
				// Only the bases of the overlapping exon below loc's start are added as upstream.
				if (codingExon.getMin() < loc.getMin()) numBasesUpstream += loc.getMin() - codingExon.getMin();
				firstVisibleCodon = numBasesUpstream/3 + 1;
			}
		}
		return firstVisibleCodon;
	}

	/** Method to get the list of locations for a codon number, as plus strand locations at the genomic DNA level. There
	 * will be 3 bases of course, though if part of the codon is coding in one exon and part in another then 2 locations
	 * will be present.
	 * <p>If the codon is not coding, because the requested number exceeds the coding exons in the transcript, then an
	 * empty list will be returned.
	 * @param codonNumber - 1-based codon number. For a normal transcript the 
	 * first codon computed, Met, has codonNumber 1 and starts at base 1 of the coding DNA.
	 * @return - list of locations defining the bases that would be used for the input codon. */
	public List<Location> getCodonLocationsAsPlusStrand (int codonNumber) {
		// build the codon triplet locations
		List<Location> locs = new ArrayList<Location>(3);
		for (int i=0; i<this.codingExons.length; i++) {
			// Exons that end before the codon are skipped. The first exon that starts after it
			// ends the scan, so numbers below 1 also give an empty list.
			if (this.lastCodonForEachExon[i] >= codonNumber) {
				if (this.firstCodonForEachExon[i] > codonNumber) {
					break;
				}
				else {
					// Codon n covers coding bases 3n-2 to 3n, e.g. codon 2 covers bases 4-6.
					int firstBase = (codonNumber*3) - 2;
					int lastBase = firstBase + 2;
					// This maps a coding base number to a genomic coordinate from the exon's min,
					// counting along ascending coordinates.
					int offset = this.codingExons[i].getMin() - this.firstBaseForEachExon[i];
					// Clipping to the exon gives one location per exon for a split codon. With
					// exon lengths 4 and 5, codon 2 gives base 4 in exon 0 and bases 5-6 in exon
					// 1.
					firstBase = Math.max(firstBaseForEachExon[i], firstBase);
					lastBase = Math.min(lastBaseForEachExon[i], lastBase);
					locs.add(new Location(firstBase+offset, lastBase+offset, true, this.iso.getTxnLocation().getSequence()));
				}
			}
		}
		return locs;
	}
	
}
