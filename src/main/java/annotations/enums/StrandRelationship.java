package annotations.enums;

import annotations.location.Location;

/**
 * Possible relationships between strands
 */
public enum StrandRelationship {
	BothPlus("Both Plus"), BothMinus("Both Minus"), EitherPlus("Plus Strand"), EitherMinus("Minus Strand"), EitherStrand("Either Strand"), 
	SameStrand("Same Strand"), OppositeStrand("Opposite Strand");
	
	private final String name;
	private StrandRelationship(String name) {
		this.name = name;
	}
	
	/**
	 * Return string representation (nicer for displaying than enum itself)
	 */
	public String toString() {
		return name;
	}
	
	/**
	 * Check if a pair of locations meets the strand requirement
	 */
	public static boolean passes(StrandRelationship strandRelationship, Location loc1, Location loc2) {
		switch(strandRelationship) {
			case EitherStrand: return true;
			case SameStrand: return loc1.isPlusStrand() == loc2.isPlusStrand();
			case BothPlus: return loc1.isPlusStrand() && loc2.isPlusStrand();
			case BothMinus: return !loc1.isPlusStrand() && !loc2.isPlusStrand();
			case OppositeStrand: return loc1.isPlusStrand() != loc2.isPlusStrand();
			case EitherPlus: return loc1.isPlusStrand() || loc2.isPlusStrand();
			case EitherMinus: return !loc1.isPlusStrand() || !loc2.isPlusStrand();
		}
		// Reached only if a constant has no case above. A null relationship throws from the switch
		// before this line.
		throw new IllegalArgumentException("SR not supported: " + strandRelationship);
	}
	
	/**
	 * Check if a single location meets the strand requirement
	 */
	public static boolean passes(StrandRelationship strandRelationship, Location loc1) {
		switch(strandRelationship) {
			case EitherStrand: return true;
			case EitherPlus: return loc1.isPlusStrand();
			case EitherMinus: return !loc1.isPlusStrand();
		}
		
		//if reach here, unsupported strand relationship was given
		throw new IllegalArgumentException("SR not supported: " + strandRelationship);
	}
}
