/*
 * Models one transcript isoform of a gene as a transcribed span, an optional coding span and an
 * exon array. When there is no coding span, the isoform is treated as non-coding. Introns, coding
 * exon pieces and non-coding exon pieces are derived from these spans on first request and cached
 * in fields. The coding pieces feed codon counting and translation into a protein string for a
 * given species. Static helpers turn a Location array into '|'-joined strings of start or end
 * coordinates. Isoforms sort by isoform number, then by transcribed location.
 */
package annotations.location.gene;

import annotations.enums.AminoAcid;
import annotations.enums.LocationOverlapCriterion;
import annotations.enums.SequenceDirection;
import annotations.enums.Species;
import annotations.location.Location;
import annotations.location.NonContinuousLocation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import utilities.FileAndStringUtilities;
import utilities.sequence.CodonFactory;
import utilities.sequence.CodonFetcher;

/**
 * A gene isoform implemented as a class.
 * 
 * 
 */
public class GeneIsoform implements Comparable<GeneIsoform>{

	private final int isoformNum;
	private final Location txnLocation;
	private final Location optionalCdsLocation;
	private final Location[] exons;
	/**
	 * This field and the next two stay null until their getter first runs.
	 */
	private Location[] exonsCoding = null;
	private Location[] exonsNonCoding = null;
	private Location[] introns = null;
	private final boolean isPrimary;
	private final String name;
	
	public GeneIsoform(int isoformNum, Location txnLocation, 
			Location optionalCdsLocation, Location[] exons, String name, boolean isPrimary) {		
		this.isoformNum = isoformNum;
		this.txnLocation = txnLocation;
		this.optionalCdsLocation = optionalCdsLocation;		
		this.exons = exons;
		this.isPrimary = isPrimary;
		this.name = name;
	}
	
	/**
	 * Returns 0 when there are no exons.
	 */
	public int getLargestExonSize() {
		int size=0;
		for(Location l : exons) {
			if(l.getLength() > size) {
				size = l.getLength();
			}
		}
		return size;
	}
	
	public Location getTxnLocation() {
		return txnLocation;
	}
	
	public Location getOptionalCdsLocation() {
		return optionalCdsLocation;
	}
	
	public Location[] getExons() {
		return exons;
	}
	
	/**
	 * Takes the transcribed span, subtracts every exon, and caches the remaining gaps ordered
	 * according to the transcript strand.
	 */
	public Location[] getIntrons() {
		if(introns != null) {
			return introns;
		}
		NonContinuousLocation ncl = new NonContinuousLocation(txnLocation);
		ncl.removeLocations(Arrays.asList(exons));		
		List<Location> tronnies = ncl.getOrderedUnidirectionalLocations(txnLocation.isPlusStrand());
		introns = tronnies.toArray(new Location[tronnies.size()]);
		return introns;
	}
	
	/**
	 * The array is read in its stored order, and which end counts as last depends on the strand
	 * argument, not on the transcript's own strand.
	 */
	public Location getLastExon(boolean isPlusStrand) {
		if(exons.length==0) {
			return null;
		}
		if(isPlusStrand) {
			return exons[exons.length-1];
		}
		return exons[0];
	}
	
	/**
	 * For each exon in array order, appends the parts of the coding span that overlap it. The
	 * result is cached, and it is empty for non-coding isoforms.
	 */
	public Location[] getExonsCoding() {
		if(exonsCoding != null) {
			return exonsCoding;
		}
		if(isNonCoding()) {
			exonsCoding = new Location[0];
			return exonsCoding;
		}
		List<Location> coding = new ArrayList<Location>();			
		NonContinuousLocation ncl = new NonContinuousLocation(optionalCdsLocation);
		for(int i=0; i<exons.length; i++) {			
			coding.addAll(ncl.getLocationsOverlappingWithQueryLocation(exons[i]).getOrderedUnidirectionalLocations(optionalCdsLocation.isPlusStrand()));			
		}
		exonsCoding = coding.toArray(new Location[coding.size()]);
		return exonsCoding;
	}
	
	/**
	 * Sums the coding piece lengths; for example 300 bases gives 100 codons, while 301 or 0 bases
	 * gives 0.
	 */
	public int getNumberOfCodonsIfValid() {
		int count=0;
		for(Location l : getExonsCoding()) {
			count+=l.getLength();
		}
		if(count == 0 ||count % 3 != 0) {
			return 0;
		}
		return count / 3;
	}
	
