/*
 * Strand choices, plus helpers that test whether a choice covers a Location's strand and that
 * filter location lists by it; Both covers either strand.
 */
package annotations.enums;

import annotations.location.Location;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public enum Strand {Plus, Minus, Both;
	public static List<Strand> getOrderedList(boolean bothFirst) {
		List<Strand> strands = new ArrayList<Strand>();
		// Both goes first or last depending on bothFirst, with Plus before Minus either way.
		if (bothFirst) {
			strands.add(Both);
		}
		
		strands.add(Plus);
		strands.add(Minus);
		
		if (!bothFirst) {
			strands.add(Both);
		}
		
		return strands;
	}
	
	public static boolean includesPlusStrand(Strand strand) {
		return (strand == Strand.Plus || strand == Strand.Both);
	}
	
	public static boolean includesMinusStrand(Strand strand) {
		return (strand == Strand.Minus || strand == Strand.Both);
	}
	
	public static boolean includes(Strand strand, Location loc) {
		if (loc.isPlusStrand()) {
			return includesPlusStrand(strand);
		}
		return includesMinusStrand(strand);
	}

	public static List<Location> filterLocationList(Strand strand, List<Location> locs) {
		if (strand == Strand.Both) {
			return locs;
		}
		
		// Removes non-matching locations from the given list in place and returns that same list,
		// so the list must support removal through its iterator.
		ListIterator<Location> iter = locs.listIterator();
		while (iter.hasNext()) {
			if (!includes(strand, iter.next())) {
				iter.remove();
			}
		}
		return locs;
	}
}
