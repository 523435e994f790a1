/*
 * Chooses a codon table by species: the seven listed species get the table that reads CTG as Ser,
 * and every other species gets the standard table.
 */
package utilities.sequence;

import annotations.enums.Species;

public class CodonFactory {

	public static CodonFetcher getCodonFetcher(Species species) {
		switch (species) {
		case C_alb:
		case C_dub:
		case C_tro:
		case C_par:
		case D_han:
		case C_gui:
		case C_lus:
			return new CodonFetcherAlbicansClade();
		default:
			return new CodonFetcherStandard();
		}
	}
}
