/*
 * Translates uppercase DNA codons with the standard genetic code, giving Stop for TAA, TAG and
 * TGA. Both public methods pass a char array and a start offset to the private lookup. That lookup
 * reads three characters and branches through nested switches on the first, second and third base.
 * An unrecognised character at a position a switch inspects gives Unknown.
 */
package utilities.sequence;

import annotations.enums.AminoAcid;

public class CodonFetcherStandard implements CodonFetcher {

	/** 
	 * Method to return the amino acids for this input codons sequence
	 * @param ucCodons	just codons. No overlaps or extranneous bases.
	 * @return amino acids, one per codon
	 */
	public AminoAcid[] getAminoAcids(String ucCodons) {
		// There is one slot per full codon, so the input is expected to hold whole codons; for
		// example, "ATGTGA" gives [Met, Stop].
		AminoAcid[] acids = new AminoAcid[ucCodons.length()/3];
		char cc[] = ucCodons.toCharArray();
		// i takes the codon start offsets 0, 3, 6 and so on, and i/3 is that codon's slot in the
		// result.
		for (int i=0; i<cc.length; ){
			acids[i/3] = this.getAminoAcid(cc,i) ;
			i=i+3;
		}
		return acids;
	}

	/** 
	 * Get the amino acid of a triplet
	 * @param ucCodon e.g. GCA
	 * @return amino acid
	 */
	public AminoAcid getAminoAcid(String ucCodon) {
		// Only the first three characters are read, so "GCAT" gives Ala, while a string shorter
		// than three characters throws ArrayIndexOutOfBoundsException.
		return this.getAminoAcid(ucCodon.toCharArray(), 0);
	}

	/**
	 * Reads the codon at offsets i, i+1 and i+2; the increments change only the local copy, so the
	 * caller's offset is left unchanged.
	 */
	private AminoAcid getAminoAcid(char cc[], int i) {
		
		char c1 = cc[i++];
		char c2 = cc[i++];
		char c3 = cc[i];

		switch ( c1) {
		case 'A':
			switch ( c2) {
			case 'A':
				switch( c3) {
				case 'C':
				case 'T':
					return AminoAcid.Asn;
				case 'G':
				case 'A':
					return AminoAcid.Lys;
				default:
					return AminoAcid.Unknown;
				}
			// This is a fourfold row: the third base is not inspected, so ACN also gives Thr, and
			// the same holds for every row that returns without a third-base switch.
			case 'C':
				return AminoAcid.Thr;
			case 'G':
				switch( c3) {
				case 'C':
				case 'T':
					return AminoAcid.Ser;
				case 'A':
				case 'G':
					return AminoAcid.Arg;
				default:
					return AminoAcid.Unknown;
				}
			case 'T':
				switch(c3) {
				case 'A':
				case 'C':
				case 'T':
					return AminoAcid.Ile;
				case 'G':
					return AminoAcid.Met;
				default:
					return AminoAcid.Unknown;
				}
			default:
				return AminoAcid.Unknown;
			}
		case 'C':
			switch( c2) {
			case 'A':
				switch ( c3) {
				case 'C':
				case 'T':
					return AminoAcid.His;
				case 'A':
				case 'G':
					return AminoAcid.Gln;
				default:
					return AminoAcid.Unknown;
				}
			case 'C':
				return AminoAcid.Pro;
			case 'G':
				return AminoAcid.Arg;
				// The whole CT row gives Leu without reading the third base, so even CTN gives
				// Leu, whereas the AT and TT rows do check it.
				case 'T':
					return AminoAcid.Leu;
				default:
					return AminoAcid.Unknown;
				}
		case 'G':
			switch( c2) {
			case 'A':
				switch ( c3) {
				case 'C':
				case 'T':
					return AminoAcid.Asp;
				case 'A':
				case 'G':
					return AminoAcid.Glu;
				default:
					return AminoAcid.Unknown;
				}
			case 'C':
				return AminoAcid.Ala;
			case 'G':
				return AminoAcid.Gly;
			case 'T':
				return AminoAcid.Val;
			default:
				return AminoAcid.Unknown;
			}
		case 'T':
			switch( c2) {
			case 'A':
				switch( c3) {
				case 'C':
				case 'T':
					return AminoAcid.Tyr;
				case 'A':
				case 'G':
					return AminoAcid.Stop;
				default:
					return AminoAcid.Unknown;
				}
			case 'C':
				return AminoAcid.Ser;
			case 'G':
				switch( c3) {
				case 'C':
				case 'T':
					return AminoAcid.Cys;
				case 'G':
					return AminoAcid.Trp;
				case 'A':
					return AminoAcid.Stop;
				default:
					return AminoAcid.Unknown;
				}				
			case 'T':
				switch( c3) { 
				case 'C':
				case 'T':
					return AminoAcid.Phe;
				case 'A':
				case 'G':
					return AminoAcid.Leu;
				default:
					return AminoAcid.Unknown;
				}
			default:
				return AminoAcid.Unknown;
			}
		default:
			return AminoAcid.Unknown;
		}
	}
}