	public String getProteinSequenceIfValid(Species sp) {
		if(getExonsCoding().length==0) {
			return "";
		}		
		CodonFetcher codonFetcher =  CodonFactory.getCodonFetcher(sp);
		StringBuilder codingSeq = new StringBuilder();
		// The exonsCoding field is filled by the getExonsCoding call above, and the first piece's
		// strand decides the assembly order. Minus-strand pieces are concatenated from the end of
		// the array backwards.
		if(exonsCoding[0].isPlusStrand()) {
			for(int i=0; i<exonsCoding.length; i++) {			
				codingSeq.append(exonsCoding[i].attemptToFetchSequence(SequenceDirection.locationDirection));
			}
		} else {
			for(int i=exonsCoding.length-1; i>=0; i--) {			
				codingSeq.append(exonsCoding[i].attemptToFetchSequence(SequenceDirection.locationDirection));
			}
		}
		AminoAcid[] acids = codonFetcher.getAminoAcids(codingSeq.toString());
		codingSeq = new StringBuilder();
		for(int i=0; i<acids.length; i++) {
			// Only a Stop in the final position is dropped, so for M, K, Stop the result is "MK",
			// while any earlier Stop is kept as a letter.
			if(i<acids.length-1 || acids[i] != AminoAcid.Stop) {
				codingSeq.append(acids[i].getLetter());
			}
		}
		return codingSeq.toString();
	}

	public boolean doCodingExonsFormMultipleOfThree() {
		int count=0;
		for(Location l : getExonsCoding()) {
			count+=l.getLength();
		}
		if(count == 0 || count % 3 != 0) {
			return false;
		}
		return true;	
	}
	
	/**
	 * Exons lying fully inside the coding span are skipped, and exons with no overlap are kept
	 * whole. Exons that partly overlap keep only the part outside the coding span; for example, an
	 * exon at 100–200 with a coding span starting at 150 keeps the part before 150.
	 */
	public Location[] getExonsNonCoding() {
		if(exonsNonCoding != null) {
			return exonsNonCoding;
		}
		if(isNonCoding()) {
			exonsNonCoding = exons;
			return exons;
		}
		List<Location> nonCoding = new ArrayList<Location>();				
		for(int i=0; i<exons.length; i++) {
			if(!optionalCdsLocation.containsLocationIgnoreStrand(exons[i], LocationOverlapCriterion.FullyContained)) {
				if(optionalCdsLocation.containsLocationIgnoreStrand(exons[i], LocationOverlapCriterion.AnyOverlap)) {
					NonContinuousLocation ncl = new NonContinuousLocation(exons[i]);
					ncl.removeLocation(optionalCdsLocation);
					nonCoding.addAll(ncl.getOrderedUnidirectionalLocations(optionalCdsLocation.isPlusStrand()));					
				} else {
					nonCoding.add(exons[i]);
				}
			}
		}
		exonsNonCoding = nonCoding.toArray(new Location[nonCoding.size()]);
		return exonsNonCoding;
	}
	
	public int getIsoformNum() {
		return isoformNum;
	}
	
	public String getName() {
		return name;
	}
	
	public boolean isPrimary() {
		return isPrimary;
	}
	
	public boolean isNonCoding() {
		return optionalCdsLocation==null;
	}
	
	/**
	 * Each min is turned into a string and the strings are passed to concatenate with "|" as the
	 * delimiter; getConcatenatedMaxes does the same with max values.
	 */
	public static String getConcatenatedMins(Location[] locs) {
		String[] mins = new String[locs.length];
		for(int i=0; i<locs.length; i++) {
			mins[i] = ""+locs[i].getMin();
		}
		return FileAndStringUtilities.concatenate(mins, "|");
	}
	
	public static String getConcatenatedMaxes(Location[] locs) {
		String[] maxes = new String[locs.length];
		for(int i=0; i<locs.length; i++) {
			maxes[i] = ""+locs[i].getMax();
		}
		return FileAndStringUtilities.concatenate(maxes, "|");
	}

	public int compareTo(GeneIsoform arg0) {
		Integer isoNum1 = getIsoformNum();
		Integer isoNum2 = arg0.getIsoformNum();
		if (!isoNum1.equals(isoNum2)) {
			return isoNum1.compareTo(isoNum2);
		} else {
			return txnLocation.compareTo(arg0.getTxnLocation());
		}
	}
	
}
